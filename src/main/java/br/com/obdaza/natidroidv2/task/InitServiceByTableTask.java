/*
 * Starts attendance at a table in the background and fills the passed Service with the server's
 * data for that table. A progress dialog opens first. The background step checks connectivity,
 * reads the server address and port from default shared preferences, and sends two JSON GET
 * requests in order: start the service, then recover the table's tabs. Each stage is reported
 * through publishProgress. Any exception is kept in throwable and makes the result false;
 * onPostExecute then shows an error dialog and still notifies the listener.
 */
package br.com.obdaza.natidroidv2.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.util.ConnectionDetector;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InitServiceByTableTask extends AsyncTask<String, String, Boolean> {
	/**
	 * MessageFormat fills {0} to {5} in doInBackground with host, port, URI-encoded user id,
	 * URI-encoded password, device and table id; RECOVER_REQUESTS_URL uses the same order.
	 */
	private static final String INIT_SERVICE_URL = "http://{0}:{1}/Service/RequestServices.svc/initServiceByTable?id={2}&pass={3}&device={4}&table={5}";
	private static final String RECOVER_REQUESTS_URL = "http://{0}:{1}/Service/RequestServices.svc/recoverRequestsByTable?id={2}&pass={3}&device={4}&table={5}";
	/**
	 * Taken from the Bundle under "service". doInBackground writes the client count, the table
	 * number and each tab into it.
	 */
	private Service mService;
	private Context mCtx;
	private String databaseAddress;
	private String databasePort;
	private SharedPreferences prefs;
	private String idUser;
	private String passUser;
	/**
	 * Set by doInBackground on any failure; a non-null value is what makes onPostExecute show the
	 * error dialog.
	 */
	private Throwable throwable = null;
	private ProgressDialog progress = null;
	private OnCompleteTaskListener onCompleteTaskListener = null;
	private String idTable;

	public InitServiceByTableTask(Context ctx, Bundle arguments) {
		mCtx = ctx;
		idUser = arguments.getString("idUser");
		passUser = arguments.getString("passUser");
		mService = (Service) arguments.getSerializable("service");
	}

	public InitServiceByTableTask(Context ctx, Bundle arguments,
			OnCompleteTaskListener onCompleteTaskListener) {
		mCtx = ctx;
		idUser = arguments.getString("idUser");
		passUser = arguments.getString("passUser");
		mService = (Service) arguments.getSerializable("service");
		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = new ProgressDialog(mCtx);
		progress.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			new ConnectionDetector(mCtx).ConnectToInternet();
		} catch (Exception exception) {
			throwable = exception;
			return false;
		}
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
			// Both keys must exist, otherwise an IllegalStateException stops the task before any
			// request is sent.
			if (prefs.contains("database_address")
					&& prefs.contains("database_port")) {
				databaseAddress = prefs.getString("database_address", "");
				databasePort = prefs.getString("database_port", "");
			} else
				throw new IllegalStateException(
						"Por favor verifique as configurações de conexão com o servidor!");
			// params[0] is the table id; a missing id, user, password or service is rejected just
			// below as IllegalArgumentException.
			idTable = params[0];
			if (idUser == null || passUser == null || idTable == null
					|| mService == null)
				throw new IllegalArgumentException(
						"Parametros de inicialização não podem ser nulos!");
			publishProgress("Iniciando Atendimento");
			HttpGet initServiceReq = new HttpGet(MessageFormat.format(
					INIT_SERVICE_URL, databaseAddress, databasePort, Uri.encode(idUser),
					Uri.encode(passUser), mService.device, idTable));
			JSONObject json = new JSONObject(executeJSONHttpGet(initServiceReq));
			mService.clientQuantity = json.getInt("nrPessoas");
			// A non-numeric table id throws NumberFormatException here, after clientQuantity has
			// already been written into mService.
			mService.tableNumber = Integer.parseInt(idTable);
			publishProgress("Buscando lista de pedidos");
			HttpGet recoverRequestsReq = new HttpGet(MessageFormat.format(
					RECOVER_REQUESTS_URL, databaseAddress, databasePort,
					Uri.encode(idUser), Uri.encode(passUser), mService.device, idTable));
			JSONObject requestsJson = new JSONObject(
					executeJSONHttpGet(recoverRequestsReq));
			// isNull is true both for a missing key and for JSON null, so a table without tabs
			// still succeeds with nothing inserted.
			if (requestsJson.isNull("comandas"))
				return true;
			JSONArray items = requestsJson.getJSONArray("comandas");
			int length = items.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = (JSONObject) items.get(i);
				mService.insertTab(item.getInt("idComanda"), item);
			}
			return true;
		} catch (Exception exception) {
			throwable = exception;
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		progress.setMessage(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		progress.dismiss();
		// Unlike the other tasks here, the listener is still called after an error, and it
		// receives false.
		if (throwable != null)
			showError();
		if (onCompleteTaskListener != null)
			onCompleteTaskListener.onCompleteTask(result);
	}

	/**
	 * Sends the GET with JSON Accept and Content-type headers and returns the raw body. The status
	 * code is not consulted. Only a body that starts with the Exception marker fails:
	 * "Exception:msg" becomes ["Exception", "msg"] after quotes are stripped and the text is split
	 * on ':', which throws HttpResponseException(400, "msg").
	 */
	private String executeJSONHttpGet(HttpGet httpget) throws IOException {
		HttpClient httpClient = new DefaultHttpClient();
		Header acceptType = new BasicHeader("Accept",
				"application/json");
		httpget.setHeaders(new Header[] { acceptType,
				new BasicHeader("Content-type", "application/json") });
		try {
			HttpResponse response = httpClient.execute(httpget);
			HttpEntity entity = response.getEntity();
			String jsonString = EntityUtils.toString(entity, "UTF-8");
			String jsonData[] = jsonString.replace("\"", "").split(":");
			if (jsonData[0].equals("Exception")) {
				throw new HttpResponseException(400, jsonData[1]);
			}
			return jsonString;
		} catch (IOException e) {
			throw e;
		}
	}

	private void showError() {
		// The exception's simple class name, e.g. IllegalArgumentException, is looked up as a
		// string resource; when none exists (id 0) the exception's own message is shown.
		String errorClassName = throwable.getClass().getSimpleName();
		int errorId = mCtx.getResources().getIdentifier(errorClassName,
				"string", "br.com.obdaza.droidnati");
		Log.w("InitServiceByTableTask", String.valueOf(throwable.getMessage()));
		new AlertDialog.Builder(mCtx)
				.setTitle("Erro ao iniciar atendimento")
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
