package br.com.obdaza.natidroidv2;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.task.LoadAllCategoriesTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service preferences; the extra category list is filled from the server only while its checkbox
 * is on.
 */
public class ServiceConfiguration extends PreferenceActivity {

	/**
	 * Static so the callback can reach the list, but it keeps the last created screen's preference
	 * alive.
	 */
	private static ListPreference listAditionalCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.configuration_service);

		final CheckBoxPreference chkUseAditionalCategory = (CheckBoxPreference) getPreferenceScreen().findPreference("use_aditional_category");

		listAditionalCategory = (ListPreference) getPreferenceScreen().findPreference("item_category_key");

		final OnCompleteTaskListener loadAllCategoriesListener = new OnCompleteTaskListener() {

			@Override
			public void onCompleteTask(Object result) {

				if (result != null && result.toString() != "") {

					// Obtem a lista de categorias
					JSONArray categories = (JSONArray) result;

					// Checa se a resposta não está vazia
					if (categories.length() == 0) {
						// An empty reply leaves the list entries as they were.
						return;
					}

					// Entry values hold category ids and entries the matching names, kept in the
					// same order so index i refers to one category.
					CharSequence idItem[] = new CharSequence[categories.length()];
					CharSequence nameItem[] = new CharSequence[categories.length()];

					try {
						for (int i = 0; i < categories.length(); i++) {

							JSONObject j = (JSONObject) categories.get(i);

							// Adiciona um item na lista de ID's
							idItem[i] = j.getString("idCategoria");

							// Adiciona um item da lista de nomes
							nameItem[i] = j.getString("stCategoria");
						}

						// Adiciona a lista lista a ser mostrada na tela
						listAditionalCategory.setEntryValues(idItem);
						listAditionalCategory.setEntries(nameItem);

					} catch (JSONException e) {
						// não foi possível converter a lista
					}

				} else {
					Toast.makeText(ServiceConfiguration.this, "A resposta do servidor não pôde ser recuperada. Verifique sua conexão!", Toast.LENGTH_SHORT).show();
				}

			}
		};

		// Categories load at once only if the option was already checked when the screen opened.
		if (chkUseAditionalCategory.isChecked()) {
			new LoadAllCategoriesTask(this, this.getIntent().getExtras(), loadAllCategoriesListener).execute();
		}

		chkUseAditionalCategory.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				if ((Boolean) newValue) {

					// A task object can execute only once, so each time the option is turned on a new
					// task loads the categories.
					new LoadAllCategoriesTask(ServiceConfiguration.this, getIntent().getExtras(), loadAllCategoriesListener).execute();
				}

				return true;
			}
		});
	}

	public static class ServiceConfigurationFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.configuration_service);
		}

	}

}
