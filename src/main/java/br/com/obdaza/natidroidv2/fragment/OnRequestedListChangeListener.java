/*
 * Callbacks a host activity implements so dialogs can report request, tab and account changes.
 */
package br.com.obdaza.natidroidv2.fragment;

import org.json.JSONObject;

public interface OnRequestedListChangeListener {
	public void onRequestChanged(boolean success, JSONObject requestObject, int position);

	public void onAllTabChanged(boolean success);

    public void onAccountClosed();

	public void onRequestsChanging();
}
