/*
 * Closes one or more tabs by posting them, with the table number and two flags, to the service's
 * RemoveTab endpoint. onPreExecute shows a progress dialog and reads the server address, the port
 * and the send_to_print preference. doInBackground checks connectivity, sends the JSON body and
 * turns an error marker or a non-200 status into an exception stored in throwable. onPostExecute
 * dismisses the progress dialog and either shows an error dialog or calls the listener. The
 * Service from the login bundle is used only for its table number.
 */
package br.com.obdaza.natidroidv2.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.util.ConnectionDetector;

import java.text.MessageFormat;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONStringer;

public class RemoveTabTask extends AsyncTask<Void, Void, Boolean> {

	private ProgressDialog progress;
	private Context mCtx;
	private Service mService;
	/**
	 * Tab numbers are sent in array order as the tabs value; an empty array sends "tabs":[].
	 */
	private Integer[] tabs;
	private String databaseAddress; 
	private String databasePort; 
	private boolean sendToPrint;
	private boolean validateTab;
	private OnCompleteTaskListener onCompleteTaskListener;
	private String idUser = null, passUser = null;
	
	private static final String SERVICE_URL = "http://{0}:{1}/Service/RequestServices.svc/RemoveTab";
		
	private Throwable throwable;
	
	public RemoveTabTask(Context ctx, Bundle dataLogin, Integer[] tabs) {
		
		mCtx = ctx;
		
		idUser = dataLogin.getString("idUser");
		passUser = dataLogin.getString("passUser");

		mService = (Service) dataLogin.getSerializable("service");
		
		// Bundle.getBoolean gives false when the caller put no validateTab entry in the bundle.
		validateTab = dataLogin.getBoolean("validateTab");
		
		this.tabs = tabs;
	}
	
	public RemoveTabTask(Context ctx, Bundle dataLogin, Integer[] tabs, OnCompleteTaskListener listener) {
		
		mCtx = ctx;
		
		idUser = dataLogin.getString("idUser");
		passUser = dataLogin.getString("passUser");

		mService = (Service) dataLogin.getSerializable("service");
		
		validateTab = dataLogin.getBoolean("validateTab");
		
		this.tabs = tabs;
		
		this.onCompleteTaskListener = listener;
	}	
	
	@Override
	protected void onPreExecute() { 
		super.onPreExecute(); 
				
		progress = new ProgressDialog(mCtx); 
		progress.setMessage("Enviando Pedidos"); 
		progress.show(); 
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mCtx);
		databaseAddress = sharedPref.getString("database_address", "");
		databasePort = sharedPref.getString("database_port", "");
		// Read before the background step starts and sent as sendPrint; it is false when the
		// preference was never set.
		sendToPrint = sharedPref.getBoolean("send_to_print", false);
	}
	
	@Override
	protected Boolean doInBackground(Void... args) {

		ConnectionDetector cd = null;
		
		try{
			
			cd = new ConnectionDetector(mCtx);					
			cd.ConnectToInternet();
		}
		catch (Exception ex) {
			
			throwable = ex;
			return false;
		}
		
		Header[] headers ={new BasicHeader("Accept", "application/json"), new BasicHeader("Content-type", "application/json")};
				
		// Only the address and port are substituted into the URL; every other value travels in the
		// POST body.
		HttpPost request = new HttpPost(MessageFormat.format(SERVICE_URL, databaseAddress, databasePort));
		request.setHeaders(headers);
		
		HttpClient httpClient = new DefaultHttpClient();  
		
		try {
			
			// For tabs [5, 8], table 12 and both flags false, the body is
			// {"id":...,"pass":...,"tabs":[5,8],"idTable":12,"sendPrint":false,"validateTab":false},
			// with keys written in this order.
			JSONStringer jargs = new JSONStringer().object()
				.key("id").value(idUser)
				.key("pass").value(passUser)
				.key("tabs");
			
			jargs.array();
			
			for (Integer tab : tabs)
				jargs.value(tab);
			
			jargs.endArray();
			
			jargs
				.key("idTable").value(mService.tableNumber)
				.key("sendPrint").value(sendToPrint)
				.key("validateTab").value(validateTab)
				.endObject();
			
			// The body is encoded as UTF-8, matching the JSON Content-type header set above.
			request.setEntity(new StringEntity(jargs.toString(), "utf-8"));
				
			HttpResponse response = httpClient.execute(request);
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			
			//"Exception:" writen in the service 
			String[] arExp = result.replace("\"", "").split(":");
			
			// The marker check runs before the status check, so a body of the form
			// Exception:message reports the service's message with code 400 whatever the real
			// status was. Splitting on colons keeps only the text up to the next colon.
			if(arExp[0].equals("Exception")){
				throw new HttpResponseException(400, arExp[1]);
			}
			// An error status without the marker is a failure too, not a success.
			if (response.getStatusLine().getStatusCode() != 200)
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Erro ao realizar requisição");

		} 
		catch (Exception ex) { 
			
			throwable = ex;
			return false;
		} 
				
		return true;
	}
	
	protected void onPostExecute(Boolean result) {
		
		super.onPostExecute(result); 
		// Closed first so the progress dialog is not left behind the error dialog or the
		// listener's work.
		progress.dismiss();  
		
		if(throwable != null)
			showError();
		else{
			
			// The listener receives the Boolean result, which is true on this path.
			if(onCompleteTaskListener != null)
				onCompleteTaskListener.onCompleteTask(result);
		}
	}
	
	private void showError() {		
		
		String err = throwable.getClass().getSimpleName();
		Resources res = mCtx.getResources();
		// Looks up a string resource named after the exception's simple class name in the package
		// br.com.obdaza.droidnati. A result of 0 means none exists, and the raw message is shown
		// instead.
		int resId = res.getIdentifier(err, "string", "br.com.obdaza.droidnati");
		
		// String.valueOf turns a null message into the text "null" for the log.
		Log.w("RemoveTabTask", String.valueOf(throwable.getMessage()));
		
		// setCancelable(false) leaves the Confirmar button as the only way to close this dialog.
		new AlertDialog.Builder(mCtx)
			.setTitle("Erro ao iniciar atendimento...")
			.setMessage(resId != 0 ? res.getString(resId) : throwable.getMessage())
			.setNeutralButton("Confirmar", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					
					dialog.dismiss();
				}
			})
			.setCancelable(false)
			.show();
	}
}
