/*
 * Posts an additional item for a tab through JSONPostRequestsTask. The constructor copies the
 * user, tab, product and flag values from the Bundle. getServiceArgs turns them into the JSON
 * body, and getServiceUrl names the endpoint that is appended to the base service address.
 */
package br.com.obdaza.natidroidv2.task;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONStringer;

public class InsertAditionalRequestTask extends JSONPostRequestsTask {
	private String idUser;
	private String passUser;
	private String idTab;
	private String idProduct;
	private int nrBoundedItem;
	private boolean without;
	private boolean charge;

	public InsertAditionalRequestTask(Context ctx, Bundle arguments,
			OnCompleteTaskListener onCompleteTaskListener) {
		super(ctx, onCompleteTaskListener);
		idUser = arguments.getString("idUser");
		passUser = arguments.getString("passUser");
		idTab = arguments.getString("idTab");
		idProduct = arguments.getString("idProduct");
		// Missing Bundle keys give 0 for nrBoundedItem and false for the two flags, and these
		// values are sent as they are.
		nrBoundedItem = arguments.getInt("nrBoundedItem");
		without = arguments.getBoolean("without");
		charge = arguments.getBoolean("charge");
	}

	public InsertAditionalRequestTask(Context ctx, Bundle arguments) {
		super(ctx);
		idUser = arguments.getString("idUser");
		passUser = arguments.getString("passUser");
		idTab = arguments.getString("idTab");
		idProduct = arguments.getString("idProduct");
		nrBoundedItem = arguments.getInt("nrBoundedItem");
		without = arguments.getBoolean("without");
		charge = arguments.getBoolean("charge");
	}

	@Override
	public JSONStringer getServiceArgs() {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object().key("id").value(idUser).key("pass")
					.value(passUser).key("idTab").value(idTab)
					.key("idProduct").value(idProduct).key("nrBoundedItem")
					.value(nrBoundedItem).key("without").value(without)
					.key("charge").value(charge).endObject();
		} catch (JSONException e) {
		}
		return stringer;
	}

	@Override
	public Object execute(String json) {
		return true;
	}

	@Override
	public String getServiceUrl() {
		return "RequestServices.svc/insertAditionalRequest";
	}

	@Override
	public String progressMessage() {
		return "Por favor aguarde";
	}

}
