/*
 * Tests whether the configured server answers a GET for this device. The address and port are read
 * from preferences in onPreExecute, then checked in doInBackground together with the device before
 * the URL is built by concatenation. The listener receives connectionResult, not doInBackground's
 * return value, so a reachable server that answers with a non-200 status gives false without an
 * alert. Validation failures, connectivity failures and Exception markers are stored in throwable
 * and shown as an alert instead.
 */
package br.com.obdaza.natidroidv2.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.obdaza.natidroidv2.util.ConnectionDetector;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ConnectionTestTask extends AsyncTask<String, Void, Boolean>{
	private Context mCtx = null;
	private OnCompleteTaskListener onCompleteTaskListener = null;
	private ProgressDialog progress = null;
	private Throwable throwable = null;		
	/**
	 * True only when the server answered with status 200 and no Exception marker; this is what the
	 * listener receives.
	 */
	private boolean connectionResult;
	private String databaseAddress;
	private String databasePort;
	/**
	 * Joined by string concatenation in doInBackground, with the device value appended as-is after
	 * device=.
	 */
	private static final String URL = "/Service/RequestServices.svc/ConnectionTest?device=";
	private static final String SERVICE_URL = "http://{0}:{1}/Service/RequestServices.svc/ConnectionTest?device={3}";
	private JSONObject resultArray = null;
	/**
	 * Kept so doInBackground can check whether the keys were ever saved, not just read their
	 * values.
	 */
	private SharedPreferences prefs;
	private String device;
	
	/**
	 * Leaves device null, so doInBackground stops at the settings check or the device check and
	 * the alert is shown; there is no listener to call.
	 */
	public ConnectionTestTask(Context ctx) {
		this.mCtx = ctx;
	}

	public ConnectionTestTask(Context mCtx,Bundle settings, OnCompleteTaskListener onCompleteTaskListener ) {
		this.mCtx = mCtx;
		this.onCompleteTaskListener = onCompleteTaskListener;
		this.device = settings.getString("device");
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progress = new ProgressDialog(mCtx);
        this.progress.setMessage("Realizando teste de conexão...");
        this.progress.show();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
		this.databaseAddress = this.prefs.getString("database_address","");
		this.databasePort = this.prefs.getString("database_port", "");
	}

	@Override
	protected Boolean doInBackground(String... AdressIP) {
		try {
			new ConnectionDetector(mCtx).ConnectToInternet();
		} catch(Exception e) {
			this.throwable = e;
			return false;
		}
		try {
			// Throws only when neither key has ever been saved; if just one is missing, its empty
			// default is caught by the address or port check below.
			if(!(this.prefs.contains("database_address")) && (!this.prefs.contains("database_port"))){
				throw new IllegalStateException("Por favor verifique as configurações de conexão com o servidor"); 
			}
			// Checked in the order device, address, port, so only the first missing value is
			// reported.
			if(this.device == null || this.device == "" || this.device.equals("")){
				throw new IllegalArgumentException("Por favor informe o IP do dispositivo!"); 
			} else if(this.databaseAddress == null || this.databaseAddress == "" || this.databaseAddress.equals("")){
				throw new IllegalArgumentException("Por favor informe o IP do servidor!"); 
			} else if(this.databasePort == null || this.databasePort == "" || this.databasePort.equals("")){
				throw new IllegalArgumentException("Por favor informe a porta do servidor!"); 
			}
			String url = "http://"+this.databaseAddress +":"+this.databasePort + URL + this.device;
			@SuppressWarnings("deprecation")
			Header[] headers = new Header[]{
					new BasicHeader("Accept", "application/json"), 
					new BasicHeader("Content-type", "application/json")
				};
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeaders(headers);
			HttpResponse response = ((HttpClient) new DefaultHttpClient()).execute(httpGet);
			// Quotes are stripped before splitting, so "Exception:Dispositivo desconhecido" yields
			// the marker and the message used for the exception; a bare Exception makes r[1]
			// throw, and that exception is stored.
			String result = EntityUtils.toString(response.getEntity(), "UTF-8").replace("\"", "");
			String[] r = result.split(":");
			if(r[0].equals("Exception")){
            	throw new HttpResponseException(HttpStatus.SC_BAD_REQUEST, r[1]);
            }
			// A non-200 status without the marker is not treated as an error here; it only sets
			// connectionResult to false.
			if(response.getStatusLine().getStatusCode() != 200) {
				this.connectionResult = false;
			} else {
				this.connectionResult = true;
			}					
		} catch (Throwable e) {
			this.throwable = e;
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		this.progress.dismiss();
		if(this.throwable != null) {
			this.showError();
		} else {
			if(this.onCompleteTaskListener != null) {
				// Passes connectionResult rather than result, because result is true even when the
				// server answered with a non-200 status.
				this.onCompleteTaskListener.onCompleteTask(this.connectionResult);
			}
		}
			
	}
	
	public void showError(){
    	String exceptionName = this.throwable.getClass().getSimpleName();
    	// The resource is looked up by exception class name in the package named here; 0 falls
    	// back to the exception's message.
    	int resourceId = this.mCtx.getResources().getIdentifier(exceptionName, "string", "br.com.obdaza.natidroid");
    	Log.w("ConnectionTestTask", String.valueOf(this.throwable.getMessage()));
		new AlertDialog.Builder(this.mCtx)
			.setTitle("Falha ao tentar realizar teste de conexão...")
			.setMessage(resourceId != 0 ? this.mCtx.getResources().getString(resourceId) : this.throwable.getMessage())
			.setNeutralButton("Confirmar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setCancelable(false).show();
    }
	
}
