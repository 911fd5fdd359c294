/*
 * Sends the user's credentials, the device and a list of tab numbers to the recoverRequestsByTabs
 * service path, then stores each returned tab object in the Service taken from the login bundle.
 * getServiceArgs supplies the request body, getServiceUrl the path and progressMessage the
 * progress text, and execute parses the response string.
 */
package br.com.obdaza.natidroidv2.task;

import android.content.Context;
import android.os.Bundle;

import br.com.obdaza.natidroidv2.data.Service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class RefreshTabsTask extends JSONPostRequestsTask {

	private ArrayList<Long> tabs;
	
	private Service mService;
	
	private String idUser = null, passUser = null, device = null;
	
	public RefreshTabsTask(Context ctx, Bundle dataLogin, ArrayList<Long> tabs, OnCompleteTaskListener listener) {
		super(ctx, listener);
		
		idUser = dataLogin.getString("idUser");
		passUser = dataLogin.getString("passUser");
		device = dataLogin.getString("device");

		// Tabs parsed in execute are written into this Service instance from the bundle.
		mService = (Service)dataLogin.getSerializable("service");
		
		this.tabs = tabs;
	}
	
	public RefreshTabsTask(Context ctx, Bundle dataLogin, ArrayList<Long> tabs) {
		super(ctx);
		
		this.idUser = dataLogin.getString("idUser");
		this.passUser = dataLogin.getString("passUser");
		this.device = dataLogin.getString("device");

		mService = (Service)dataLogin.getSerializable("service");
		
		this.tabs = tabs;
	}

	@Override
	public JSONStringer getServiceArgs() {
		// For tabs [12, 15] the body is {"id":...,"pass":...,"device":...,"tabs":[12,15]}; an
		// empty list gives "tabs":[].
		JSONStringer jargs = new JSONStringer();
		try {
			//Start object
			jargs.object();
			
			jargs
				.key("id").value(idUser)
				.key("pass").value(passUser)
				.key("device").value(device)
				.key("tabs");		
			
			jargs.array();
			
			for (Object tab : tabs)
				jargs.value(tab);
			
			jargs.endArray();
			
			//Closes  object literal
			jargs.endObject();
		}
		catch(JSONException jex) {
		}
		
		return jargs;
	}

	@Override
	public Object execute(String result) {
		
		JSONArray jarr;
		
		try {
			// Expects a JSON array of objects, each with an integer idComanda used as the
			// insertTab key. A JSONException ends the loop early and keeps the tabs already
			// inserted, and the method still returns true.
			jarr = new JSONArray(result);
			
			int len = jarr.length();
			
			for (int i = 0; i < len; i++) {
				JSONObject obj = (JSONObject)jarr.get(i);
				
				//Add recovered data to the tab object
				int tabNumber = obj.getInt("idComanda");
				mService.insertTab(tabNumber, obj);
			}
		}
		catch (JSONException jex) {
		}
		
		return true;
	}

	@Override
	public String getServiceUrl() {
		
		return "RequestServices.svc/recoverRequestsByTabs";
	}

	@Override
	public String progressMessage() {
		
		return "Atualizando Lista de Pedidos";
	}
}
