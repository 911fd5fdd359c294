/*
 * Shows a list of products in a fragment that the activity adds once. The fragment creates its
 * ListView in onCreateView and attaches a ProductsAdapter in onActivityCreated. A click opens a
 * DialogSetRequest for the item, unless the launch intent's Service has size 0.
 * notifyDataSetChanged refills the adapter from LoadTopProductsTask, and a null or empty-string
 * result shows a connection toast instead.
 */
package br.com.obdaza.natidroidv2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.adapter.ProductsAdapter;
import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.fragment.DialogSetRequest;
import br.com.obdaza.natidroidv2.task.LoadTopProductsTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopProductsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		// Evita a recriação do objeto fragment em mudanças de orientação
		// por exemplo...
		if (fm.findFragmentById(android.R.id.content) == null) {
			TopProductsFragment list = new TopProductsFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}

	}

	/**
	 * Fragment showing the list of top products; picking an item opens the
	 * request dialog for it.
	 */
	public static class TopProductsFragment extends Fragment {
		/**
		 * Created in onActivityCreated, which runs after onCreateView, so list is already set when
		 * setAdapter is called.
		 */
		private ProductsAdapter adapter;
		private ListView list = null;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Popular ListView
			adapter = new ProductsAdapter(getActivity());
			list.setAdapter(adapter);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			list = new ListView(getActivity());
			getActivity().registerForContextMenu(list);

			// Define a ação ao clicar no item
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The Service is read from the activity's launch intent on every click; with
					// no entries the click is ignored.
					Intent intent = getActivity().getIntent();
					Service mService = (Service) intent
							.getSerializableExtra("service");

					if (mService.size() == 0)
						return;

					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();

					Fragment prev = getFragmentManager().findFragmentByTag(
							"dialog");
					if (prev != null)
						ft.remove(prev);
					ft.addToBackStack(null);

					// dlg stays null if "stProdutoAbreviado" is missing, and then no dialog is
					// shown.
					DialogSetRequest dlg = null;
					try {
						// The dialog gets the row id as a string, the row's JSON object and its
						// "stProdutoAbreviado" value.
						dlg = new DialogSetRequest(
								Long.toString(id),
								(JSONObject) adapter.getItem(position),
								((JSONObject) adapter.getItem(position))
										.getString("stProdutoAbreviado"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (dlg != null)
						dlg.show(ft, "dialog");
				}
			});

			return list;
		}

		/**
		 * Result handling: null counts as a timeout and a string form of "" as a server error;
		 * anything else is cast to JSONArray, given to the adapter and the list is redrawn.
		 */
		public void notifyDataSetChanged() {
			new LoadTopProductsTask(getActivity(),
					getActivity().getIntent().getExtras(),
					new OnCompleteTaskListener() {
						@Override
						public void onCompleteTask(Object result) {
							boolean timeOut = (result == null);
							boolean errorServer = !timeOut
									&& result.toString().equals("");
							if (!timeOut && !errorServer) {
								adapter.setProducts((JSONArray) result);
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(
										getActivity(),
										"A resposta do servidor não pôde ser recuperada. "
												+ "Verifique sua conexão!",
										Toast.LENGTH_SHORT).show();
							}
						}
					}).execute();
		}
	}
}
