/*
 * Posts the lists of printed requests to delete, grouped by tab, to the removePrintedRequests
 * service path. The map given to the constructor is read only when getServiceArgs builds the body.
 * execute does not inspect the response and always returns true.
 */
package br.com.obdaza.natidroidv2.task;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class RemovePrintedRequestsTask extends JSONPostRequestsTask {
	
	private String idUser = null, passUser = null, device = null;
	
	/**
	 * Maps a tab number to the request numbers to remove from that tab.
	 */
	private HashMap<Long, List<Integer>> deleteMap;
	
	public RemovePrintedRequestsTask(Context context, Bundle dataLogin, HashMap<Long, List<Integer>> deleteMap, OnCompleteTaskListener listener) {
		super(context, listener);
		
		idUser = dataLogin.getString("idUser");
		passUser = dataLogin.getString("passUser");
		device = dataLogin.getString("device");
		
		this.deleteMap = deleteMap;
	}
	
	public RemovePrintedRequestsTask(Context context, Bundle dataLogin, HashMap<Long, List<Integer>> deleteMap) {
		
		super(context);
		
		idUser = dataLogin.getString("idUser");
		passUser = dataLogin.getString("passUser");
		device = dataLogin.getString("device");
		
		this.deleteMap = deleteMap;
	}

	@Override
	public JSONStringer getServiceArgs() {
		
		JSONStringer jargs = new JSONStringer();
		Object []keys = deleteMap.keySet().toArray();
		
		try {
			//Start object
			jargs.object();
			
			jargs
				.key("id").value(idUser)
				.key("pass").value(passUser)
				.key("device").value(device)
				.key("sendPrints").value(PreferenceManager.getDefaultSharedPreferences(mCtx).getBoolean("send_to_print", false))
				.key("removableRequests");
			
			jargs.array();
			
			// Adds one object per map key, so {7: [1, 2]} produces {"tab":7,"requests":[1,2]}.
			// HashMap iteration order is unspecified, so the order of tabs in the array can vary.
			for (Object tab : keys) {
				
				jargs.object().key("tab").value(tab).key("requests");
				
				jargs.array();
				
				List<Integer> li = deleteMap.get(tab);
				
				for (Integer req : li) {								
					jargs.value(req);
				}
								
				jargs.endArray().endObject();
			}
			
			jargs.endArray().endObject();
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
		
		return "RequestServices.svc/removePrintedRequests";
	}

	@Override
	public String progressMessage() {
		
		return "Removendo Pedidos Impressos";
	}

}
