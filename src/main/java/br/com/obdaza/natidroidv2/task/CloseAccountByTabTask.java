/*
 * Asks the server to close and print the account for one tab. The progress dialog and the server
 * settings are set up on the UI thread before a JSON POST is made in the background. Unlike the
 * nested form used elsewhere, the connectivity check has its own try, and the request and response
 * handling share a second one. Both store the exception and return false, and onPostExecute shows
 * the alert when an exception was stored and calls the listener otherwise.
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

import java.text.MessageFormat;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONStringer;

public class CloseAccountByTabTask extends AsyncTask<Void, Void, Boolean> {

	private static final String SERVICE_URL = "http://{0}:{1}/Service/RequestServices.svc/printContaByTab";
	private OnCompleteTaskListener onCompleteTaskListener;
	private ProgressDialog progress;
	private String databaseAddress;
	private String databasePort;
	private Throwable throwable;
	private Context mCtx;

	private String idUser;
	private String passUser;
	private String device;
	private String idTab;

	/**
	 * Reads no device and takes no listener, so device stays null in the JSON and a success gives
	 * no callback.
	 */
	public CloseAccountByTabTask(Context ctx, Bundle settings) {
		this.mCtx = ctx;
		this.idUser = settings.getString("idUser");
		this.passUser = settings.getString("passUser");
		this.idTab = settings.getString("idTab");
	}

	/**
	 * The tab id comes from the bundle key idTab and is sent under the JSON key tab.
	 */
	public CloseAccountByTabTask(Context ctx, Bundle settings, OnCompleteTaskListener onCompleteTaskListener) {
		this.mCtx = ctx;
		this.idUser = settings.getString("idUser");
		this.passUser = settings.getString("passUser");
		this.device = settings.getString("device");
		this.idTab = settings.getString("idTab");
		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progress = new ProgressDialog(this.mCtx);
		this.progress.setMessage("Por favor, aguarde");
		this.progress.show();
		// Read before doInBackground so the background thread only formats the copied strings into
		// the URL; missing keys become empty strings.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mCtx);
		this.databaseAddress = prefs.getString("database_address", "");
		this.databasePort = prefs.getString("database_port", "");
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		try {
			// A failure here returns before any request is built, leaving the exception for
			// onPostExecute to report.
			new ConnectionDetector(mCtx).ConnectToInternet();
		} catch (Exception e) {
			this.throwable = e;
			return false;
		}
		@SuppressWarnings("deprecation")
		Header[] headers = new Header[] {
				new BasicHeader("Accept", "application/json"),
				new BasicHeader("Content-type", "application/json") };
		HttpPost httpPost = new HttpPost(MessageFormat.format(SERVICE_URL, this.databaseAddress, this.databasePort));
		httpPost.setHeaders(headers);

		HttpClient httpclient = new DefaultHttpClient();
		try {
			// The user goes out under id and the password under pass, alongside device and tab.
			JSONStringer json = new JSONStringer()
			.object().key("id").value(this.idUser)
			.key("pass").value(this.passUser)
			.key("device").value(this.device)
			.key("tab").value(this.idTab)
			.endObject();
			StringEntity se = new StringEntity(json.toString(), "utf-8");
			httpPost.setEntity(se);
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			// Quotes are removed first, so "Exception:Conta inexistente" splits into the marker
			// and the message that becomes the exception text. A body of just Exception makes r[1]
			// throw, and that exception is stored as the failure.
			String result = EntityUtils.toString(entity, "UTF-8").replace("\"", "");
			String[] r = result.split(":");
			if (r[0].equals("Exception")) {
				throw new HttpResponseException(HttpStatus.SC_BAD_REQUEST, r[1]);
			}
			// An error status without the marker is a failure too, not a success.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Erro ao realizar requisição");
			return true;
		} catch (Exception e) {
			this.throwable = e;
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		this.progress.dismiss();
		// throwable is set on every false path of doInBackground, so the listener branch only ever
		// receives true.
		if (this.throwable != null) {
			this.showError();
		} else {
			if (this.onCompleteTaskListener != null) {
				this.onCompleteTaskListener.onCompleteTask(result);
			}
		}
	}

	private void showError() {
		String exceptionName = this.throwable.getClass().getSimpleName();
		// The exception's simple class name is tried as a string resource; 0 means no such
		// resource, and the exception message is used.
		int resourceId = this.mCtx.getResources().getIdentifier(exceptionName,"string", "br.com.obdaza.natidroidv2");
		Log.w("CloseAccountByTab",String.valueOf(this.throwable.getMessage()));
		new AlertDialog.Builder(this.mCtx)
		.setTitle("Erro ao encerrar conta por comanda...")	
		.setMessage(resourceId != 0 ? this.mCtx.getResources().getString(resourceId): this.throwable.getMessage())
		.setNeutralButton("Confirmar",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		}).setCancelable(false).show();
	}
}
