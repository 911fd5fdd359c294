/*
 * Posts the removal of one fractionated product to the removeProductFractionatedRequest service
 * path, using values copied from a bundle. The body is a single flat object built from the five
 * stored fields. execute does not inspect the reply and always returns true.
 */
package br.com.obdaza.natidroidv2.task;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONStringer;

public class RemoveProductFractionatedRequestTask extends JSONPostRequestsTask {
	
	private String idUser = null, passUser = null, idTab = null;
	private int nrBoundedItem, idProductFractionated;
	
	public RemoveProductFractionatedRequestTask(Context context, Bundle dataLogin, OnCompleteTaskListener listener) {
		super(context, listener);

		idUser = dataLogin.getString("idUser");
		passUser = dataLogin.getString("passUser");
		idTab = dataLogin.getString("idTab");
		// With a listener the product id is read from the "idProduct" key, while the other
		// constructor reads "idProductFractionated". Bundle.getInt yields 0 for a missing key, so
		// callers must use the key that matches the constructor they call.
		idProductFractionated = dataLogin.getInt("idProduct");
		
		
		nrBoundedItem = dataLogin.getInt("nrBoundedItem");
	}
	
	public RemoveProductFractionatedRequestTask(Context context, Bundle dataLogin) {
		super(context);
		
		idUser = dataLogin.getString("idUser");
		passUser = dataLogin.getString("passUser");
		idTab = dataLogin.getString("idTab");
		nrBoundedItem = dataLogin.getInt("nrBoundedItem");
		idProductFractionated = dataLogin.getInt("idProductFractionated");
	}

	@Override
	public JSONStringer getServiceArgs() {
		
		JSONStringer jargs = new JSONStringer();
		
		try {
			//Start object
			jargs.object();
			
			// For the values shown, the body is
			// {"id":...,"pass":...,"idTab":...,"nrBoundedItem":N,"idProductFractionated":M}, with
			// the ints written as JSON numbers and idTab as a string.
			jargs
				.key("id").value(idUser)
				.key("pass").value(passUser)
				.key("idTab").value(idTab)
				.key("nrBoundedItem").value(nrBoundedItem)
				.key("idProductFractionated").value(idProductFractionated);		
			
			//Closes  object literal
			jargs.endObject();
		}
		catch(JSONException jex) { }
		
		return jargs;
	}

	@Override
	public Object execute(String result) {
		return true;
	}

	@Override
	public String getServiceUrl() {
		
		return "RequestServices.svc/removeProductFractionatedRequest";
	}

	@Override
	public String progressMessage() {
		
		return "Por favor aguarde";
	}

}
