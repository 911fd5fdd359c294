/*
 * Authenticates a user against the getAuthentication endpoint and passes the response text, quotes
 * removed, to an optional listener as a String. execute takes the user, password and device in
 * that order. onPreExecute shows a progress dialog, and doInBackground checks connectivity,
 * validates settings and arguments, then performs the GET. Any Throwable is kept and shown in an
 * alert by onPostExecute instead of calling the listener.
 */
package br.com.obdaza.natidroidv2.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.obdaza.natidroidv2.util.ConnectionDetector;

import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LoginTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * {2} and {3} get the URI-encoded user and password; {4} gets the device argument inserted as
	 * given.
	 */
	private static final String SERVICE_URL = "http://{0}:{1}/Service/Authentication.svc/getAuthentication?id={2}&pass={3}&device={4}";

	private String user = null;
	private OnCompleteTaskListener onCompleteTaskListener = null;
	private ProgressDialog progress = null;
	private Throwable throwable = null;
	private Context mCtx = null;

	public LoginTask(Context context) {
		this.mCtx = context;
	}

	public LoginTask(Context context,
			final OnCompleteTaskListener onCompleteTaskListener) {
		this.mCtx = context;
		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progress = new ProgressDialog(mCtx);
		progress.setMessage("Autenticando...");
		progress.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			ConnectionDetector connectionDetector = new ConnectionDetector(mCtx);
			connectionDetector.ConnectToInternet();
		} catch (Exception e) {
			this.throwable = e;
			return false;
		}

		try {
			// Settings are read here rather than in onPreExecute, so a missing address or port
			// becomes an IllegalStateException whose message appears in the alert.
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(mCtx);

			if (!preferences.contains("database_address")
					|| !preferences.contains("database_port"))
				throw new IllegalStateException(
						"Por favor verifique as configurações de conexão com o servidor");

			// Only null is rejected, so empty strings pass. Fewer than three arguments make an
			// index lookup throw inside this try, which is recorded like any other error.
			if (params[0] == null || params[1] == null)
				throw new IllegalArgumentException(
						"Por favor informe usuário e senha");

			HttpGet request = new HttpGet(MessageFormat.format(SERVICE_URL,
					preferences.getString("database_address", ""),
					preferences.getString("database_port", ""), Uri.encode(params[0]),
					Uri.encode(params[1]), params[2]));

			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");

			HttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(request);

			String data = EntityUtils.toString(response.getEntity(), "UTF-8");

			// The service reports failures as "Exception:<message>"
			String[] extractedResponse = data.replace("\"", "").split(":");

			if (extractedResponse[0].equals("Exception"))
				throw new HttpResponseException(HttpStatus.SC_BAD_REQUEST,
						extractedResponse[1]);

			// The whole body with quotes stripped becomes the result; "\"17\"" gives 17. Any body
			// not starting with Exception counts as success.
			this.user = data.replace("\"", "");

		} catch (Throwable e) {
			this.throwable = e;

			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		progress.dismiss();

		if (this.throwable != null) {
			showError();

			return;
		}

		if (onCompleteTaskListener != null)
			this.onCompleteTaskListener.onCompleteTask(this.user);
	}

	/**
	 * Requires throwable to be set. A resource whose name matches the exception class, such as
	 * IllegalStateException, overrides the exception's own message.
	 */
	public void showError() {
		String resName = this.throwable.getClass().getSimpleName();

		int resId = mCtx.getResources().getIdentifier(resName, "string",
				"br.com.obdaza.droidnati");

		Log.w("NATIDroid - LoginTask", String.valueOf(this.throwable.getMessage()));

		new AlertDialog.Builder(this.mCtx)
				.setTitle("Erro em Login...")
				.setMessage(
						resId != 0 ? this.mCtx.getResources().getString(
								resId) : this.throwable.getMessage())
				.setNeutralButton("Confirmar",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
							}
						}).setCancelable(false).show();
	}

}
