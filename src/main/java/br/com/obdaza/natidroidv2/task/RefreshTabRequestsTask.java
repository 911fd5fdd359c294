/*
 * Requests one tab's orders from the recoverRequests endpoint and stores the returned JSON object
 * in the Service object carried by the starting activity's intent. A progress dialog is shown in
 * onPreExecute and dismissed in onPostExecute, so the task must be started on the UI thread while
 * the activity can still show dialogs. doInBackground takes its query values from the execute
 * arguments and records any failure in the throwable field. onPostExecute then uses that field to
 * choose between an error dialog and the listener.
 */
package br.com.obdaza.natidroidv2.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.util.ConnectionDetector;

import java.text.MessageFormat;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RefreshTabRequestsTask extends AsyncTask<String, Void, Boolean> {
	
	private ProgressDialog progress;
	private Context mCtx;
	private Service mService;
	/**
	 * Set on each run from the optional fifth execute argument.
	 */
	private boolean validateTab;
	private String databaseAddress; 
	private String databasePort; 
	
	private OnCompleteTaskListener onCompleteTaskListener;
	
	private static final String SERVICE_URL = "http://{0}:{1}/Service/RequestServices.svc/recoverRequests?id={2}&pass={3}&device={4}&tab={5}&validateTab={6}";
		
	private Throwable throwable;
	
	public RefreshTabRequestsTask(Activity activity) {
		
		mCtx = activity;
		
		// The Service comes from the intent's "service" extra, and insertTab on it is how results
		// are delivered, so the activity must have been started with that extra.
		mService = (Service) activity.getIntent().getSerializableExtra("service");
	}
	
	public RefreshTabRequestsTask(Activity activity, OnCompleteTaskListener listener) {
		
		mCtx = activity;
		
		mService = (Service) activity.getIntent().getSerializableExtra("service");
		
		this.onCompleteTaskListener = listener;
	}
	
	@Override
	protected void onPreExecute() { 
		super.onPreExecute(); 
				
		progress = new ProgressDialog(mCtx); 
		progress.setMessage("Atualizando pedidos"); 
		progress.show(); 
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mCtx);
		databaseAddress = sharedPref.getString("database_address", "");
		databasePort = sharedPref.getString("database_port", "");
	}
	
	@Override
	protected Boolean doInBackground(String... args) {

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
		
		// The arguments are, in order, user id, password, device, tab and an optional validateTab
		// string. Only exactly five arguments enable validation, and Boolean.parseBoolean gives
		// true only for "true" in any letter case.
		if(args.length == 5)
			validateTab = Boolean.parseBoolean(args[4]);
		else
			validateTab = false;
		
		// Only the id and password are percent-encoded; device and tab are inserted as given, and
		// validateTab is formatted as true or false.
		HttpGet request = new HttpGet(MessageFormat.format(SERVICE_URL, databaseAddress, databasePort, Uri.encode(args[0]), Uri.encode(args[1]), args[2], args[3], validateTab));
		request.setHeaders(headers);
		HttpClient httpClient = new DefaultHttpClient();  
		
		try {
											
			HttpResponse response = httpClient.execute(request);
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			
			//"Exception:" writen in the service 
			String[] arExp = result.replace("\"", "").split(":");
			
			if(!arExp[0].equals("Exception")){
				
				JSONObject jsonObj =  new JSONObject(result);
				// The response must be a JSON object with an integer idComanda, which becomes the
				// key passed to insertTab. A missing key throws JSONException, which is recorded
				// and reported like any other failure.
				int orderNumber = jsonObj.getInt("idComanda");

				//Add recovered data to the tab object
				mService.insertTab(orderNumber, jsonObj);
			}
			else{
				throw new HttpResponseException(400, arExp[1]);
			}

		} 
		catch (Exception ex) { 

			throwable = ex;
			return false;
		} 
				
		return true;
	}
	
	protected void onPostExecute(Boolean result) {
		
		super.onPostExecute(result); 
		// Dismissed before the error dialog or the listener runs, so it never stays over them.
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
		// br.com.obdaza.droidnati. A result of 0 means none was found, and the raw exception
		// message is shown instead.
		int resId = res.getIdentifier(err, "string", "br.com.obdaza.droidnati");
		// String.valueOf turns a null message into the text "null" for the log.
		Log.w("RefreshTabRequestsTask", String.valueOf(throwable.getMessage()));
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
