/*
 * Loads the additional products for a product category from the server as a JSON array over HTTP
 * GET. The constructor takes the user, password and device from a Bundle. onPreExecute reads the
 * server address, the port and the additional-item category from default preferences, and the
 * first argument to execute is the product category. doInBackground stores either the parsed array
 * or the caught exception, and onPostExecute shows an alert for an error or passes the array to
 * the listener.
 */
package br.com.obdaza.natidroidv2.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import org.json.JSONArray;

public class GetProdutosAdicionaisTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Placeholders {2} to {6} are, in order: the encoded user, the encoded password, the
	 * additional-item category, the product category and the device.
	 */
	private static final String SERVICE_URL = "http://{0}:{1}/Service/LoadProducts.svc/GetProdutosAdicionais?idOperador={2}&senha={3}&idCategoriaItemAdicional={4}&idCategoriaProduto={5}&dispositivo={6}";

	private String idUser;
	private String passUser;
	private String dispositivo;
	private String databaseAddress;
	private String databasePort;
	private String idAdditionalCategory;
	private Throwable throwable;
	private Context mCtx;

	private JSONArray products = null;
	private OnCompleteTaskListener onCompleteTaskListener;

	public GetProdutosAdicionaisTask(Context context, Bundle bundle, OnCompleteTaskListener onCompleteTaskListener) {
		this.mCtx = context;
		this.idUser = bundle.getString("idUser");
		this.passUser = bundle.getString("passUser");
		this.dispositivo = bundle.getString("device");
		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mCtx);
		this.databaseAddress = prefs.getString("database_address", "");
		this.databasePort = prefs.getString("database_port", "");
		// Defaults to "0" when the preference is absent, so the query always carries a category
		// value.
		this.idAdditionalCategory = prefs.getString("item_category_key", "0");
		
	}

	@Override
	public Boolean doInBackground(String... idProCategory) {
		try {
			// The outer try covers the connectivity check and request setup; the inner one covers
			// the network call and parsing. Both record the exception and return false in the same
			// way.
			new ConnectionDetector(this.mCtx).ConnectToInternet();
			//prepara cabecalho http
			Header[] headers = new Header[] { new BasicHeader("Accept", "application/json"), new BasicHeader("Content-type", "application/json") };
			//prepara serviço
			HttpGet get = new HttpGet(MessageFormat.format(SERVICE_URL, this.databaseAddress, this.databasePort, Uri.encode(this.idUser), Uri.encode(this.passUser), idAdditionalCategory, idProCategory[0],this.dispositivo));
			get.setHeaders(headers);
			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(get);
				String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
				String[] splited = responseText.replace("\"", "").split(":");
				// A reply of "Exception:Sem produtos" becomes an HttpResponseException with status
				// 400 and message "Sem produtos". Any other body must parse as a JSON array, or a
				// JSONException is recorded.
				if (splited[0].equals("Exception"))
					throw new HttpResponseException(400, splited[1]);

				this.products = new JSONArray(responseText);
				return true;
			} catch (Exception e) {
				this.throwable = e;
				return false;
			}
		} catch (Exception e) {
			this.throwable = e;
			return false;
		}
	}

	@Override
	public void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Every false return sets throwable, so the listener only ever receives a parsed, non-null
		// array.
		if (this.throwable != null)
			showError();
		else if (this.onCompleteTaskListener != null)
			onCompleteTaskListener.onCompleteTask(this.products);
	}

	/**
	 * Shows a string resource named after the exception's simple class name if getIdentifier finds
	 * one in the given package. Otherwise it shows the raw message prefixed with "Necessário
	 * Atualização!".
	 */
	private void showError() {
		//trata e exibe o erro
		String exceptionName = throwable.getClass().getSimpleName();
		int stringId = this.mCtx.getResources().getIdentifier(exceptionName, "string", "br.com.obdaza.droidnati");

		Log.w("NATIDroid-GetProAdicion", String.valueOf(this.throwable.getMessage()));

		//exibe o erro
		new AlertDialog.Builder(this.mCtx).setTitle("Erro ao iniciar atendimento...").setMessage(stringId != 0 ? this.mCtx.getResources().getString(stringId) : "Necessário Atualização!\n" + this.throwable.getMessage())
				.setNeutralButton("Confirmar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setCancelable(false).show();
	}
}
