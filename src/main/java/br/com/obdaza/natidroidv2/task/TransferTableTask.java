/*
 * Builds a table-transfer request and applies its outcome: getServiceArgs packs the user's
 * credentials, every tab from the bundled Service and the target table into one JSON object, and
 * execute writes the target table number into that same Service.
 */
package br.com.obdaza.natidroidv2.task;

import android.content.Context;
import android.os.Bundle;

import br.com.obdaza.natidroidv2.data.Service;

import org.json.JSONException;
import org.json.JSONStringer;

public class TransferTableTask extends JSONPostRequestsTask  {
	/**
	 * idTable comes from bundle key "table" and must hold an integer string, since execute parses
	 * it.
	 */
	private String idUser, passUser, idTable;
	private Service mService;
	
	public TransferTableTask(Context ctx, Bundle b, OnCompleteTaskListener onCompleteTaskListener) {
		super(ctx, onCompleteTaskListener);
		this.idUser = b.getString("idUser");
		this.passUser = b.getString("passUser");
		mService = (Service)b.getSerializable("service");	
		this.idTable = b.getString("table");	
	}
	
	public TransferTableTask(Context ctx, Bundle b) {
		super(ctx);
		this.idUser = b.getString("idUser");
		this.passUser = b.getString("passUser");
		mService = (Service)b.getSerializable("service");	
		this.idTable = b.getString("table");	
	}

	@Override
	public String progressMessage() {
		return "Transferindo mesa para " + this.idTable;
	}

	@Override
	public Object execute(String json) {
		// The json argument is ignored; "12" becomes 12 on the Service.
		mService.tableNumber = Integer.parseInt(this.idTable);
		return true;
	}

	@Override
	public String getServiceUrl() {
		return "RequestServices.svc/transferTable";
	}

	@Override
	public JSONStringer getServiceArgs() {
		JSONStringer json = new JSONStringer();
		try {
			json.object()
				.key("id").value(this.idUser)
				.key("pass").value(this.passUser)	
				.key("tabs")
				.array();
			// One array entry per tab, in list order; an empty list yields "tabs":[].
			for (Integer t: mService.getTabsList()) json.value(t);
				json.endArray()
				.key("idTable").value(this.idTable)
				.endObject();
		}
		catch(JSONException ex) {
			
		}
		return json;
	}
}
