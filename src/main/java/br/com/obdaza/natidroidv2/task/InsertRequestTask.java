/*
 * Posts a new request for a product on a tab as a JSON body and reports the outcome. onPreExecute
 * shows a progress dialog and reads the server address and port from default shared preferences.
 * doInBackground checks connectivity and posts id, pass, idTab, idProduct, quantity and comment.
 * Either an Exception marker in the body or a non-200 status counts as failure. Errors are stored
 * in throwable, and onPostExecute then shows an alert instead of notifying the listener.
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONStringer;

public class InsertRequestTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * {0} and {1} are host and port; the path carries no query string, because all arguments
	 * travel in the body.
	 */
	private static final String SERVICE_URL = "http://{0}:{1}/Service/RequestServices.svc/insertRequest";
	private Context mCtx;
	private String databaseAddress;
	private String databasePort;
	private String idUser;
	private String passUser;
	private String idTab;
	private String idProduct;
	/**
	 * Set on any failure in doInBackground; when it is non-null the listener is skipped.
	 */
	private Throwable throwable;
	private ProgressDialog progress;
	private OnCompleteTaskListener onCompleteTaskListener;
	private String quantity;
	private String comment;

	/**
	 * All six arguments are read with getString, so quantity must be put in the Bundle as a
	 * String; an int stored under that key reads back as null.
	 */
	public InsertRequestTask(Context ctx,
			Bundle arguments) {
		mCtx = ctx;
		idUser = arguments.getString("idUser");
		passUser = arguments.getString("passUser");
		idTab = arguments.getString("idTab");
		idProduct = arguments.getString("idProduct");
		quantity = arguments.getString("quantity");
		comment = arguments.getString("comment");
	}

	public InsertRequestTask(Context ctx,
			Bundle arguments,
			OnCompleteTaskListener onCompleteTaskListener) {
		mCtx = ctx;
		idUser = arguments.getString("idUser");
		passUser = arguments.getString("passUser");
		idTab = arguments.getString("idTab");
		idProduct = arguments.getString("idProduct");
		quantity = arguments.getString("quantity");
		comment = arguments.getString("comment");
		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = new ProgressDialog(mCtx);
		progress.setMessage("Por favor aguarde");
		progress.show();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mCtx);
		// Missing settings default to empty strings here instead of failing, unlike
		// InitServiceByTableTask.
		databaseAddress = prefs.getString("database_address", "");
		databasePort = prefs.getString("database_port", "");
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// A connectivity failure returns before any request is built.
			new ConnectionDetector(mCtx).ConnectToInternet();
		} catch (Exception exception) {
			throwable = exception;
			return false;
		}
		Header acceptType = new BasicHeader("Accept",
				"application/json");
		HttpPost httppost = new HttpPost(MessageFormat.format(SERVICE_URL,
				databaseAddress, databasePort));
		httppost.setHeaders(new Header[] { acceptType,
				new BasicHeader("Content-type", "application/json") });
		HttpClient httpClient = new DefaultHttpClient();
		try {
			JSONStringer stringer = new JSONStringer().object().key("id")
					.value(idUser).key("pass").value(passUser).key("idTab")
					.value(idTab).key("idProduct").value(idProduct)
					.key("quantity").value(quantity).key("comment")
					.value(comment).endObject();
			StringEntity entity = new StringEntity(stringer.toString(), "utf-8");
			httppost.setEntity(entity);
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity serverResponse = response.getEntity();
			String jsonString = EntityUtils.toString(serverResponse,
					"UTF-8");
			// Removing quotes before splitting lets a JSON string body such as "Exception:msg"
			// match; the message is the text up to the next colon.
			String jsonData[] = jsonString.replace("\"", "").split(":");
			if (jsonData[0].equals("Exception")) {
				throw new HttpResponseException(400, jsonData[1]);
			}
			// An error status without the marker is a failure too, not a success.
			if (response.getStatusLine().getStatusCode() != 200)
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Erro ao realizar requisição");
			return true;
		} catch (Exception exception) {
			throwable = exception;
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		progress.dismiss();
		// The listener is reached only when doInBackground returned true with no stored exception,
		// so it always receives true.
		if (throwable != null) {
			showError();
			return;
		}
		if (onCompleteTaskListener != null)
			onCompleteTaskListener.onCompleteTask(result);
	}

	private void showError() {
		String errorClassName = throwable.getClass().getSimpleName();
		// Looks up a string resource named after the exception class, falling back to the
		// exception's message when the id is 0.
		int errorId = mCtx.getResources().getIdentifier(errorClassName,
				"string", "br.com.obdaza.natidroidv2");
		Log.w("NATIDroid - InsertRequestTask", String.valueOf(throwable.getMessage()));
		new AlertDialog.Builder(mCtx)
				.setTitle("Erro ao iniciar atendimento...")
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

}
