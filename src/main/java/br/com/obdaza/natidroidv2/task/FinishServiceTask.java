/*
 * Sends a JSON POST to the configured server asking it to close a table's tabs, and shows a
 * progress dialog while the request runs. The constructor takes the credentials, the Service and
 * the tab-validation flag from a Bundle. onPreExecute then reads the server address, port and
 * print flag from default preferences on the UI thread, before doInBackground builds the URL and
 * the body. Each failure is stored in throwable and returns false. onPostExecute then shows an
 * alert, or, when no error was stored, passes the result to the optional listener.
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

public class FinishServiceTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * MessageFormat fills {0} with the address and {1} with the port; both are strings, so no
	 * number grouping is applied.
	 */
	private static final String SERVICE_URL = "http://{0}:{1}/Service/RequestServices.svc/closeServices";

	private Service mService;
	private String idUser;
	private String passUser;
	/**
	 * These tab numbers are sent as the "tabs" JSON array, so an empty array sends []. A null
	 * array makes the for-each in doInBackground throw, which is caught and reported through
	 * showError.
	 */
	private Integer[] tabs;
	private boolean sendToPrint;
	private boolean validateTab;

	private String databaseAddress;
	private String databasePort;

	private Context mCtx;
	private ProgressDialog progress;
	private Throwable throwable;

	private OnCompleteTaskListener onCompleteTaskListener;

	public FinishServiceTask(Context context, Bundle bundle, Integer[] tabs) {
		this.mCtx = context;
		this.idUser = bundle.getString("idUser");
		this.passUser = bundle.getString("passUser");
		this.mService = (Service) bundle.getSerializable("service");
		this.validateTab = bundle.getBoolean("validateTab");
		this.tabs = tabs;
	}

	public FinishServiceTask(Context context, Bundle bundle, Integer[] tabs, OnCompleteTaskListener onCompleteTaskListener) {
		this.mCtx = context;
		this.idUser = bundle.getString("idUser");
		this.passUser = bundle.getString("passUser");
		this.mService = (Service) bundle.getSerializable("service");
		this.validateTab = bundle.getBoolean("validateTab");
		this.tabs = tabs;
		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progress = new ProgressDialog(mCtx);
		progress.setMessage("Enviando Pedidos");
		progress.show();

		SharedPreferences setts = PreferenceManager.getDefaultSharedPreferences(this.mCtx);
		this.databaseAddress = setts.getString("database_address", "");
		this.databasePort = setts.getString("database_port", "");
		// These preference values are read here on the UI thread and used later by doInBackground.
		// A missing key yields an empty string, or false for the print flag.
		this.sendToPrint = setts.getBoolean("send_to_print", false);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Connectivity is checked first. Any exception it throws is kept for showError and
			// ends the task with false before any request is built.
			new ConnectionDetector(this.mCtx).ConnectToInternet();
		} catch (Exception e) {
			this.throwable = e;
			return false;
		}

		Header[] headers = new Header[] { new BasicHeader("Accept", "application/json"), new BasicHeader("Content-type", "application/json") };

		HttpPost post = new HttpPost(MessageFormat.format(SERVICE_URL, this.databaseAddress, this.databasePort));
		post.setHeaders(headers);

		HttpClient client = new DefaultHttpClient();

		try {
			//set params
			JSONStringer jsonObj = new JSONStringer().object().key("id").value(this.idUser).key("pass").value(this.passUser).key("tabs").array();
			for (Integer tab : this.tabs)
				jsonObj.value(tab);
			// With tabs {3, 7}, the body carries "tabs":[3,7], followed by idTable, sendPrint and
			// validateTab in that order.
			jsonObj.endArray().key("idTable").value(this.mService.tableNumber).key("sendPrint").value(this.sendToPrint).key("validateTab").value(this.validateTab).endObject();
			post.setEntity(new StringEntity(jsonObj.toString(), "utf-8"));
			//execute http-client and receive json-result
			HttpResponse response = client.execute(post);
			String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
			//the server reports errors as "Exception:<message>"
			String[] splited = responseText.replace("\"", "").split(":");
			// The marker test runs before the status check. A body such as "Exception:Mesa
			// fechada", once quotes are stripped, becomes an HttpResponseException with status 400
			// and message "Mesa fechada", whatever the real status was. Any text after a second
			// colon is dropped by the split.
			if (splited[0].equals("Exception"))
				throw new HttpResponseException(400, splited[1]);
			// An error status without the marker is a failure too, not a success.
			if (response.getStatusLine().getStatusCode() != 200)
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), "Erro ao realizar requisição");

		} catch (Exception e) {
			this.throwable = e;
			return false;
		}

		// True is reached only when the body has no marker and the status is 200.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// The dialog is dismissed before either branch, so it never stays up behind the alert or
		// the listener's work.
		progress.dismiss();
		// Every false return also sets throwable, so the listener is only ever reached with true;
		// failures go to the alert instead.
		if (this.throwable != null)
			showError();
		else if (this.onCompleteTaskListener != null)
			onCompleteTaskListener.onCompleteTask(result);
	}

	/**
	 * Looks up a string resource named after the exception's simple class name, for example
	 * "HttpResponseException", in the given package. getIdentifier returns 0 when no such resource
	 * exists, and the exception's own message is shown instead.
	 */
	private void showError() {
		//trata e exibe o erro
		String exceptionName = throwable.getClass().getSimpleName();
		int stringId = this.mCtx.getResources().getIdentifier(exceptionName, "string", "br.com.obdaza.droidnati");

		// String.valueOf turns a null message into the text "null" for the log.
		Log.w("FinishServiceTask", String.valueOf(this.throwable.getMessage()));

		//exibe o erro
		new AlertDialog.Builder(this.mCtx).setTitle("Erro ao iniciar atendimento...").setMessage(stringId != 0 ? this.mCtx.getResources().getString(stringId) : this.throwable.getMessage())
				.setNeutralButton("Confirmar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The alert is not cancelable, so this button is the only way to close it.
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}
}
