/*
 * Posts request numbers to delete, grouped by tab, to the removeRequests service path together
 * with the user id and password. execute does not inspect the reply and always returns true.
 */
package br.com.obdaza.natidroidv2.task;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class RemoveRequestsTask extends JSONPostRequestsTask {
	
	private String idUser = null, passUser = null;
	
	private HashMap<Long, List<Integer>> deleteMap;
	
	public RemoveRequestsTask(Context context, Bundle dataLogin, HashMap<Long, List<Integer>> deleteMap, OnCompleteTaskListener listener) {
		super(context, listener);
		
		idUser = dataLogin.getString("idUser");
		passUser = dataLogin.getString("passUser");

		this.deleteMap = deleteMap;
	}
	
	public RemoveRequestsTask(Context context, Bundle dataLogin, HashMap<Long, List<Integer>> deleteMap) {
		super(context);
		
		idUser = dataLogin.getString("idUser");
		passUser = dataLogin.getString("passUser");

		this.deleteMap = deleteMap;
	}

	@Override
	public JSONStringer getServiceArgs() {
		
		JSONStringer jargs = new JSONStringer();
		// The keys are copied into an array and each one is looked up again for its list. For {3:
		// [4, 9]} the removableRequests value is [{"tab":3,"requests":[4,9]}], and an empty map
		// gives an empty array. Unlike the printed-request variant, no device or print flag is
		// sent.
		Object []keys = deleteMap.keySet().toArray();
		
		try {
			//Start object
			jargs.object();
			
			jargs
				.key("id").value(idUser)
				.key("pass").value(passUser)
				.key("removableRequests");
			
			jargs.array();
			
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
		
		return "RequestServices.svc/removeRequests";
	}

	@Override
	public String progressMessage() {
		
		return "Removendo Pedidos Novos";
	}

}
