/*
 * Base for tasks that POST a JSON object to a service endpoint and hand the outcome to an optional
 * listener. Subclasses supply the path, the body and the progress text, and execute turns the
 * response body into the result. AsyncTask fixes the order: onPreExecute reads server settings and
 * may show a dialog, and doInBackground builds the request, posts it and checks the response.
 * onPostExecute then either shows an error or passes the result on.
 */
package br.com.obdaza.natidroidv2.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.obdaza.natidroidv2.util.ConnectionDetector;

import java.text.MessageFormat;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONStringer;

public abstract class JSONPostRequestsTask extends
		AsyncTask<Void, Object, Object> {
	private static final String SERVICE_URL = "http://{0}:{1}/Service/";
	private ProgressDialog progress;
	protected Context mCtx;
	private String databaseAddress;
	private String databasePort;
	private OnCompleteTaskListener onCompleteTaskListener;
	/**
	 * Non-null after any failure. doInBackground then returns false, but onPostExecute decides by
	 * this field, not by the result.
	 */
	private Throwable throwable;

	public JSONPostRequestsTask(Context ctx, OnCompleteTaskListener onCompleteTaskListener) {
		mCtx = ctx;
		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	public JSONPostRequestsTask(Context ctx) {
		mCtx = ctx;
	}

	@Override
	protected Object doInBackground(Void... args) {
		try {
			new ConnectionDetector(mCtx).ConnectToInternet();
		} catch (Exception exception) {
			throwable = exception;
			return false;
		}		
		Header acceptType = new BasicHeader("Accept",
				"application/json");
		HttpPost httppost = new HttpPost(MessageFormat.format(SERVICE_URL,
				databaseAddress, databasePort)
				+ getServiceUrl());
		httppost.setHeaders(new Header[] { acceptType,
				new BasicHeader("Content-type", "application/json") });
		HttpClient httpClient = new DefaultHttpClient();
		try {
			StringEntity entity = new StringEntity(getServiceArgs().toString(), "utf-8");
			httppost.setEntity(entity);
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Custom user agent");			
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity serverResponse = response.getEntity();
			String jsonString = EntityUtils.toString(serverResponse,
					"UTF-8");
			// This generic server error text is checked before the Exception marker and is
			// reported with a fixed message.
			if (jsonString
					.contains("The server encountered an error processing the request. See server logs for more details")) {
				throw new HttpResponseException(400, "Erro ao realizar requisição");
			}
			String jsonData[] = jsonString.replace("\"", "").split(":");
			if (jsonData[0].equals("Exception")) {
				throw new HttpResponseException(400, jsonData[1]);				
			}			
			// An error status without the marker is a failure too, not a success.
			if (response.getStatusLine().getStatusCode() != 200)
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Erro ao realizar requisição");
			// Reached only when both body checks pass and the status is 200; whatever execute
			// returns goes to the listener.
			return execute(jsonString);
		} catch (Exception exception) {
			throwable = exception;
			return false;
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		String onPreExecuteMessage = progressMessage();
		// A null or empty message skips the dialog, so progress stays null and onPostExecute
		// guards the dismiss.
		if(onPreExecuteMessage!= null && !onPreExecuteMessage.equals("")) {
		progress = new ProgressDialog(mCtx);
		progress.setMessage(progressMessage());
		progress.show();
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mCtx);
		// Read on the UI thread before doInBackground uses them; missing keys give an empty host
		// and port.
		databaseAddress = prefs.getString("database_address", "");
		databasePort = prefs.getString("database_port", "");
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (progress != null)
			progress.dismiss();
		if (throwable != null) {
			showError();
			return;
		}
		if (onCompleteTaskListener != null)
			onCompleteTaskListener.onCompleteTask(result);
	}

	private void showError() {
		String errorClassName = throwable.getClass().getSimpleName();
		int errorId = mCtx.getResources().getIdentifier(errorClassName,
				"string", "br.com.obdaza.droidnati");
		Log.w("DroidNati - " + getClass().getSimpleName(),
				throwable.getMessage());
		new AlertDialog.Builder(mCtx)
				.setTitle("Erro...")
				.setMessage(
						errorId != 0 ? mCtx.getResources().getString(errorId)
								: throwable.getMessage())
				.setNeutralButton("Confirmar",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setCancelable(false).show();
	}

	/**
	 * Maps the response body to the listener's result; an exception thrown here is caught in
	 * doInBackground and shown as an error.
	 */
	public abstract Object execute(String json);

	/**
	 * The request body; its toString is posted as UTF-8.
	 */
	public abstract JSONStringer getServiceArgs();

	public abstract String getServiceUrl();

	/**
	 * Text for the progress dialog; null or empty means no dialog is shown.
	 */
	public abstract String progressMessage();
}
