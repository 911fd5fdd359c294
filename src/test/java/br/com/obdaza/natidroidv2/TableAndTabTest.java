/*
 * Exercises the main service screen: opening a service by table, adding tabs typed in a dialog or
 * read by the barcode scanner, moving a tab that sits on another table, and removing tabs. Each
 * test logs in as operator 1 against a fresh server. Screen rows from Driver.requestList start
 * with "Comanda <n>" for a tab and with the product name for a request. The server is queried
 * directly to confirm where tabs ended up. addTab and waitForTabs hold the steps that most tests
 * share.
 */
package br.com.obdaza.natidroidv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import br.com.obdaza.natidroidv2.data.Configurations;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A service by table, tabs opened by hand or by scanner, tabs removed. */
@RunWith(RobolectricTestRunner.class)
public class TableAndTabTest extends WithServer {

	private ServiceMenuActivity menu;

	@Before
	public void login() throws Exception {
		menu = Driver.login("1", "1234");
	}

	@Test
	public void serviceByTableListsTheTabsOfThatTable() throws Exception {
		// Tab 12 on table 7, with 2 of the product that the rows below show as Coca-Cola Lata.
		Driver.seedTab(server, 12, 7, 101, 2);
		final ServiceMainActivity main = Driver.subMenu(menu, R.id.initService, "Mesa");

		Driver.answerAlert("7", DialogInterface.BUTTON_POSITIVE);

		Driver.waitFor(() -> "Mesa: 7".equals(String.valueOf(main.getActionBar().getSubtitle())));
		// Currency text may hold a no-break space after R$, so it is turned into a plain space
		// before comparing; the first row is the tab with its total, the second is its request.
		assertEquals("Comanda 12 Valor Total R$ 12,00", Driver.requestList(main).get(0).replace('\u00a0', ' '));
		assertEquals("Coca-Cola Lata Quantidade: 2un Preço Total R$ 12,00", Driver.requestList(main).get(1).replace('\u00a0', ' '));
	}

	@Test
	public void emptyTableOrTabSendsNothing() throws Exception {
		ServiceMainActivity main = Driver.subMenu(menu, R.id.initService, "Mesa");

		// A blank table is refused on the device with a toast, and the subtitle stays N/A.
		Driver.answerAlert("", DialogInterface.BUTTON_POSITIVE);

		Driver.waitForToast("O campo está vazio");
		assertEquals("Mesa: N/A", main.getActionBar().getSubtitle());

		View dialog = addTab(main);
		// The dialog count taken before confirming a blank tab shows whether any alert followed;
		// none may, and no tab may be listed.
		int dialogs = ShadowDialog.getShownDialogs().size();
		dialog.findViewById(R.id.btnConfirm).performClick();
		Driver.waitFor(() -> true);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(Driver.requestList(main).isEmpty());
	}

	private static View addTab(ServiceMainActivity main) throws Exception {
		// Waits until no dialog fragment is left, so that the wait after the menu click sees the
		// new tab dialog and not an earlier one.
		Driver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		// Menu item 1 opens the add-tab dialog; the assertion requires the click to be handled.
		assertTrue(shadowOf(main).clickMenuItem(1));
		Driver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		return Driver.dialogView(main);
	}

	private static void waitForTabs(final ServiceMainActivity main, final String tabs) throws Exception {
		// Keeps only rows starting with "Comanda", takes the second word of each as the tab number
		// and joins them with commas in list order. For example, rows "Comanda 12 …", "Coca-Cola
		// …" and "Comanda 13 …" give "12,13".
		Driver.waitFor(() -> tabs.equals(Driver.requestList(main).stream().filter(row -> row.startsWith("Comanda")).map(row -> row.split(" ")[1]).collect(Collectors.joining(","))));
	}

	@Test
	public void tabFromTheMenuIsPaddedOpenedAndListed() throws Exception {
		final ServiceMainActivity main = Driver.subMenu(menu, R.id.initService, "Comanda");
		Driver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		EditText tab = (EditText) Driver.dialogView(main).findViewById(R.id.txtTab);

		// After the field is clicked, typing 1 and then 2 shows 0012: the digits sit behind
		// leading zeros to four places.
		tab.performClick();
		tab.append("1");
		tab.append("2");
		assertEquals("0012", tab.getText().toString());
		Driver.dialogView(main).findViewById(R.id.btnConfirm).performClick();

		waitForTabs(main, "12");
	}

