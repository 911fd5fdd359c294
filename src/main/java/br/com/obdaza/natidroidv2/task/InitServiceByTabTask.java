/*
 * Starts service on a table for a given tab by calling the server's init endpoint with an HTTP
 * GET, and returns the table id from the JSON reply. The constructor takes the credentials, the
 * tab and the Service from a Bundle. doInBackground checks connectivity, reads the server address,
 * port and tab-validation flag from default preferences, rejects null inputs, then formats the URL
 * and hands it to executeJSONHttpGet. The progress dialog shown in onPreExecute gets its text
 * through publishProgress. On any failure the result is -1 and the exception is kept for
 * showError.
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

import java.text.MessageFormat;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class InitServiceByTabTask extends AsyncTask<Void, String, Integer> {

	private static final String INIT_SERVICE_URL = "http://{0}:{1}/Service/RequestServices.svc/initService?id={2}&pass={3}&device={4}&validateTab={5}&tab={6}&table={7}";

	private String idUser;
	private String passUser;
	/**
	 * The tab id comes from the Bundle string "tab" and is sent as {6} without encoding.
	 */
	private String idTab;
	/**
	 * Filled from the "validate_tab" preference in doInBackground, not from the Bundle; it is
	 * false when the preference is unset.
	 */
	private boolean validateTab;
	private Service mService;

	private String databaseAddress;
	private String databasePort;

	private Throwable throwable = null;
	private Context mCtx;
	private SharedPreferences prefs;

	private ProgressDialog progress = null;
	private OnCompleteTaskListener onCompleteTaskListener = null;

	public InitServiceByTabTask(Context context, Bundle bundle) {
		this.mCtx = context;
		this.idUser = bundle.getString("idUser");
		this.passUser = bundle.getString("passUser");
		this.idTab = bundle.getString("tab");
		this.mService = (Service) bundle.getSerializable("service");
	}

	public InitServiceByTabTask(Context context, Bundle bundle, OnCompleteTaskListener onCompleteTaskListener) {
		this.mCtx = context;
		this.idUser = bundle.getString("idUser");
		this.passUser = bundle.getString("passUser");
		this.idTab = bundle.getString("tab");
		this.mService = (Service) bundle.getSerializable("service");
		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progress = new ProgressDialog(this.mCtx);
		progress.show();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			new ConnectionDetector(this.mCtx).ConnectToInternet();
		} catch (Exception e) {
			this.throwable = e;
			// -1 is this task's failure value; a successful reply yields the server's idMesa.
			return -1;
		}

		try {
			this.prefs = PreferenceManager.getDefaultSharedPreferences(this.mCtx);

			//verifica se o endereço do servidor mestre existe
			if (!this.prefs.contains("database_address") || !this.prefs.contains("database_port"))
				throw new IllegalStateException("Por favor verifique as configurações de conexão com o servidor!");

			this.databaseAddress = this.prefs.getString("database_address", "");
			this.databasePort = this.prefs.getString("database_port", "");
			this.validateTab = this.prefs.getBoolean("validate_tab", false);

			// Checked after the preferences, so a missing server configuration is reported first.
			// The Service must be non-null because its device and table number feed the URL.
			if (this.idUser == null || this.passUser == null || this.idTab == null || this.mService == null)
				throw new IllegalArgumentException("Parametros de inicialização não podem ser nulos!");

			//prepara o servico de inicio
			this.publishProgress("Iniciando Atendimento...");
			// String.valueOf hands MessageFormat a string, so the table number is inserted as is
			// rather than with locale grouping such as "1,234". The boolean {5} comes out as
			// "true" or "false".
			HttpGet get = new HttpGet(MessageFormat.format(INIT_SERVICE_URL, this.databaseAddress, this.databasePort, Uri.encode(this.idUser), Uri.encode(this.passUser), this.mService.device, this.validateTab, this.idTab, String.valueOf(this.mService.tableNumber)));

			JSONObject jsonObj = new JSONObject(executeJSONHttpGet(get));

			// getInt throws a JSONException when idMesa is missing or not numeric. It is caught
			// below, and the task returns -1.
			return jsonObj.getInt("idMesa");
		} catch (Exception e) {
			this.throwable = e;
		}
		return -1;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		this.progress.setMessage(values[0]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		progress.dismiss();

		// The listener below runs whether or not this alert is shown, so on failure it receives -1
		// and must check the value.
		if (this.throwable != null)
			showError();

		if (this.onCompleteTaskListener != null)
			onCompleteTaskListener.onCompleteTask(result);
	}

	/**
	 * Sets JSON headers on the given request, executes it and returns the body as UTF-8 text. A
	 * body starting with the "Exception" marker is thrown as an HttpResponseException with status
	 * 400, carrying the text after the first colon. Every other exception propagates to
	 * doInBackground.
	 */
	private String executeJSONHttpGet(HttpGet get) throws Exception {
		HttpClient client = new DefaultHttpClient();

		//add headers
		Header[] headers = new Header[] { new BasicHeader("Accept", "application/json"), new BasicHeader("Content-type", "application/json") };

		get.setHeaders(headers);

		try {
			//execute http-client and receive json-result
			HttpResponse response = client.execute(get);
			String jsonResult = EntityUtils.toString(response.getEntity(), "UTF-8");

			//the server reports errors as "Exception:<message>"
			String[] splited = jsonResult.replace("\"", "").split(":");
			if (splited[0].equals("Exception"))
				throw new HttpResponseException(400, splited[1]);

			return jsonResult;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Maps the exception's simple class name to a string resource in the given package when
	 * getIdentifier finds one, and otherwise shows the raw message. The alert is not cancelable,
	 * so only its button closes it.
	 */
	private void showError() {
		//trata e exibe o erro
		String exceptionName = throwable.getClass().getSimpleName();
		int stringId = this.mCtx.getResources().getIdentifier(exceptionName, "string", "br.com.obdaza.droidnati");

		Log.w("InitServiceByTabTask", String.valueOf(this.throwable.getMessage()));

		//exibe o erro
		new AlertDialog.Builder(this.mCtx).setTitle("Erro ao iniciar atendimento").setMessage(stringId != 0 ? this.mCtx.getResources().getString(stringId) : this.throwable.getMessage())
				.setNeutralButton("Confirmar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}
}
