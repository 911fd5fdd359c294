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

import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONStringer;

/**
 * Posts a product search to the LoadProducts service and passes the returned JSON array to the
 * listener on success. Any failure ends in an error dialog instead.
 */
public class SearchProductsFractionatedsTask extends AsyncTask<Void, Void, Boolean> {
	 
	/**
	 * Stays null on success. onPostExecute chooses between the error dialog and the callback from
	 * this field, not from the Boolean result.
	 */
	private Throwable throwable = null;
	private ProgressDialog progress = null;
	
	// Details of database
	private String databaseAddress;
	private String databasePort;

	// Data returned by the service
	private JSONArray result;
	
	// Service Credentials
	private String idUser, passUser;

	// Service arguments
	private Integer tab, nrBoundedRequest;
	private String expression;

    private OnCompleteTaskListener onCompleteTaskListener = null;
	private Context mCtx;
 
    /**
     * Complete constructor
     * @see #SearchProductsFractionatedsTask(Context, Bundle)
     * @param onCompleteTaskListener Complete Task Listener
     */
	public SearchProductsFractionatedsTask(Context ctx, Bundle b, OnCompleteTaskListener onCompleteTaskListener) {
		this(ctx, b);
		this.onCompleteTaskListener = onCompleteTaskListener;

	}
    
	/**
	 * Reads credentials and service arguments from the bundle
	 * @param ctx 				Context
	 * @param b Extras          getBundle
	 */
	public SearchProductsFractionatedsTask(Context ctx, Bundle b) {
		mCtx = ctx;
		idUser = b.getString("idUser");
		passUser = b.getString("passUser");

		expression = b.getString("expression");
		// Bundle.getInt returns 0 for a missing key, so an absent tab or nrBoundedRequest is sent
		// as 0.
		tab = b.getInt("tab");
		nrBoundedRequest = b.getInt("nrBoundedRequest");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = new ProgressDialog(mCtx);
		progress.setMessage("Carregando lista de produtos");
		progress.show();

		// Connection details
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mCtx);
		databaseAddress = settings.getString("database_address", "");
		databasePort    = settings.getString("database_port", "");
	}

    @Override
	protected Boolean doInBackground(Void... params) {
		ConnectionDetector cd = null;
		// Trying connection to internet before starts the request to web service
        try
        {
            cd = new ConnectionDetector(mCtx);
            // An exception here stops the task before the request is sent. Its class name selects
            // the message in showError.
            cd.ConnectToInternet();        	
        }
        catch(Exception ex)
        { 
            throwable = ex;        	
        	return false;
        }
    
        
        // Create URL with service address
		HttpPost httpPost = new HttpPost(MessageFormat.format(SERVICE_URL, databaseAddress, databasePort));

		// Sets header with necessary properties
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type", "application/json");

		// Create a new Client
		HttpClient httpClient = new DefaultHttpClient();

		try {
			//Create JSON object to send
			JSONStringer json = new JSONStringer()
					.object()
					.key("id").value(idUser)
					.key("pass").value(passUser)
					.key("expression").value(expression)
					.key("tab").value(tab)
					.key("nrBoundedRequest").value(nrBoundedRequest)
					.endObject();
			//Set the entity
			httpPost.setEntity(new StringEntity(json.toString(), "utf-8"));

			//Execute HTTP method and write response
			HttpResponse response = httpClient.execute(httpPost);
			// Catch exception from Web Service
	    	String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
	    	// Errors come back as a body like "Exception":"Invalid user". Stripping the quotes and
	    	// splitting on ':' gives ["Exception", "Invalid user"], and only the text up to the
	    	// next colon becomes the message.
	    	String[] responseTokens = responseString.replace("\"", "").split(":");
	    	if (responseTokens[0].equals("Exception"))
	    		throw new HttpResponseException(HttpStatus.SC_BAD_REQUEST, responseTokens[1]);
			
			// Create JSON array with the response
	    	result = new JSONArray(responseString);
			return true;
			
		}
		catch (Exception e) {
			// execute the web fault in case of no successfully catch
			throwable = e;
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {

		super.onPostExecute(result);
		// Dismissed on both paths, before the error dialog or the callback runs.
		progress.dismiss();
		if (throwable != null) {
			showError();
			return;
		}
		
		// if onCompleteTaskListener not null call Task to return the data
		if (onCompleteTaskListener != null)
			onCompleteTaskListener.onCompleteTask(this.result);
	}

    /**
     * Show an error message on the screen
     */
	public void showError() { 
    	
		// Gets exception name
    	String exceptionName = throwable.getClass().getSimpleName();
    	
    	// Maybe, the exception name contains a corresponding string in resources? Trying to find it...
    	int resId = mCtx.getResources().getIdentifier(exceptionName, "string", "br.com.obdaza.droidnati");
	    	
    	// Log exception
    	Log.w("SearchProductsFraction", String.valueOf(throwable.getMessage()));
    	    	
    	// Present the alert dialog to user
    	new
   		AlertDialog.Builder(mCtx)
    		.setTitle("Erro...")
    		.setMessage((resId != 0) ? mCtx.getResources().getString(resId) : throwable.getMessage())
    		.setNeutralButton("Confirmar", new DialogInterface.OnClickListener() {
    			// The dialog is not cancelable, so this button is the only way to close it.
    			public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setCancelable(false).show();
	}
	
    private static final String SERVICE_URL = "http://{0}:{1}/Service/LoadProducts.svc/searchProductsFractionateds";

}
