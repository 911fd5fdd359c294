/*
 * Shows a product search result as a full-size list. A tap opens a DialogSetRequest for the tapped
 * product through a fragment transaction that is added to the back stack.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.obdaza.natidroidv2.adapter.ProductsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SearchProductsResult extends Fragment {

	private ListView list = null;
	private ProductsAdapter adapter = null;
	private JSONArray products = null;

	public SearchProductsResult(JSONArray products) {
		super();	
		this.products = products;	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView has created list, so setAdapter has a target.
		super.onActivityCreated(savedInstanceState);
	
		adapter = new ProductsAdapter(getActivity());
		adapter.setProducts(products);
		
		list.setAdapter(adapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		list = new ListView(getActivity());
		list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));		
		getActivity().registerForContextMenu(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// A dialog already shown under the dialog tag is removed in the same transaction,
				// so at most one stays open; addToBackStack lets Back undo the show.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment prev = getFragmentManager().findFragmentByTag("dialog");
				
				if (prev != null) {
					ft.remove(prev);
				}
				
				ft.addToBackStack(null);
				
				DialogSetRequest setRequest = null;
				try {
					// The dialog gets the row id as text, the row's JSON object and its
					// stProdutoAbreviado name. If that key is missing, the exception is printed
					// and no dialog opens.
					setRequest = new DialogSetRequest(Long.toString(id),(JSONObject) adapter.getItem(position),((JSONObject) adapter.getItem(position)).getString("stProdutoAbreviado"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (setRequest != null)
					setRequest.show(ft, "dialog");
			}
		});
		
		return list;
	}
}
