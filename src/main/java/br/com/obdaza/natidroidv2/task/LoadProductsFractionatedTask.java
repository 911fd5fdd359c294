/*
 * Loads the list from the getProductsFractionated endpoint for a given tab, item and category,
 * then delivers a JSON array to the listener or shows an alert. onPreExecute reads the server
 * address and port from preferences. doInBackground runs the connection check, then builds a GET
 * from the credentials, the tab and item numbers and the category passed to execute. An exception
 * from either the check or the request is kept in throwable, and onPostExecute then shows it
 * instead of calling the listener; unlike the other loaders, no progress dialog is shown.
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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class LoadProductsFractionatedTask extends
		AsyncTask<String, Void, Boolean> {

	/**
	 * Seven placeholders: address, port, user, password, tab as idComanda, nrBoundedRequest as
	 * idItem, and the execute argument as idCategory.
	 */
	private static final String SERVICE_URL = "http://{0}:{1}/Service/LoadProducts.svc/getProductsFractionated"
			+ "?id={2}&pass={3}&idComanda={4}&idItem={5}&idCategory={6}";

	private JSONArray products = null;
	private String idUser;
	private String passUser;
	private String databaseAddress;
	private String databasePort;
	/**
	 * Written on the worker thread in doInBackground and read on the UI thread in onPostExecute;
	 * non-null means the listener is skipped.
	 */
	private Throwable throwable;
	private Context mCtx;
	private OnCompleteTaskListener onCompleteTaskListener;
	private int tab;
	private int nrBoundedRequest;

	/**
	 * Leaves tab and nrBoundedRequest at 0 and sets no listener, so a task built this way can only
	 * report errors.
	 */
	public LoadProductsFractionatedTask(Context ctx, Bundle extras) {
		this.mCtx = ctx;

		this.idUser = extras.getString("idUser");
		this.passUser = extras.getString("passUser");
	}

	public LoadProductsFractionatedTask(Context ctx, Bundle extras, int tab,
			int nrBoundedRequest, OnCompleteTaskListener occ) {
		this(ctx, extras);

		this.tab = tab;
		this.nrBoundedRequest = nrBoundedRequest;
		this.onCompleteTaskListener = occ;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mCtx);
		this.databaseAddress = preferences.getString("database_address", "");
		this.databasePort = preferences.getString("database_port", "");
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// Any exception from this check ends the task before a request is built.
			ConnectionDetector connectionDetector = new ConnectionDetector(mCtx);
			connectionDetector.ConnectToInternet();
		} catch (Exception e) {
			this.throwable = e;

			return false;
		}

		// Passing strings keeps MessageFormat from applying locale grouping to numbers; tab 1234
		// stays "1234" instead of becoming "1,234", and the same holds for the String.valueOf
		// below.
		String idComanda = tab + "";

		Header[] headers = {
				new BasicHeader("Accept", "application/json"),
				new BasicHeader("Content-type", "application/json") };

		// params[0] is read outside the try and inserted unencoded, so execute needs at least one
		// query-safe argument. With tab 5, item 2 and "9", the query ends
		// idComanda=5&idItem=2&idCategory=9.
		HttpGet get = new HttpGet(MessageFormat.format(SERVICE_URL,
				this.databaseAddress, this.databasePort, Uri.encode(this.idUser),
				Uri.encode(this.passUser), idComanda, String.valueOf(nrBoundedRequest), params[0]));

		get.setHeaders(headers);

		HttpClient client = new DefaultHttpClient();

		try {
			HttpResponse response = client.execute(get);
			String data = EntityUtils.toString(response.getEntity(), "UTF-8");

			// The service reports failures as "Exception:<message>"
			String[] extractedResponse = data.replace("\"", "").split(":");

			if (extractedResponse[0].equals("Exception"))
				throw new HttpResponseException(HttpStatus.SC_BAD_REQUEST,
						extractedResponse[1]);

			// Parsing fails with JSONException unless the body is array text; that exception is
			// also recorded and shown.
			this.products = new JSONArray(data);

		} catch (Exception e) {
			this.throwable = e;

			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (this.throwable != null) {
			showError();

			return;
		}

		if (onCompleteTaskListener != null)
			onCompleteTaskListener.onCompleteTask(this.products);
	}

	/**
	 * Looks up a string resource named after the exception's simple class name, such as
	 * "HttpResponseException", and falls back to the raw message when the lookup returns 0.
	 */
	private void showError() {
		String resName = this.throwable.getClass().getSimpleName();

		int resId = mCtx.getResources().getIdentifier(resName, "string",
				"br.com.obdaza.natidroidv2");

		// String.valueOf lets a null message be logged as "null".
		Log.w("LoadProductsFractioned", String.valueOf(this.throwable.getMessage()));

		new AlertDialog.Builder(mCtx)
				.setTitle("Erro ao carregar produtos fracionados...")
				.setMessage(
						resId != 0 ? mCtx.getResources().getString(
								resId) : this.throwable.getMessage())
				.setNeutralButton("Confirmar",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int arg1) {
								dialogInterface.dismiss();
							}
						}).setCancelable(false).show();
	}
}
