/*
 * Fetches the full category list from the configured server as a JSON array and hands it to an
 * optional listener. The constructor takes the credentials from a Bundle. onPreExecute reads the
 * server address and port from the default preferences and shows a progress dialog on the UI
 * thread. doInBackground runs the GET on a worker thread, and onPostExecute closes the dialog and
 * delivers the array, which stays null after any failure inside the request block.
 */
package br.com.obdaza.natidroidv2.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class LoadAllCategoriesTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * MessageFormat fills the placeholders in order: address, port, encoded user id, encoded
	 * password.
	 */
	private static final String SERVICE_URL = "http://{0}:{1}/Service/LoadCategories.svc/loadAllCategories?id={2}&pass={3}";

	private ProgressDialog progress;
	private JSONArray result = null;
	private String idUser;
	private String passUser;
	private String databaseAddress;
	private String databasePort;
	private Context mCtx;
	private OnCompleteTaskListener onCompleteTaskListener;

	/**
	 * extras must be non-null, and a missing key leaves the matching credential null. Without a
	 * listener the task only shows and dismisses the dialog.
	 */
	public LoadAllCategoriesTask(Context mCtx, Bundle extras) {
		this.mCtx = mCtx;

		this.idUser = extras.getString("idUser");
		this.passUser = extras.getString("passUser");
	}

	public LoadAllCategoriesTask(Context mCtx, Bundle extras,
			OnCompleteTaskListener onCompleteTaskListener) {
		this.mCtx = mCtx;

		this.idUser = extras.getString("idUser");
		this.passUser = extras.getString("passUser");

		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mCtx);
		this.databaseAddress = preferences.getString("database_address", "");
		this.databasePort = preferences.getString("database_port", "");

		progress = new ProgressDialog(mCtx);
		progress.setMessage("Carregando Categorias");
		progress.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Uri.encode escapes the credentials for the query string; for example, a password "a b&c"
		// is sent as "a%20b%26c".
		HttpGet get = new HttpGet(MessageFormat.format(SERVICE_URL,
				this.databaseAddress, this.databasePort, Uri.encode(this.idUser),
				Uri.encode(this.passUser)));

		get.setHeader("Accept", "application/json");
		get.setHeader("Content-type", "application/json");

		HttpClient client = new DefaultHttpClient();

		try {
			HttpResponse response = client.execute(get);
			String data = EntityUtils.toString(response.getEntity(), "UTF-8");

			// The service reports failures as "Exception:<message>"
			String[] extractedResponse = data.replace("\"", "").split(":");

			// For a body "\"Exception:Acesso negado\"", stripping quotes and splitting gives
			// ["Exception", "Acesso negado"], and the second piece becomes the exception message.
			if (extractedResponse[0].equals("Exception"))
				throw new HttpResponseException(HttpStatus.SC_BAD_REQUEST,
						extractedResponse[1]);

			this.result = new JSONArray(data);

		} catch (Exception e) {
		}
		// The empty catch swallows request and parse errors, so true comes back even then; success
		// shows only as result being non-null.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		progress.dismiss();

		if (onCompleteTaskListener != null)
			onCompleteTaskListener.onCompleteTask(this.result);
	}

}
