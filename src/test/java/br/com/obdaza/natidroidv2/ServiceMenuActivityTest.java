/*
 * Drives the service menu and main screens through transferring a table, finishing a service,
 * closing bills and pressing back. Each test starts logged in as operator 1 with tab 12 already on
 * table 7. The assertions read the server back through direct service calls and its list of
 * printed lines, so what the app sent is proven by the server's state and not only by the screens.
 * Dialog counts and toasts show whether the app asked, refused or stayed silent.
 */
package br.com.obdaza.natidroidv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Transfer, finish the service, close accounts, and leaving the screens. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMenuActivityTest extends WithServer {

	/**
	 * The menu right after login; tests that need a table go through withTable7, which returns a
	 * new menu instance.
	 */
	private ServiceMenuActivity menu;

	@Before
	public void login() throws Exception {
		// Tab 12 on table 7; the tests below read it back as 2 Coca-Cola Lata costing R$ 12,00 in
		// total.
		Driver.seedTab(server, 12, 7, 101, 2);
		menu = Driver.login("1", "1234");
	}

	/** Starts the service of table 7 and comes back to the service menu with it. */
	private ServiceMenuActivity withTable7() throws Exception {
		ServiceMainActivity main = Driver.serviceByTable(menu, "7");
		// Pressing back on the main screen is what returns to the menu, now showing table 7.
		main.onBackPressed();
		return (ServiceMenuActivity) Driver.next(main);
	}

	private String table(int number) throws Exception {
		// Reads a table's tabs straight from the server. device=x is accepted because, on this
		// service, the server checks only the operator id and password.
		return Driver.call(server, "RequestServices.svc/recoverRequestsByTable?id=1&pass=1234&device=x&table=" + number, null);
	}

	@Test
	public void transferMovesTheTabsToTheNewTable() throws Exception {
		final ServiceMenuActivity service = withTable7();

		service.findViewById(R.id.transferTable).performClick();
		Driver.waitFor(() -> Driver.latestAlertWith("Selecione a mesa de destino") != null);
		// Table 9 is typed into the destination alert; success must show both in the subtitle and
		// on the server, which must now list tab 12 under table 9.
		Driver.answerAlert("9", DialogInterface.BUTTON_POSITIVE);

		Driver.waitFor(() -> "Mesa: 9".equals(String.valueOf(service.getActionBar().getSubtitle())));
		assertTrue(table(9).contains("\"idComanda\":12"));
	}

	@Test
	public void transferToATableThatIsNotANumberShowsTheRefusal() throws Exception {
		ServiceMenuActivity service = withTable7();

		service.findViewById(R.id.transferTable).performClick();
		Driver.waitFor(() -> Driver.latestAlertWith("Selecione a mesa de destino") != null);
		// An empty destination reaches the server's number check, which refuses it with "Valor
		// inválido para idTable"; that refusal must appear in an alert while the subtitle stays on
		// table 7.
		Driver.answerAlert("", DialogInterface.BUTTON_POSITIVE);

		Driver.waitFor(() -> Driver.latestAlertWith("Valor inválido para idTable") != null);
		assertEquals("Mesa: 7", service.getActionBar().getSubtitle());
	}

	@Test
	public void finishingSendsAndPrintsTheOrders() throws Exception {
		// With send_to_print on, the server prints a PEDIDO line for each request still marked new
		// while closing the tabs, then marks it sent; hence the printed line and "flNovo":false
		// below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("send_to_print", true).commit();
		ServiceMenuActivity service = withTable7();

		service.findViewById(R.id.exitService).performClick();

		Driver.waitForToast("Os pedidos foram enviados!");
		// After finishing, the menu shows no table (N/A) and offers closing the account.
		assertEquals("Mesa: N/A", service.getActionBar().getSubtitle());
		assertEquals(View.VISIBLE, service.findViewById(R.id.closeAccount).getVisibility());
		assertTrue(server.printed.contains("PEDIDO Comanda 12 Mesa 7 2 x Coca-Cola Lata"));
		assertTrue(Driver.call(server, "RequestServices.svc/recoverRequests?id=1&pass=1234&device=x&tab=12&validateTab=false", null).contains("\"flNovo\":false"));
	}

	@Test
	public void finishingAgainstAServerErrorKeepsTheService() throws Exception {
		ServiceMenuActivity service = withTable7();
		// A second local server on a free port answers every request with status 500 and no body;
		// pointing database_port at it makes the finish request fail.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("database_port", Integer.toString(failing.getAddress().getPort())).commit();

		service.findViewById(R.id.exitService).performClick();

		Driver.waitFor(() -> Driver.latestAlertWith("Erro ao realizar requisição") != null);
		// It is stopped only after the alert appears, so the failing request has been answered; no
		// toast and an unchanged subtitle show that the service was kept.
		failing.stop(0);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("Mesa: 7", service.getActionBar().getSubtitle());
	}

	/**
	 * At ldpi (120 dpi), 90 dp works out as 90 × 120 / 160 = 67.5 px, and each button of the
	 * start-service submenu is expected at 67.
	 */
	@Test
	@Config(qualifiers = "ldpi")
	public void submenuButtonsKeepTheirSizeOnALowDensityScreen() throws Exception {
		menu.findViewById(R.id.initService).performClick();
		Driver.waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag("dialog") != null);

		// 90dp at 120 dpi
		for (Button button : Driver.all(menu.getSupportFragmentManager().findFragmentByTag("dialog").getView(), Button.class))
			assertEquals(67, button.getLayoutParams().width);
	}

	@Test
	public void finishingAnEmptyServiceSendsOnce() throws Exception {
		menu.findViewById(R.id.exitService).performClick();

		Driver.waitForToast("Os pedidos foram enviados!");
		// The pause leaves time for a second send, which would show a second toast, before the
		// count is checked to be exactly one.
		Thread.sleep(600);
		Driver.waitFor(() -> true);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void finishingWithoutATableAsksForOneWhenRequired() throws Exception {
		// With request_table on, a tab opened without a table must be given one when the service
		// is finished.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("request_table", true).commit();
		final ServiceMainActivity main = Driver.subMenu(menu, R.id.initService, "Comanda");
		Driver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		((EditText) Driver.dialogView(main).findViewById(R.id.txtTab)).setText("20");
		Driver.dialogView(main).findViewById(R.id.btnConfirm).performClick();
		Driver.waitFor(() -> Driver.requestList(main).size() == 1);
		main.onBackPressed();
		ServiceMenuActivity service = (ServiceMenuActivity) Driver.next(main);

		service.findViewById(R.id.exitService).performClick();
		// Table 4 is answered at finishing. The server gives a tab that has table 0 the idTable
		// sent with the closing, so tab 20 must now be listed under table 4.
		Driver.answerAlert("4", DialogInterface.BUTTON_POSITIVE);

		Driver.waitForToast("Os pedidos foram enviados!");
		assertTrue(table(4).contains("\"idComanda\":20"));
	}

	@Test
	public void closingByTablePrintsTheBillAndClosesItsTabs() throws Exception {
		// Closing by table asks for the number in an alert; table 7 holds only tab 12.
		ServiceMainActivity main = Driver.subMenu(menu, R.id.closeAccount, "Mesa");

		Driver.answerAlert("7", DialogInterface.BUTTON_POSITIVE);

		Driver.waitForToast("Conta encerrada com sucesso!");
		assertTrue(Driver.next(main) instanceof ServiceMenuActivity);
		// The server's table bill prints a CONTA title and the total, then removes the tabs, so
		// table 7 afterwards reads back as "comandas":null.
		assertTrue(server.printed.contains("CONTA Mesa 7"));
		assertTrue(server.printed.contains("  TOTAL R$\u00a012,00") || server.printed.contains("  TOTAL R$ 12,00"));
		assertTrue(table(7).contains("\"comandas\":null"));
	}

	@Test
	public void closingByTabSplitsTheBillByPeople() throws Exception {
		final ServiceMainActivity main = Driver.subMenu(menu, R.id.closeAccount, "Comanda");
		Driver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		View dialog = Driver.dialogView(main);

		((EditText) dialog.findViewById(R.id.txtTab)).setText("12");
		((EditText) dialog.findViewById(R.id.txtNumberPeople)).setText("2");
		// The bill divides the 12,00 total by the people count the server holds for the tab's
		// table; with the typed 2 that gives 12,00 / 2 = 6,00.
		dialog.findViewById(R.id.btnConfirm).performClick();

		Driver.waitForToast("Conta encerrada com sucesso!");
		assertTrue(Driver.next(main) instanceof ServiceMenuActivity);
		assertTrue(server.printed.contains("CONTA Comanda 12"));
		// The per-person line is matched by its start and end so that either kind of space after
		// R$ passes.
		assertTrue(server.printed.stream().anyMatch(line -> line.startsWith("  POR PESSOA (2) R$") && line.endsWith("6,00")));
	}

	@Test
	public void closingWithAnEmptyTableOrTabSendsNothing() throws Exception {
		ServiceMainActivity byTable = Driver.subMenu(menu, R.id.closeAccount, "Mesa");
		Driver.waitFor(() -> true);
		// Counting shown dialogs before and after the empty answer proves that no alert, such as a
		// server refusal, followed it.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Driver.answerAlert("", DialogInterface.BUTTON_POSITIVE);
		Driver.waitFor(() -> true);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		final ServiceMainActivity byTab = Driver.subMenu(menu, R.id.closeAccount, "Comanda");
		Driver.waitFor(() -> byTab.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		dialogs = ShadowDialog.getShownDialogs().size();
		// Confirming with an empty tab field must add no dialog either.
		Driver.dialogView(byTab).findViewById(R.id.btnConfirm).performClick();
		Driver.waitFor(() -> true);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(byTable.isFinishing() || byTab.isFinishing());

		((EditText) Driver.dialogView(byTab).findViewById(R.id.txtTab)).setText("12");
		// Cancel with tab 12 typed must send nothing: tab 12 stays on table 7 with its order, and
		// nothing is printed.
		Driver.dialogView(byTab).findViewById(R.id.btnCancel).performClick();
		Driver.waitFor(() -> true);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(Driver.next(byTab) instanceof ServiceMenuActivity);
		assertTrue(table(7).contains("\"idComanda\":12"));
		assertTrue(Driver.call(server, "RequestServices.svc/recoverRequests?id=1&pass=1234&device=x&tab=12&validateTab=false", null).contains("Coca-Cola"));
		assertTrue(server.printed.isEmpty());
	}

	@Test
	public void leavingTheMenuAsksWhenEmptyAndWaitsForOpenTabs() throws Exception {
		// With no tab open, back asks for confirmation and leaves once it is given.
		menu.onBackPressed();
		Driver.latestAlertWith("Deseja realmente sair?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Driver.waitFor(() -> menu.isFinishing());

		ServiceMenuActivity service = withTable7();
		// With tab 12 open on table 7, back only warns with a toast and the menu stays.
		service.onBackPressed();
		assertEquals("Ainda há comandas abertas!", ShadowToast.getTextOfLatestToast());
		assertFalse(service.isFinishing());
	}

	@Test
	public void leavingTheMainScreenClosesAnOverlayFirst() throws Exception {
		final ServiceMainActivity main = Driver.subMenu(menu, R.id.initService, "Mesa");
		Driver.answerAlert("7", DialogInterface.BUTTON_POSITIVE);
		// Two rows: the header of tab 12 and its one request.
		Driver.waitFor(() -> Driver.requestList(main).size() == 2);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list);
		list.expandGroup(0);
		// Clicking position 1, the request row under the expanded group, opens the overlay.
		list.performItemClick(null, 1, 1);
		Driver.waitFor(() -> main.findViewById(R.id.overlayLayout).isShown());

		// The first back only hides the overlay; the second back leaves for the menu, which keeps
		// table 7.
		main.onBackPressed();
		Driver.waitFor(() -> true);
		assertFalse(main.findViewById(R.id.overlayLayout).isShown());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		ServiceMenuActivity service = (ServiceMenuActivity) Driver.next(main);
		assertEquals("Mesa: 7", service.getActionBar().getSubtitle());
		assertTrue(main.isFinishing());
	}
}
