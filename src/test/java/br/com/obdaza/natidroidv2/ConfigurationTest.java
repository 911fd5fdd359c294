/*
 * Drives the settings screen, started from the "CONFIGURATION" intent, by tapping preferences on
 * its list and answering the text prompts they open, then waits for the toast or alert each action
 * produces. The connection test runs before and after a device number is registered, so the order
 * of the steps in that test matters.
 */
package br.com.obdaza.natidroidv2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registering this device, and the connection test. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest extends WithServer {

	private ListView settings;

	@Before
	public void openSettings() throws Exception {
		Activity activity = Driver.start(new Intent("CONFIGURATION"));
		settings = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getListView();
	}

	/**
	 * Taps the device-name preference and confirms the number typed into its prompt; the success
	 * toast ends in that same number.
	 */
	private void register(String number) throws Exception {
		Driver.clickPreference(settings, "database_name_device");
		Driver.answerAlert(number, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void registeringTheDeviceStoresItsName() throws Exception {
		register("5");

		Driver.waitForToast("NATIDroid5 Cadastrado com Sucesso!");
	}

	@Test
	public void connectionTestFailsForAnUnknownDeviceAndPassesOnceRegistered() throws Exception {
		Driver.clickPreference(settings, "connection_test");

		// Before any registration the server answers the connection test with this alert, so it is
		// awaited before registering.
		Driver.waitFor(() -> Driver.latestAlertWith("Dispositivo 0.0.0.0 não cadastrado") != null);

		register("7");
		Driver.waitForToast("NATIDroid7 Cadastrado com Sucesso!");
		Driver.clickPreference(settings, "connection_test");

		Driver.waitForToast("Teste de Conexão Realizado com Sucesso!");
	}
}
