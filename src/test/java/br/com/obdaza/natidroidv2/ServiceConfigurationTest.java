/*
 * Checks that turning on the additional-category setting fills the category list from the server.
 * It also checks that turning the setting off and on again refills the list after it has been
 * emptied.
 */
package br.com.obdaza.natidroidv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service settings, with the additional-items category list from the server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceConfigurationTest extends WithServer {


	@Test
	@SuppressWarnings("deprecation")
	public void categoryOptionLoadsTheServerCategoriesEachTimeItIsTurnedOn() throws Exception {
		ServiceMenuActivity menu = Driver.login("1", "1234");
		assertTrue(shadowOf(menu).clickMenuItem(R.id.menu_item_settings_menu));
		final PreferenceActivity settings = (PreferenceActivity) Driver.next(menu);
		assertEquals("1", settings.getIntent().getStringExtra("idUser"));
		final ListPreference categories = (ListPreference) settings.findPreference("item_category_key");

		Driver.clickPreference(settings.getListView(), "use_aditional_category");
		// The entries are null until the first load, so the check tests for null before it reads
		// the length.
		Driver.waitFor(() -> categories.getEntries() != null && categories.getEntries().length == 4);
		assertArrayEquals(new CharSequence[] { "1", "2", "3", "9" }, categories.getEntryValues());

		// Turning the option off and emptying the entries by hand means the next wait can pass
		// only if turning it on again fetches the list anew.
		Driver.clickPreference(settings.getListView(), "use_aditional_category");
		categories.setEntries(new CharSequence[0]);
		Driver.clickPreference(settings.getListView(), "use_aditional_category");
		Driver.waitFor(() -> categories.getEntries().length == 4);
	}
}
