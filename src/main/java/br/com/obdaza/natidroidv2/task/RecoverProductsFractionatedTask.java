/*
 * Fetches a JSON array from the service's recoverProductsFractionated endpoint with a GET request
 * and hands it to a listener. onPreExecute reads the server address and port from the default
 * shared preferences. doInBackground checks connectivity, builds the URL and parses the body.
 * onPostExecute runs back on the UI thread and either shows an error dialog or calls the listener.
 * The background step reports failure only through the throwable field, and onPostExecute reads
 * that field to choose its path.
 */
package br.com.obdaza.natidroidv2.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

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
import org.json.JSONArray;

public class RecoverProductsFractionatedTask extends AsyncTask<String, Void, Boolean> {
	
	private Context mCtx;
	private String databaseAddress; 
	private String databasePort; 
	private String idUser, passUser;
	/**
	 * tab fills the idComanda query parameter and nrBoundedRequest fills idItem; the two-argument
	 * constructor leaves both at 0 and the listener null, so that form always asks for
	 * idComanda=0&idItem=0.
	 */
	private int tab, nrBoundedRequest;
	private OnCompleteTaskListener onCompleteTaskListener;
	
	/**
	 * Stays null unless the response body parses as a JSON array; the listener receives this
	 * array, not the Boolean result.
	 */
	private JSONArray products = null;
	
	private static final String SERVICE_URL = "http://{0}:{1}/Service/LoadProducts.svc/recoverProductsFractionated?id={2}&pass={3}&idComanda={4}&idItem={5}";
		
	private Throwable throwable;
	
	public RecoverProductsFractionatedTask(Context ctx, Bundle dataUser) {
		
		mCtx = ctx;
		
		idUser = dataUser.getString("idUser");
		passUser = dataUser.getString("passUser");
	}
	
	public RecoverProductsFractionatedTask(Context ctx, Bundle dataUser, int tab, int nrBoundedRequest, 
			OnCompleteTaskListener listener) {
		
		mCtx = ctx;
		
		idUser = dataUser.getString("idUser");
		passUser = dataUser.getString("passUser");
		this.tab = tab;
		this.nrBoundedRequest = nrBoundedRequest;
		this.onCompleteTaskListener = listener;
	}
	
	@Override
	protected void onPreExecute() { 
		super.onPreExecute();
				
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
		
		// The ints are turned into strings first because MessageFormat formats Number arguments
		// with the locale's grouping, so a tab of 1234 would otherwise reach the URL as "1,234".
		String strTab = String.valueOf(tab); 
		
		Header[] headers ={new BasicHeader("Accept", "application/json"), new BasicHeader("Content-type", "application/json")};
		
		// Id and password are percent-encoded so characters such as & or spaces cannot split the
		// query string.
		HttpGet request = new HttpGet(MessageFormat.format(SERVICE_URL, databaseAddress, databasePort, Uri.encode(idUser), Uri.encode(passUser), strTab, String.valueOf(nrBoundedRequest)));
		request.setHeaders(headers);
		HttpClient httpClient = new DefaultHttpClient();  
		
		try {
											
			HttpResponse response = httpClient.execute(request);
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			
			//"Exception:" writen in the service 
			String[] arExp = result.replace("\"", "").split(":");
			
			// The service signals errors with a body starting with Exception: ; after quotes are
			// stripped and the text is split on colons, "Exception:Invalid user" gives
			// ["Exception", "Invalid user"] and the second part becomes the exception message.
			// Only the text up to any further colon is kept.
			if(!arExp[0].equals("Exception")){

				products = new JSONArray(result);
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
		
		// A recorded exception takes priority over the result value; with no error and no listener
		// nothing further happens.
		if(throwable != null)
			showError();
		else{
			
			if(onCompleteTaskListener != null)
				onCompleteTaskListener.onCompleteTask(products);
		}
	}
	
	private void showError() {
		String err = throwable.getClass().getSimpleName();
		Resources res = mCtx.getResources();
		// Looks for a string resource named after the exception's simple class name, such as
		// HttpResponseException; getIdentifier returns 0 when none exists, and the dialog then
		// shows the raw exception message instead.
		int resId = res.getIdentifier(err, "string", "br.com.obdaza.natidroidv2");
		// String.valueOf turns a null message into the text "null" for the log.
		Log.w("RecoverProductsFraction", String.valueOf(throwable.getMessage()));
		new AlertDialog.Builder(mCtx)
			.setTitle("Erro ao recuperar item de fracionados...")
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
