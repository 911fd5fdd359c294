/*
 * Fetches configuration data for a user and device from the server as a JSON object over HTTP GET,
 * with a progress dialog shown from onPreExecute. execute takes the user, the password and the
 * device as params[0] to params[2]. doInBackground checks connectivity, requires the server
 * address and port to be stored in default preferences and the user and password to be non-null,
 * then parses the reply. Errors are kept in throwable, and onPostExecute either shows them in an
 * alert or passes the parsed object to the optional listener.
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

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GetConfigurationsTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * {2} and {3} are URI-encoded before formatting; {4}, the device, is inserted as given.
	 */
	private static final String SERVICE_URL = "http://{0}:{1}/Service/RequestServices.svc/getConfigurations?id={2}&pass={3}&device={4}";

	private ProgressDialog progress = null;
	private Throwable throwable = null;
	private Context mCtx = null;
	
	private OnCompleteTaskListener onCompleteTaskListener = null;
	/**
	 * Set only after a successful parse; it stays null when any step fails.
	 */
	private JSONObject resultArray = null;

	public GetConfigurationsTask(Context context) {
		this.mCtx = context;
	}

	public GetConfigurationsTask(Context context, OnCompleteTaskListener onCompleteTaskListener) {
		this.mCtx = context;
		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	@Override
	protected void onPreExecute() {
		//exibe o progresso
		super.onPreExecute();
		this.progress = new ProgressDialog(this.mCtx);
		this.progress.setMessage("Recuperando configurações...");
		this.progress.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		//verifica status da conexão
		try {
			new ConnectionDetector(this.mCtx).ConnectToInternet();
		} catch (Exception e) {
			this.throwable = e;
			return false;
		}

		try {
			SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(this.mCtx);

			//verifica se o endereço do servidor mestre existe
			if (!prf.contains("database_address") || !prf.contains("database_port"))
				throw new IllegalStateException("Por favor verifique as configurações de conexão com o servidor");

			// Fewer than two params makes this index throw ArrayIndexOutOfBoundsException, which
			// the catch below records. params[2] has the same effect at the URL line when only two
			// params are given.
			if (params[0] == null || params[1] == null)
				throw new IllegalArgumentException("Por favor informe usuário e senha");

			Header[] headers = new Header[] { new BasicHeader("Accept", "application/json"), new BasicHeader("Content-type", "application/json") };

			// Uri.encode escapes reserved characters, so a password such as "a&b" becomes "a%26b"
			// and cannot split into a separate query parameter.
			HttpGet get = new HttpGet(MessageFormat.format(SERVICE_URL, prf.getString("database_address", ""), prf.getString("database_port", ""), Uri.encode(params[0]), Uri.encode(params[1]), params[2]));
			get.setHeaders(headers);

			//get data and transform json-object
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			String jsonData = EntityUtils.toString(response.getEntity(), "UTF-8");
			String[] splited = jsonData.replace("\"", "").split(":");
			// A reply such as "Exception:Usuário inválido" becomes an HttpResponseException with
			// status 400 carrying "Usuário inválido". Here only the body decides success.
			if (splited[0].equals("Exception"))
				throw new HttpResponseException(400, splited[1]);

			//transforma o resultado em JSON
			this.resultArray = new JSONObject(jsonData);
		} catch (Throwable e) {
			this.throwable = e;
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		//encerra carregamento
		this.progress.dismiss();

		// Every false return sets throwable, so the listener is only called on success and always
		// receives a non-null object.
		if (this.throwable != null)
			this.showError();
		else if (this.onCompleteTaskListener != null)
			this.onCompleteTaskListener.onCompleteTask(this.resultArray);
	}

	/**
	 * Resolves a string resource named after the exception's simple class name and shows it, or
	 * shows the raw message when getIdentifier returns 0.
	 */
	public void showError() {
		//trata e exibe o erro
		String exceptionName = throwable.getClass().getSimpleName();
		int stringId = this.mCtx.getResources().getIdentifier(exceptionName, "string", "br.com.obdaza.droidnati");

		Log.w("GetConfigurationsTask", String.valueOf(this.throwable.getMessage()));
		//exibe o erro
		new AlertDialog.Builder(this.mCtx).setTitle("Erro em recuperar os dados de configuração...").setMessage(stringId != 0 ? this.mCtx.getResources().getString(stringId) : this.throwable.getMessage())
				.setNeutralButton("Confirmar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}
}
