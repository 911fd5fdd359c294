/*
 * Stand-in for the Android device that hosts the app, for the README's example. Robolectric plays
 * Android: it starts the launcher activity resolved from the manifest, with the server settings
 * pointed at 127.0.0.1:<port>, and this prints what the login screen shows.
 *
 * Run: AppHost <port>
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public class AppHost {

	public static void main(String[] args) {
		System.setProperty("apphost.port", args[0]);
		Result result = JUnitCore.runClasses(LoginScreen.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class LoginScreen {

		@Test
		@SuppressWarnings("unchecked")
		public void show() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("database_address", "127.0.0.1")
					.putString("database_port", System.getProperty("apphost.port")).commit();

			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
			Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(name), launcher).setup().get();

			System.out.println("Tela: " + name + " - " + screen.getTitle());
			print(screen.getWindow().getDecorView());
		}

		private static void print(View view) {
			if (view instanceof TextView && view.isShown()) {
				TextView text = (TextView) view;
				System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
			}
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					print(((ViewGroup) view).getChildAt(i));
		}
	}
}
