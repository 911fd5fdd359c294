/*
 * Logs in and starts the service of table 7, where another device has opened the empty tabs 12 and
 * 13, then orders through ServiceMainActivity: the top products page, the category page, the
 * search menu item and the fractions screen for pizzas. Each order passes through the quantity
 * dialog under the tag "dialog", where a tab is ticked and quantity and comment are set. It is
 * then checked in "Lista de Pedidos" or in the server's own records. After some main products are
 * confirmed, their additional items are listed in the overlay and ordered through the same dialog.
 */
package br.com.obdaza.natidroidv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Ordering from the top 20, by category and by search, additional items, fractions. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest extends WithServer {

	private ServiceMainActivity main;

	@Before
	public void serviceOfTable7() throws Exception {
		// Category 9 is stored as the additional-items category before login; the top list must
		// leave it out.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("item_category_key", "9").commit();
		// Two tabs on one table make the quantity dialog offer a choice, and give the recycled-row
		// check both 12 and 13.
		Driver.openTab(server, 12, 7);
		Driver.openTab(server, 13, 7);
		main = Driver.serviceByTable(Driver.login("1", "1234"), "7");
	}

	/**
	 * Products arrive from the server in the background, so page 0 is selected and the list polled
	 * until it has rows; productList takes the first ListView under the pager backed by
	 * ProductsAdapter.
	 */
	private ListView topProducts() throws Exception {
		main.getActionBar().setSelectedNavigationItem(0);
		Driver.waitFor(() -> Driver.productList(main.findViewById(R.id.pager)).getCount() > 0);
		return Driver.productList(main.findViewById(R.id.pager));
	}

	/** The quantity dialog: ticks the tab, sets quantity and comment. */
	private View setRequest(String tab, String quantity) throws Exception {
		// Waits for the fragment and for its view, as the fragment can be found before its view is
		// created.
		Driver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null && Driver.dialogView(main) != null);
		View dialog = Driver.dialogView(main);
		ListView tabs = (ListView) dialog.findViewById(R.id.listTab);
		// A null tab leaves the ticks as they are, as for additional items; rows are matched by
		// the item's toString and clicked through views built by the adapter.
		for (int i = 0; tab != null && i < tabs.getCount(); i++)
			if (tab.equals(tabs.getAdapter().getItem(i).toString()))
				tabs.getAdapter().getView(i, null, tabs).performClick();
		// Null keeps the quantity the dialog shows; an empty string clears it, which
		// confirmWithoutATabOrWithoutAQuantity uses to get the invalid-quantity alert.
		if (quantity != null)
			((TextView) dialog.findViewById(R.id.txtQtd)).setText(quantity);
		return dialog;
	}

	private void waitForRow(final String row) throws Exception {
		// Prices may be formatted with non-breaking spaces, which are turned into plain spaces
		// before comparing, so "R$ 12,00" matches either way.
		Driver.waitFor(() -> Driver.requestList(main).stream().anyMatch(shown -> shown.replace('\u00a0', ' ').equals(row)));
	}

	@Test
	public void orderFromTheTop20() throws Exception {
		Driver.tapProduct(topProducts(), "Coca-Cola Lata");
		View dialog = setRequest("12", null);
		// turning the screen keeps the dialog
		Configuration turned = new Configuration(main.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Rotates through the controller kept by Driver.start; the dialog view must be the very
		// same object afterwards.
		Driver.controllers.get(main).configurationChange(turned);
		assertTrue(Driver.dialogView(main) == dialog);
		// a row of tab 13 recycled for tab 12 shows it ticked, and unticked when it holds 13 again
		ListView tabs = (ListView) dialog.findViewById(R.id.listTab);
		// The two tabs may come in either order, so the index of tab 12 is found and the other tab
		// is at 1 - of12.
		int of12 = "12".equals(tabs.getAdapter().getItem(0).toString()) ? 0 : 1;
		// A view built for the other tab is passed back as convertView for tab 12 and then for
		// that tab again, so the tick must follow the item and not stay from the previous bind.
		View row = tabs.getAdapter().getView(1 - of12, null, tabs);
		assertTrue(((Checkable) tabs.getAdapter().getView(of12, row, tabs).findViewById(R.id.rbTab)).isChecked());
		assertFalse(((Checkable) tabs.getAdapter().getView(1 - of12, row, tabs).findViewById(R.id.rbTab)).isChecked());

		// From the starting quantity of 1, two presses up and one down leave 2; at 6,00 each the
		// row totals 12,00.
		dialog.findViewById(R.id.btnPlusQtd).performClick();
		dialog.findViewById(R.id.btnPlusQtd).performClick();
		dialog.findViewById(R.id.btnMinusQtd).performClick();
		((TextView) dialog.findViewById(R.id.txtComment)).setText("sem gelo");
		dialog.findViewById(R.id.btnConfirm).performClick();

		waitForRow("Coca-Cola Lata Quantidade: 2un Preço Total R$ 12,00");
		assertTrue(Driver.requestList(main).get(0).replace('\u00a0', ' ').equals("Comanda 12 Valor Total R$ 12,00"));
		// The comment typed in the dialog is read back from the server as stIncremento of tab 12.
		assertTrue(Driver.call(server, "RequestServices.svc/recoverRequests?id=1&pass=1234&device=x&tab=12&validateTab=false", null).contains("\"stIncremento\":\"sem gelo\""));
		// After this order the product heads the top list.
		assertEquals("Coca-Cola Lata", ((JSONObject) topProducts().getAdapter().getItem(0)).getString("stProdutoAbreviado"));
	}

	@Test
	public void topProductsLeaveOutTheAdditionalItemsCategory() throws Exception {
		ListView top = topProducts();
		for (int i = 0; i < top.getCount(); i++)
			assertFalse(((JSONObject) top.getAdapter().getItem(i)).getInt("idCategoria") == 9);
	}

	@Test
	public void confirmWithoutATabOrWithoutAQuantity() throws Exception {
		Driver.tapProduct(topProducts(), "Guaraná Lata");
		View dialog = setRequest(null, "1");
		int dialogs = ShadowDialog.getShownDialogs().size();
		dialog.findViewById(R.id.btnConfirm).performClick();
		// A condition that holds at once still idles the main looper once, so any posted work runs
		// before the dialog count is compared; confirming with no tab ticked shows nothing new.
		Driver.waitFor(() -> true);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// With a tab but an empty quantity, confirming shows the alert instead.
		setRequest("13", "").findViewById(R.id.btnConfirm).performClick();
		Driver.waitFor(() -> Driver.latestAlertWith("Quantidade inválida") != null);
	}

	@Test
	public void orderByCategory() throws Exception {
		main.getActionBar().setSelectedNavigationItem(2);
		final Spinner categories = (Spinner) main.findViewById(R.id.categories);
		// Polls until the spinner holds the three categories loaded from the server.
		Driver.waitFor(() -> categories.getCount() == 3);
		categories.setSelection(0);
		final ExpandableListView products = (ExpandableListView) main.findViewById(R.id.productsList);
		Driver.waitFor(() -> products.getExpandableListAdapter().getGroupCount() == 2);

		products.expandGroup(0);
		// With group 0 expanded, flat position 0 is its header, 1 its first child and 2 its second
		// child, here Guaraná Lata; 3 at 5,50 gives 16,50.
		products.performItemClick(null, 2, 0);
		setRequest("13", "3").findViewById(R.id.btnConfirm).performClick();

		waitForRow("Guaraná Lata Quantidade: 3un Preço Total R$ 16,50");
	}

	@Test
	public void searchOrdersOneMatchAtOnceAndListsSeveral() throws Exception {
		// Menu item 2 opens the search prompt; one match goes straight to the quantity dialog, as
		// "coca" does here.
		shadowOf(main).clickMenuItem(2);
		Driver.answerAlert("coca", DialogInterface.BUTTON_POSITIVE);
		setRequest("12", "1").findViewById(R.id.btnConfirm).performClick();
		waitForRow("Coca-Cola Lata Quantidade: 1un Preço Total R$ 6,00");

		shadowOf(main).clickMenuItem(2);
		Driver.answerAlert("x-", DialogInterface.BUTTON_POSITIVE);
		final View overlay = main.findViewById(R.id.overlayLayout);
		// "x-" matches two products, so they are listed in the overlay instead.
		Driver.waitFor(() -> overlay.isShown() && Driver.productList(overlay) != null);
		assertEquals(2, Driver.productList(overlay).getCount());

		// ordering from the list shows the additional-items form in its place
		Driver.tapProduct(Driver.productList(overlay), "X-Salada");
		setRequest("12", "1").findViewById(R.id.btnConfirm).performClick();
		// After X-Salada is confirmed the overlay lists three additional items; the height above
		// zero means the new list is laid out before a row is tapped.
		Driver.waitFor(() -> Driver.productList(overlay).getCount() == 3 && Driver.productList(overlay).getHeight() > 0);
		Driver.tapProduct(Driver.productList(overlay), "Bacon");
		View dialog = setRequest(null, null);
		// rbCharge marks Bacon as charged, so the X-Salada row total includes it.
		dialog.findViewById(R.id.rbCharge).performClick();
		dialog.findViewById(R.id.btnConfirm).performClick();
		waitForRow("X-Salada Quantidade: 1un Preço Total R$ 28,00");
	}

	@Test
	public void searchWithNoMatchOrNoText() throws Exception {
		shadowOf(main).clickMenuItem(2);
		// Empty search text shows no toast at all, while an unmatched word gets the not-found
		// toast.
		Driver.answerAlert("", DialogInterface.BUTTON_POSITIVE);
		Driver.waitFor(() -> true);
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		shadowOf(main).clickMenuItem(2);
		Driver.answerAlert("feijoada", DialogInterface.BUTTON_POSITIVE);
		Driver.waitForToast("Nenhum produto foi encontrado");
	}

	@Test
	public void additionalItemGoesUnderItsRequest() throws Exception {
		Driver.tapProduct(topProducts(), "X-Burguer");
		setRequest("12", "1").findViewById(R.id.btnConfirm).performClick();
		final View overlay = main.findViewById(R.id.overlayLayout);
		// Confirming X-Burguer opens the overlay with its three additional items.
		Driver.waitFor(() -> overlay.isShown() && Driver.productList(overlay).getCount() == 3);

		Driver.tapProduct(Driver.productList(overlay), "Bacon");
		View dialog = setRequest(null, null);
		dialog.findViewById(R.id.rbCharge).performClick();
		dialog.findViewById(R.id.btnConfirm).performClick();

		// With the charged Bacon counted in, the X-Burguer row totals 26,00.
		waitForRow("X-Burguer Quantidade: 1un Preço Total R$ 26,00");
	}

	@Test
	public void verifiedAdditionalItemsAreOnlyThoseOfTheProductCategory() throws Exception {
		// With database_verify_aditional_product on, X-Salada gets two additional items instead of
		// the three listed without the check.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("database_verify_aditional_product", true).commit();
		Driver.tapProduct(topProducts(), "X-Salada");
		setRequest("12", "1").findViewById(R.id.btnConfirm).performClick();
		final View overlay = main.findViewById(R.id.overlayLayout);

		Driver.waitFor(() -> overlay.isShown() && Driver.productList(overlay).getCount() == 2);
	}

	/** Orders a pizza, which opens the fractions screen. */
	private Activity orderPizza() throws Exception {
		// Confirming a pizza starts the fractions screen, which Driver.next resolves and starts.
		Driver.tapProduct(topProducts(), "Pizza Calabresa");
		setRequest("12", "1").findViewById(R.id.btnConfirm).performClick();
		Driver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return Driver.next(main);
	}

	@Test
	public void fractionsAreChosenUpToThree() throws Exception {
		final Activity fractions = orderPizza();
		assertEquals("Pizza Calabresa", Driver.text(fractions.getWindow().getDecorView(), R.id.productName));
		final ListView pick = (ListView) fractions.findViewById(R.id.listPick);
		final ListView chosen = (ListView) fractions.findViewById(R.id.listChosen);
		// The pick list fills in the background with five pizzas.
		Driver.waitFor(() -> pick.getCount() == 5);

		// Tapping a pizza in pick adds it to chosen, and tapping it in chosen removes it.
		Driver.tapProduct(pick, "Pizza Mussarela");
		Driver.waitFor(() -> chosen.getCount() == 1);
		Driver.tapProduct(pick, "Pizza Frango");
		Driver.waitFor(() -> chosen.getCount() == 2);
		Driver.tapProduct(chosen, "Pizza Mussarela");
		Driver.waitFor(() -> chosen.getCount() == 1);

		// Menu item 1 searches by name; "portuguesa" has one match, added straight to chosen.
		shadowOf(fractions).clickMenuItem(1);
		Driver.answerAlert("portuguesa", DialogInterface.BUTTON_POSITIVE);
		Driver.waitFor(() -> chosen.getCount() == 2);
		Driver.tapProduct(pick, "Pizza Chocolate");
		Driver.waitFor(() -> chosen.getCount() == 3);
		Driver.tapProduct(pick, "Pizza Mussarela");
		// With three chosen, a further pick is refused with the toast and chosen stays at three.
		Driver.waitForToast("Não é possível fracionar mais de 4 produtos!");
		assertEquals(3, chosen.getCount());

		fractions.findViewById(R.id.btnFinishAddProductFractionated).performClick();
		assertTrue(fractions.isFinishing());
	}

	@Test
	public void fractionSearchWithSeveralMatchesListsThem() throws Exception {
		final Activity fractions = orderPizza();

		shadowOf(fractions).clickMenuItem(1);
		Driver.answerAlert("pizza", DialogInterface.BUTTON_POSITIVE);
		final View overlay = fractions.findViewById(R.id.overlayLayout);
		Driver.waitFor(() -> overlay.isShown() && Driver.productList(overlay) != null);
		// Picking from the overlay list finishes this screen; it is destroyed through its
		// controller, and the screen it started shows that one pizza already chosen.
		Driver.tapProduct(Driver.productList(overlay), "Pizza Frango");
		Driver.waitFor(() -> fractions.isFinishing());
		Driver.controllers.get(fractions).pause().stop().destroy();

		Driver.waitFor(() -> shadowOf(fractions).peekNextStartedActivity() != null);
		final ListView chosen = (ListView) Driver.next(fractions).findViewById(R.id.listChosen);
		Driver.waitFor(() -> chosen.getCount() == 1);
	}
}
