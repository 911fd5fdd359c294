/*
 * Logs in through the launcher screen against a RestaurantServer on a free port and checks what
 * the service menu receives in its intent: the operator, the user id and the configurations. Other
 * tests cover a blank field, a rejected password, a password with characters a query string must
 * encode, and server settings entered through the login screen's own menu. Those settings are
 * written to the default shared preferences, where the later login finds them.
 */
package br.com.obdaza.natidroidv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.data.Configurations;
import br.com.obdaza.natidroidv2.data.Service;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import server.RestaurantServer;

/** Log in, and the server settings that every task reads. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Set only by tests that need a server; stopServer checks for null so tests without one end
	 * cleanly.
	 */
	private RestaurantServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	@Test
	public void loginOpensTheServiceMenuWithTheOperatorAndTheConfiguration() throws Exception {
		server = Driver.startServer();

		ServiceMenuActivity menu = Driver.login("1", "1234");

		assertEquals("Maria", menu.getActionBar().getTitle());
		assertEquals("1", menu.getIntent().getStringExtra("idUser"));
		assertEquals("Maria", ((Service) menu.getIntent().getSerializableExtra("service")).nickOperator);
		final Configurations configurations = (Configurations) menu.getIntent().getSerializableExtra("configurations");
		// The configurations may be filled in after the menu opens, so the value is polled rather
		// than asserted at once; 4 is what this server gives for numeroMaximoCaracteresComanda.
		Driver.waitFor(() -> configurations.numeroMaximoCaracteresComanda == 4);
	}

	@Test
	public void emptyUserOrPasswordAsksForBothAndSendsNothing() throws Exception {
		Activity login = Driver.launch();
		((TextView) login.findViewById(R.id.txtUser)).setText("1");

		login.findViewById(R.id.btnLogin).performClick();

		// Only the user is typed, so the check stops the login before any request: a toast, no
		// alert and no next screen.
		assertEquals("Informe usuário e senha", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsTheServerMessage() throws Exception {
		server = Driver.startServer();
		final Activity login = Driver.launch();
		((TextView) login.findViewById(R.id.txtUser)).setText("1");
		((TextView) login.findViewById(R.id.txtPass)).setText("9");

		login.findViewById(R.id.btnLogin).performClick();

		// The alert carries the server's rejection message, and the login screen starts nothing.
		Driver.waitFor(() -> Driver.latestAlertWith("Usuário ou senha inválidos") != null);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void passwordWithASpaceAndAnAmpersandReachesTheServerWhole() throws Exception {
		server = Driver.startServer();

		// A space or an ampersand sent raw in a query would split or cut the password; loading the
		// top products afterwards shows later requests are accepted with it too.
		ServiceMenuActivity menu = Driver.login("3", "12 &34");

		final Configurations configurations = (Configurations) menu.getIntent().getSerializableExtra("configurations");
		Driver.waitFor(() -> configurations.numeroMaximoCaracteresComanda == 4);
		final ServiceMainActivity main = Driver.serviceByTable(menu, "5");
		main.getActionBar().setSelectedNavigationItem(0);
		Driver.waitFor(() -> Driver.productList(main.findViewById(R.id.pager)).getCount() > 0);
	}

	@Test
	public void serverSettingsFromTheLoginMenuAreWhatLoginUses() throws Exception {
		// Wi-Fi off: the platform gives no MAC
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress(null);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// Started without Driver.startServer, so address and port reach the preferences only
		// through the settings screen below.
		server = new RestaurantServer(0).start();
		Activity login = Driver.launch();

		assertTrue(shadowOf(login).clickMenuItem(R.id.menu_item_settings_menu));
		Activity settings = Driver.next(login);
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		((EditTextPreference) fragment.findPreference("database_address")).setText("127.0.0.1");
		((EditTextPreference) fragment.findPreference("database_port")).setText(Integer.toString(server.port()));
		// The fields are set on the preferences, then the screen is finished; the next assertion
		// reads the port back from the default shared preferences.
		settings.finish();

		assertEquals(Integer.toString(server.port()), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("database_port", ""));
		assertFalse(Driver.login("2", "4321").isFinishing());
	}
}
