/*
 * Posts a fractionated product request for a tab through JSONPostRequestsTask. It sends the user,
 * tab, bound item number and fractionated product id as a JSON object to the
 * insertProductFractionatedRequest endpoint.
 */
package br.com.obdaza.natidroidv2.task;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONStringer;

public class InsertProductFractionatedRequestTask extends
		JSONPostRequestsTask {
	private String idUser;
	private String passUser;
	private String idTab;
	private int nrBoundedItem;
	private int idProductFractionated;

	public InsertProductFractionatedRequestTask(Context ctx,
			Bundle arguments,
			OnCompleteTaskListener onCompleteTaskListener) {
		super(ctx, onCompleteTaskListener);
		idUser = arguments.getString("idUser");
		passUser = arguments.getString("passUser");
		idTab = arguments.getString("idTab");
		idProductFractionated = arguments.getInt("idProduct");
		nrBoundedItem = arguments.getInt("nrBoundedItem");
	}


	public InsertProductFractionatedRequestTask(Context ctx, Bundle arguments) {
		super(ctx);
		idUser = arguments.getString("idUser");
		passUser = arguments.getString("passUser");
		idTab = arguments.getString("idTab");
		nrBoundedItem =arguments.getInt("nrBoundedItem");
		idProductFractionated = arguments.getInt("idProductFractionated");
	}

	/**
	 * Keys are written in a fixed order; int arguments missing from the Bundle arrive here as 0.
	 */
	@Override
	public JSONStringer getServiceArgs() {
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object().key("id").value(idUser).key("pass")
					.value(passUser).key("idTab").value(idTab)
					.key("nrBoundedItem").value(nrBoundedItem)
					.key("idProductFractionated").value(idProductFractionated).endObject();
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
		return "RequestServices.svc/insertProductFractionatedRequest";
	}

	@Override
	public String progressMessage() {
		return "Por favor aguarde";
	}
}
