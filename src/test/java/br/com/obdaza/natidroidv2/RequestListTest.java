/*
 * Seeds table 7 on the server before login: tab 13 with one request that is then sent with
 * closeServices, and tab 12 with two of one product plus two additional items bound to it. The
 * tests open a request's details, tick requests for removal, and pause and resume the screen. Each
 * checks "Lista de Pedidos" through Driver.requestList, the server through recoverRequests, or
 * both. One test uses Service alone, with no screen.
 */
package br.com.obdaza.natidroidv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.data.Service;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Request details, removing new and sent requests, refresh on return. */
@RunWith(RobolectricTestRunner.class)
public class RequestListTest extends WithServer {

	private ServiceMainActivity main;

	@Before
	public void serviceOfTable7() throws Exception {
		Driver.seedTab(server, 13, 7, 102, 1);
		// Closing tab 13 makes its request a sent one, whose comment is locked and whose removal
		// asks for a supervisor.
		Driver.call(server, "RequestServices.svc/closeServices", "{id:'1',pass:'1234',tabs:[13],idTable:0,sendPrint:false,validateTab:false}");
		Driver.seedTab(server, 12, 7, 301, 2);
		// Both additionals are bound to item 1 of tab 12: 902 marked without and not charged, 901
		// charged and not marked without.
		Driver.call(server, "RequestServices.svc/insertAditionalRequest", "{id:'1',pass:'1234',idTab:'12',idProduct:'902',nrBoundedItem:1,without:true,charge:false}");
		Driver.call(server, "RequestServices.svc/insertAditionalRequest", "{id:'1',pass:'1234',idTab:'12',idProduct:'901',nrBoundedItem:1,without:false,charge:true}");
		main = Driver.serviceByTable(Driver.login("1", "1234"), "7");
	}

	private String tab(int number) throws Exception {
		return Driver.call(server, "RequestServices.svc/recoverRequests?id=1&pass=1234&device=x&validateTab=false&tab=" + number, null);
	}

	/** The group of that tab in "Lista de Pedidos". */
	private int group(int tab) {
		// Group ids are the tab numbers, so the group of a tab is looked up by id instead of
		// assumed from order.
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			if (list.getExpandableListAdapter().getGroupId(g) == tab)
				return g;
		throw new AssertionError("comanda ausente: " + tab);
	}

	private View openRequest(int tab) throws Exception {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list);
		list.expandGroup(group(tab));
		// ExpandableListView numbers clickable rows by flat position, so the first child of the
		// tab's group is converted to one; the details open as a fragment tagged
		// "request_properties".
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group(tab), 0)), 0);
		Driver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("request_properties") != null);
		return main.getSupportFragmentManager().findFragmentByTag("request_properties").getView();
	}

	private void tick(int tab) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.list);
		// Ticks the first request of that tab through a child view built by the adapter.
		list.getExpandableListAdapter().getChildView(group(tab), 0, false, null, list).findViewById(R.id.chkRequest).performClick();
	}

	@Test
	public void requestDetailsShowTheAdditionalAndStoreANewComment() throws Exception {
		View details = openRequest(12);
		ListView additionals = (ListView) details.findViewById(R.id.aditionalRequests);
		View row = additionals.getAdapter().getView(0, null, additionals);
		assertEquals("Ovo", Driver.text(row, R.id.requestProduct));
		// The additional marked without shows the "SEM " marker, trailing space included.
		assertEquals("SEM ", Driver.text(row, R.id.complement));
		// the row of the charged Bacon, which has no marker, recycled for the Ovo
		row = additionals.getAdapter().getView(0, additionals.getAdapter().getView(1, null, additionals), additionals);
		assertEquals(View.VISIBLE, row.findViewById(R.id.complement).getVisibility());
		// This request has no fractions, so their list is not shown.
		assertFalse(details.findViewById(R.id.productsFractionatedlRequests).isShown());

		((TextView) details.findViewById(R.id.txtComment)).setText("bem passado");
		details.findViewById(R.id.btnChangeComment).performClick();

		Driver.waitFor(() -> tab(12).contains("\"stIncremento\":\"bem passado\""));
	}

	@Test
	public void aTabOrProductNotInTheServiceGivesNoValue() throws Exception {
		Service service = new Service();
		// Only tab 1 holds a product, so tab 5 totals 0.0 and tab 2 has no last product.
		service.insertProduct(1, new JSONObject());

		assertEquals(0.0, service.getTotalValueByTab(5), 0.0);
		assertNull(service.getLastInsertedProduct(2));
	}

	@Test
	public void sentRequestCommentIsLocked() throws Exception {
		View details = openRequest(13);

		assertFalse(details.findViewById(R.id.txtComment).isEnabled());
		assertFalse(details.findViewById(R.id.btnChangeComment).isEnabled());
	}

	@Test
	public void removingTickedNewRequests() throws Exception {
		tick(12);
		// Ticking a request shows the delete_menu fragment; menu item 3 removes the ticked
		// requests.
		Driver.waitFor(() -> !main.getSupportFragmentManager().findFragmentByTag("delete_menu").isHidden());

		shadowOf(main).clickMenuItem(3);

		// Four lines become three: the header of tab 12 alone, and tab 13 with its header and row.
		Driver.waitFor(() -> Driver.requestList(main).size() == 3);
		assertTrue(tab(12).contains("\"pedidos\":[]"));
		Driver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("delete_menu").isHidden());
	}

	@Test
	public void removingSentRequestsAsksForASupervisor() throws Exception {
		tick(13);
		shadowOf(main).clickMenuItem(3);
		Driver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null && Driver.dialogView(main) != null);
		View dialog = Driver.dialogView(main);

		// With no password confirming adds no dialog; a wrong one gets the alert, dismissed with
		// its neutral button before the right password is typed.
		int dialogs = ShadowDialog.getShownDialogs().size();
		((TextView) dialog.findViewById(R.id.txtUser)).setText("2");
		dialog.findViewById(R.id.btnConfirm).performClick();
		Driver.waitFor(() -> true);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		((TextView) dialog.findViewById(R.id.txtPassword)).setText("9999");
		dialog.findViewById(R.id.btnConfirm).performClick();
		Driver.waitFor(() -> Driver.latestAlertWith("Usuário ou senha inválidos") != null);
		Driver.latestAlertWith("Usuário ou senha inválidos").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		((TextView) dialog.findViewById(R.id.txtPassword)).setText("4321");
		dialog.findViewById(R.id.btnConfirm).performClick();

		// User 2 with the right password removes the sent request on the server and from the list.
		Driver.waitFor(() -> tab(13).contains("\"pedidos\":[]"));
		Driver.waitFor(() -> Driver.requestList(main).size() == 3);
	}

	@Test
	public void returningToTheScreenReloadsEveryTab() throws Exception {
		// A request added on the server behind the screen; pausing and resuming reloads every tab,
		// and tab 13 gains a row, giving five lines.
		Driver.call(server, "RequestServices.svc/insertRequest", "{id:'1',pass:'1234',idTab:'13',idProduct:'103',quantity:'1',comment:''}");

		Driver.controllers.get(main).pause().resume();

		Driver.waitFor(() -> Driver.requestList(main).size() == 5);
	}
}
