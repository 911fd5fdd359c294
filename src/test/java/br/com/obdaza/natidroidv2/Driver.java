package br.com.obdaza.natidroidv2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.RestaurantServer;

/**
 * Starts screens the way Android does (the intent resolved through the manifest), and the
 * stand-in server with the settings pointed at it.
 */
public class Driver {

	/** Starts the stand-in server on a free port and points the app's settings at it. */
	public static RestaurantServer startServer() throws Exception {
		RestaurantServer server = new RestaurantServer(0).start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("database_address", "127.0.0.1").putString("database_port", Integer.toString(server.port())).commit();
		return server;
	}

	/** Logs in on the launcher screen as a waiter does and returns the service menu. */
	public static ServiceMenuActivity login(String user, String pass) throws Exception {
		final Activity login = launch();
		((TextView) login.findViewById(R.id.txtUser)).setText(user);
		((TextView) login.findViewById(R.id.txtPass)).setText(pass);
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return (ServiceMenuActivity) next(login);
	}

	/** Taps the preference with that key on a preference screen's list. */
	public static void clickPreference(ListView list, String key) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("preferência ausente: " + key);
	}

	public static void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static Activity start(Intent intent) throws Exception {
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static Activity launch() throws Exception {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** The screen that the given one started last. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("nenhuma tela foi iniciada", intent != null);
		return start(intent);
	}

	/** Lets background tasks answer and the main looper run until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("a condição não foi atingida", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
