package br.com.obdaza.natidroidv2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.adapter.ProductsAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.RestaurantServer;

/**
 * Starts screens the way Android does (the intent resolved through the manifest), and the
 * stand-in server with the settings pointed at it.
 */
public class Driver {

	/** Starts the stand-in server on a free port and points the app's settings at it. */
	public static RestaurantServer startServer() throws Exception {
		// Port 0 lets the server take any free port; the real one is read back with port().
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
		// Login answers in the background; the next screen exists only once the login task has
		// answered and started it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return (ServiceMenuActivity) next(login);
	}

	/** Taps the preference with that key on a preference screen's list. */
	public static void clickPreference(ListView list, String key) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// No row view is passed; the item is chosen by position.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Fails the test instead of silently tapping nothing when the key is not on the screen.
		throw new AssertionError("preferência ausente: " + key);
	}

	/** Calls the server as another waiter's device would: GET, or POST when a body is given. */
	public static String call(RestaurantServer server, String service, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/Service/" + service).openConnection();
		// Setting doOutput turns the request into a POST; without a body it stays a GET.
		if (body != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		InputStream in = connection.getInputStream();
		String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return answer;
	}

	/** Opens a tab on a table and orders into it, as another waiter would. */
	public static void seedTab(RestaurantServer server, int tab, int table, int product, int quantity) throws Exception {
		// The tab is opened first so the order has a tab to go into.
		openTab(server, tab, table);
		call(server, "RequestServices.svc/insertRequest", "{id:'1',pass:'1234',idTab:'" + tab + "',idProduct:'" + product + "',quantity:'" + quantity + "',comment:''}");
	}

	/** Opens an empty tab on a table, as another waiter would. */
	public static void openTab(RestaurantServer server, int tab, int table) throws Exception {
		// A device other than the app's own, so the tab counts as opened elsewhere.
		call(server, "RequestServices.svc/initService?id=1&pass=1234&device=outro&validateTab=false&tab=" + tab + "&table=" + table, null);
	}

	/** Taps the product with that name in a product list. */
	public static void tapProduct(ListView list, String name) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((JSONObject) list.getAdapter().getItem(i)).getString("stProdutoAbreviado"))) {
				// Passes the adapter's own item id, for listeners that read the id rather than the
				// position.
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				return;
			}
		throw new AssertionError("produto ausente: " + name);
	}

	/** The product list under root (top products, additionals, search results). */
	public static ListView productList(View root) {
		// Several lists may sit under root; the product list is told apart by its adapter type,
		// and null means it is not built yet.
		for (ListView candidate : all(root, ListView.class))
			if (candidate.getAdapter() instanceof ProductsAdapter)
				return candidate;
		return null;
	}

	/** Every view of that type under root. */
	public static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		// Depth-first with root before its children, so find returns the outermost match.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** Presses a service-menu button and then the submenu entry with that word. */
	public static ServiceMainActivity subMenu(final ServiceMenuActivity menu, int button, String word) throws Exception {
		menu.findViewById(button).performClick();
		waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		// Matches the exact text; with no match nothing is clicked and the wait below fails at its
		// timeout.
		for (TextView entry : all(menu.getSupportFragmentManager().findFragmentByTag("dialog").getView(), TextView.class))
			if (word.equals(entry.getText().toString()))
				entry.performClick();
		waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
		return (ServiceMainActivity) next(menu);
	}

	/** The latest alert dialog still showing (not a progress dialog) that matches, or null. */
	public static AlertDialog latestAlert(Predicate<AlertDialog> which) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest first, and dismissed dialogs are skipped, so an older alert with the same text
		// does not count.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)
					&& which.test((AlertDialog) shown.get(i)))
				return (AlertDialog) shown.get(i);
		return null;
	}

	/** The latest alert dialog still showing with exactly that message, or null. */
	public static AlertDialog latestAlertWith(String message) {
		// String.valueOf turns a missing message into "null", so the comparison never throws.
		return latestAlert(dialog -> message.equals(String.valueOf(shadowOf(dialog).getMessage())));
	}

	/** Types into the latest alert dialog that asks for text, and presses its button. */
	public static void answerAlert(String text, int button) {
		// Assumes such an alert is already showing; with none, dialog is null and the next line
		// throws.
		AlertDialog dialog = latestAlert(alert -> find(alert.getWindow().getDecorView(), EditText.class) != null);
		find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(button).performClick();
	}

	/** Starts the service of a table from the service menu, as a waiter does. */
	public static ServiceMainActivity serviceByTable(ServiceMenuActivity menu, final String table) throws Exception {
		final ServiceMainActivity main = subMenu(menu, R.id.initService, "Mesa");
		answerAlert(table, DialogInterface.BUTTON_POSITIVE);
		// The subtitle appears only after the service task has answered for that table.
		waitFor(() -> ("Mesa: " + table).equals(String.valueOf(main.getActionBar().getSubtitle())));
		return main;
	}

	/** The view of the dialog fragment shown under the tag "dialog". */
	public static View dialogView(FragmentActivity activity) {
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
	}

	/** The tab headers and request rows that "Lista de Pedidos" shows, in order. */
	public static List<String> requestList(Activity main) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> shown = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Views are built fresh (no recycled view), so every text read belongs to that
			// position.
			View group = adapter.getGroupView(g, true, null, list);
			shown.add(text(group, R.id.tabNumber) + " " + text(group, R.id.totalPrice));
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, list);
				shown.add(text(row, R.id.requestProduct) + " " + text(row, R.id.requestQuantity) + " " + text(row, R.id.totalPrice));
			}
		}
		return shown;
	}

	/** The first view of that type under root, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static void waitForToast(final String text) throws Exception {
		// Only the latest toast is compared; a later toast replaces an earlier one before it can
		// match.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The controllers of the screens started here, to pause and resume them. */
	public static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	public static Activity start(Intent intent) throws Exception {
		// Limiting the package makes the intent resolve only against this app's manifest.
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// An intent no activity of the manifest accepts leaves info null and fails here.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// setup() runs the screen through create, start, resume and visible, as a real launch
		// does.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	public static Activity launch() throws Exception {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** The screen that the given one started last. */
	public static Activity next(Activity from) throws Exception {
		// Consumes the intent; the waits use peek, so it is still there when this runs.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("nenhuma tela foi iniciada", intent != null);
		// the credentials go only to this app's own screens
		assertTrue("senha enviada fora do app", !intent.hasExtra("passUser") || from.getPackageName().equals(intent.getPackage()));
		return start(intent);
	}

	/** Lets background tasks answer and the main looper run until the condition holds. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(Condition condition) throws Exception {
		// Ten seconds at most before the condition is reported as not reached.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs what background tasks posted to the main thread; without it their results never
			// reach the screen.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return;
			// Checked after the condition, so a condition that holds right at the deadline still
			// passes.
			assertTrue("a condição não foi atingida", System.currentTimeMillis() < end);
			// Gives the background threads time to answer between rounds.
			Thread.sleep(20);
		}
	}
}
