/*
 * Posts the user's credentials and a category as a JSON body to the getSubCategoryProducts
 * endpoint and delivers the returned JSON array to an optional listener. Credentials and category
 * are fixed at construction from the Bundle. onPreExecute shows a progress dialog and reads the
 * server address and port. doInBackground checks the connection and sends the request, storing any
 * exception in throwable; onPostExecute dismisses the dialog and either shows that error in an
 * alert or calls the listener. Arguments given to execute are ignored.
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONStringer;

public class LoadSubCategoryProductsTask extends
		AsyncTask<String, String, Boolean> {

	/**
	 * Only address and port go in the URL; unlike the GET tasks, the credentials travel in the
	 * request body.
	 */
	private static final String SERVICE_URL = "http://{0}:{1}/Service/LoadProducts.svc/getSubCategoryProducts";

	private JSONArray result;
	private Throwable throwable = null;
	private ProgressDialog progress = null;
	private Context mCtx;
	private OnCompleteTaskListener onCompleteTaskListener = null;
	private String databaseAddress;
	private String databasePort;
	private String idUser;
	private String passUser;
	private String category;

	public LoadSubCategoryProductsTask(Context mCtx, Bundle extras) {
		this.mCtx = mCtx;

		this.idUser = extras.getString("idUser");
		this.passUser = extras.getString("passUser");
		// The category is read once here, so later changes to the Bundle do not affect this task.
		this.category = extras.getString("category");
	}

	public LoadSubCategoryProductsTask(Context mCtx, Bundle extras,
			final OnCompleteTaskListener onCompleteTaskListener) {
		this.mCtx = mCtx;

		this.idUser = extras.getString("idUser");
		this.passUser = extras.getString("passUser");
		this.category = extras.getString("category");
		this.onCompleteTaskListener = onCompleteTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progress = new ProgressDialog(mCtx);
		progress.setMessage("Carregando lista de produtos");
		progress.show();

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mCtx);
		this.databaseAddress = preferences.getString("database_address", "");
		this.databasePort = preferences.getString("database_port", "");
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			// A failure here is recorded and stops the task before any request is built.
			ConnectionDetector connectionDetector = new ConnectionDetector(mCtx);
			connectionDetector.ConnectToInternet();
		} catch (Exception e) {
			this.throwable = e;

			return false;
		}

		HttpPost request = new HttpPost(MessageFormat.format(SERVICE_URL,
				this.databaseAddress, this.databasePort));

		request.setHeader("Accept", "application/json");
		request.setHeader("Content-type", "application/json");

		HttpClient client = new DefaultHttpClient();

		try {
			// Produces a body such as {"id":"u1","pass":"p1","category":"3"}, and JSONStringer
			// escapes quotes and other special characters in the values.
			JSONStringer data = new JSONStringer().object().key("id")
					.value(this.idUser).key("pass").value(this.passUser)
					.key("category").value(this.category).endObject();

			// The string is encoded as UTF-8, so accented characters in the values are sent as
			// UTF-8 bytes, matching the JSON Content-type header set above.
			request.setEntity(new StringEntity(data.toString(), "utf-8"));

			HttpResponse response = client.execute(request);

			String responseData = EntityUtils.toString(response.getEntity(),
					"UTF-8");

			// The service reports failures as "Exception:<message>"
			String[] extractedResponse = responseData.replace("\"", "").split(
					":");

			// A body of just "Exception" with no colon makes the lookup of index 1 throw, and the
			// catch below records that like any other failure.
			if (extractedResponse[0].equals("Exception"))
				throw new HttpResponseException(HttpStatus.SC_BAD_REQUEST,
						extractedResponse[1]);

			this.result = new JSONArray(responseData);

		} catch (Exception e) {
			this.throwable = e;

			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		progress.dismiss();

		// Only a recorded exception decides the outcome; the Boolean argument is not checked.
		if (this.throwable != null) {
			showError();

			return;
		}

		if (onCompleteTaskListener != null)
			this.onCompleteTaskListener.onCompleteTask(this.result);
	}

	/**
	 * Public, but throwable must already be set; onPostExecute calls it only after checking that.
	 * The exception's simple class name is searched as a string resource in the named package, and
	 * the raw message is used when nothing matches.
	 */
	public void showError() {
		String resName = this.throwable.getClass().getSimpleName();

		int resId = mCtx.getResources().getIdentifier(resName, "string",
				"br.com.obdaza.droidnati");

		Log.w("LoadCategoryProducts", String.valueOf(this.throwable.getMessage()));

		new AlertDialog.Builder(this.mCtx)
				.setTitle("Erro...")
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