	@Test
	public void tabOnAnotherTableIsMovedOnConfirmAndSentOnCancel() throws Exception {
		// Tabs 30 and 31 both sit on table 5 while the service runs on table 7.
		Driver.seedTab(server, 30, 5, 101, 1);
		Driver.seedTab(server, 31, 5, 102, 1);
		ServiceMainActivity main = Driver.serviceByTable(menu, "7");

		View dialog = addTab(main);
		((EditText) dialog.findViewById(R.id.txtTab)).setText("30");
		dialog.findViewById(R.id.btnConfirm).performClick();
		Driver.waitFor(() -> Driver.latestAlertWith("A comanda solicitada esta alocada para a mesa 5 deseja transferi-la?") != null);
		// Accepting the move puts tab 30 on table 7, both on screen and on the server.
		Driver.latestAlertWith("A comanda solicitada esta alocada para a mesa 5 deseja transferi-la?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitForTabs(main, "30");
		assertTrue(Driver.call(server, "RequestServices.svc/recoverRequestsByTable?id=1&pass=1234&device=x&table=7", null).contains("\"idComanda\":30"));

		dialog = addTab(main);
		((EditText) dialog.findViewById(R.id.txtTab)).setText("31");
		dialog.findViewById(R.id.btnConfirm).performClick();
		Driver.waitFor(() -> Driver.latestAlertWith("A comanda solicitada esta alocada para a mesa 5 deseja transferi-la?") != null);
		// Refusing the move for tab 31 leaves it on table 5 with its requests marked sent (flNovo
		// false) on the server; the list for table 7 stays at tab 30 only.
		Driver.latestAlertWith("A comanda solicitada esta alocada para a mesa 5 deseja transferi-la?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		Driver.waitFor(() -> Driver.call(server, "RequestServices.svc/recoverRequests?id=1&pass=1234&device=x&tab=31&validateTab=false", null).contains("\"flNovo\":false"));
		waitForTabs(main, "30");
		assertTrue(Driver.call(server, "RequestServices.svc/recoverRequestsByTable?id=1&pass=1234&device=x&table=5", null).contains("\"idComanda\":31"));
	}

	@Test
	public void scannedTabIsConfirmedAtOnce() throws Exception {
		// Camera permission is granted so that the scan button starts the scanner screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ServiceMainActivity main = Driver.serviceByTable(menu, "7");
		addTab(main).findViewById(R.id.btnCam).performClick();

		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.getComponent().getClassName());
		// Building the scanner activity from the same intent checks that it shows its barcode
		// view.
		assertTrue(Robolectric.buildActivity(CaptureActivityAnyOrientation.class, scan).setup().get().findViewById(R.id.zxing_barcode_scanner).isShown());
		// The scan result "W0015@" must end up as tab 15 with no confirm click.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "W0015@"));

		waitForTabs(main, "15");
	}

	@Test
	public void scannedCodeOverSixCharactersIsRefused() throws Exception {
		ServiceMainActivity main = Driver.serviceByTable(menu, "7");
		View dialog = addTab(main);
		dialog.findViewById(R.id.btnCam).performClick();

		// Seven characters, one more than six, so the code is refused with a toast and the tab
		// field stays empty.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1234567"));

		Driver.waitForToast("Código inválido!");
		assertEquals("", ((EditText) dialog.findViewById(R.id.txtTab)).getText().toString());
	}

	@Test
	public void mandatoryScannerOpensTheCameraAtOnce() throws Exception {
		Configurations configurations = new Configurations();
		configurations.flLeitorObrigatorio = true;
		// Copies the menu's intent with its extras and clears the component, so the intent names
		// the screen by the action SERVICE_MAIN alone. It then adds the configuration with the
		// mandatory scanner set and request code 1.
		Intent intent = new Intent(menu.getIntent()).setComponent(null).setAction("SERVICE_MAIN").putExtra("configurations", configurations).putExtra("requestCode", 1);

		ServiceMainActivity main = (ServiceMainActivity) Driver.start(intent);

		Driver.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		assertEquals(CaptureActivityAnyOrientation.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// With the scanner mandatory, the camera opens at once and the tab field in the dialog is
		// disabled.
		assertFalse(Driver.dialogView(main).findViewById(R.id.txtTab).isEnabled());
	}

	@Test
	public void removingTabsDropsOnlyTheTickedOnes() throws Exception {
		Driver.seedTab(server, 12, 7, 101, 1);
		Driver.seedTab(server, 13, 7, 102, 1);
		ServiceMainActivity main = Driver.serviceByTable(menu, "7");
		waitForTabs(main, "12,13");

		shadowOf(main).clickMenuItem(0);
		// The remove-tabs alert is the latest alert that holds a ListView of the open tabs.
		AlertDialog dialog = Driver.latestAlert(alert -> Driver.find(alert.getWindow().getDecorView(), ListView.class) != null);
		ListView tabs = Driver.find(dialog.getWindow().getDecorView(), ListView.class);
		// Ticking both positions and then unticking position 1 leaves only tab 12 checked.
		tabs.setItemChecked(0, true);
		tabs.setItemChecked(1, true);
		tabs.setItemChecked(1, false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Only tab 13 may remain on screen, and the server must no longer list tab 12 under table
		// 7.
		waitForTabs(main, "13");
		assertFalse(Driver.call(server, "RequestServices.svc/recoverRequestsByTable?id=1&pass=1234&device=x&table=7", null).contains("\"idComanda\":12"));
	}
}
