/*
 * Fetches the additional products for a category as a JSON array and hands that array, not the
 * Boolean result, to the listener. The user id and password come from the Bundle. onPreExecute
 * reads the server address, port and additional category id from default shared preferences, and
 * the product category id comes from execute's first argument. No progress dialog is shown. On
 * failure an alert appears and the listener is not called.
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
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class LoadAditionalProductsTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Placeholders, in order: host, port, URI-encoded id, URI-encoded password, additional
	 * category id, then the category id taken from parameters[0].
	 */
	private static final String SERVICE_URL = "http://{0}:{1}/Service/LoadProducts.svc/getAditionalProducts?id={2}&pass={3}&idAditional={4}&idCategory={5}";
	private Context mCtx;
	private String databaseAddress;
	private String databasePort;
	private String idUser;
	private String passUser;
	/**
	 * Read from the "item_category_key" preference, defaulting to "0" when it is unset.
	 */
	private String idAdditionalCategory;
	private Throwable throwable;
	/**
	 * Filled only on success; it stays null if the task failed.
	 */
	private JSONArray products = null;
	private OnCompleteTaskListener onCompleteTaskListener;

	public LoadAditionalProductsTask(Context ctx, Bundle arguments) {
		mCtx = ctx;
		idUser = arguments.getString("idUser");
		passUser = arguments.getString("passUser");
	}

	public LoadAditionalProductsTask(Context ctx, Bundle arguments,
			OnCompleteTaskListener onCompleteTaskListener) {
		mCtx = ctx;
		idUser = arguments.getString("idUser");
		passUser = arguments.getString("passUser");
		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mCtx);
		databaseAddress = prefs.getString("database_address", "");
		databasePort = prefs.getString("database_port", "");
		idAdditionalCategory = prefs.getString("item_category_key", "0");
	}

	@Override
	protected Boolean doInBackground(String... parameters) {
		try {
			new ConnectionDetector(mCtx).ConnectToInternet();
		} catch (Exception exception) {
			throwable = exception;
			return false;
		}
		Header acceptType = new BasicHeader("Accept",
				"application/json");
		HttpGet templatesRequest = new HttpGet(MessageFormat.format(SERVICE_URL,
				databaseAddress, databasePort, Uri.encode(idUser), Uri.encode(passUser),
				idAdditionalCategory, parameters[0]));
		templatesRequest.setHeaders(new Header[] { acceptType,
				new BasicHeader("Content-type", "application/json") });
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(templatesRequest);
			HttpEntity serverResponse = response.getEntity();
			String jsonString = EntityUtils.toString(serverResponse,
					"UTF-8");
			// A normal array body such as [{"a":1}] starts with "[{a" once quotes are removed, so
			// only a body that begins with the Exception marker throws.
			String jsonData[] = jsonString.replace("\"", "").split(":");
			if (jsonData[0].equals("Exception")) {
				throw new HttpResponseException(400, jsonData[1]);				
			}
			// A body that is not a JSON array throws JSONException, which the catch records like a
			// network error.
			products = new JSONArray(jsonString);
			return true;
		} catch (Exception exception) {
			throwable = exception;
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Failures show an alert and return, so the listener only ever receives a parsed array.
		if (throwable != null) {
			showError();
			return;
		}
		if (onCompleteTaskListener != null)
			onCompleteTaskListener.onCompleteTask(products);
	}

	private void showError() {
		String errorClassName = throwable.getClass().getSimpleName();
		// Looks up a string resource by exception class name, falling back to the exception's
		// message when the id is 0.
		int errorId = mCtx.getResources().getIdentifier(errorClassName,
				"string", "br.com.obdaza.droidnati");
		Log.w("NATIDroid - LoadAditionalProductsTask", String.valueOf(throwable.getMessage()));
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
