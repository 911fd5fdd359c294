/*
 * Callbacks for adding a tab's request to, or removing it from, a deletion list.
 */
package br.com.obdaza.natidroidv2.adapter;

import org.json.JSONObject;

public interface OnDeletedRequestsChangedListener {
	void addFromDeleteList(Long tab, JSONObject request);
	void removeFromDeleteList(Long tab, JSONObject request);
}
