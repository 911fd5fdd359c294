package br.com.obdaza.natidroidv2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checked by the tasks before each request; fails with a message the error dialogs show.
 */
public class ConnectionDetector {

	private Context mCtx;

	public ConnectionDetector(Context ctx) {
		this.mCtx = ctx;
	}

	public void ConnectToInternet() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();

		// No active network (null) is treated the same as one that exists but is not connected,
		// and either case throws the message the dialogs show.
		if (info == null || !info.isConnected())
			throw new Exception("Sem conexão de rede. Verifique o Wi-Fi do aparelho!");
	}
}
