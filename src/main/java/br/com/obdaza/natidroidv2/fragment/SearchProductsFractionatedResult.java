/*
 * Lists products from a search result. A tap stores the product's idProduto in the shared bundle
 * as idProduct, runs InsertProductFractionatedRequestTask, and calls onBackPressed once the task
 * completes. When the fragment detaches, it sends a PRODUCT_FRACTIONATED intent limited to this
 * package. The intent carries the user credentials, device, tab and bounded request number, plus a
 * new Service holding the device, the operator nick and the last product inserted for that bounded
 * request.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.obdaza.natidroidv2.adapter.ProductsAdapter;
import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.task.InsertProductFractionatedRequestTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SearchProductsFractionatedResult extends Fragment {

	private ListView list = null;
	private ProductsAdapter adapter = null;
	private JSONArray products = null;
	/**
	 * Shared with the caller; the click handler writes idProduct into it before passing it to the
	 * task.
	 */
	private Bundle bundle;
	private Service mService;
	
	public SearchProductsFractionatedResult(JSONArray products,Bundle bundle,Service service) {
		super();	
		this.products = products;
		this.bundle = bundle;
		this.mService = service;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so list already exists when the adapter is attached.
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
				JSONObject product = (JSONObject) adapter.getItem(position);
				
				try {
					bundle.putInt("idProduct", product.getInt("idProduto"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				InsertProductFractionatedRequestTask add = new InsertProductFractionatedRequestTask(getActivity(), bundle,new OnCompleteTaskListener() {						
					@Override
					public void onCompleteTask(Object output) {
						// Completion returns to the previous screen whatever the task's output is.
						getActivity().onBackPressed();
					}
				});
				
				add.execute();
			}
		});
		
		return list;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	
		Intent intent = new Intent("PRODUCT_FRACTIONATED");
		intent.setPackage(getActivity().getPackageName());
		
		// The new Service takes only device and nickOperator from mService, plus the last product
		// inserted for nrBoundedRequest.
		Service service = new Service();
		service.device = mService.device;
		service.nickOperator = mService.nickOperator;
		
		service.insertProduct(bundle.getInt("nrBoundedRequest"), mService.getLastInsertedProduct(bundle.getInt("nrBoundedRequest")));
		
		intent.putExtra("idUser", bundle.getString("idUser"));
		intent.putExtra("passUser", bundle.getString("passUser"));
				
		intent.putExtra("service", service);
		intent.putExtra("device", bundle.getString("device"));
		// idTab is held as a String and parsed, so the text 7 becomes the int extra 7; non-numeric
		// text throws NumberFormatException.
		intent.putExtra("tab", Integer.parseInt(bundle.getString("idTab")));
		intent.putExtra("nrBoundedRequest", bundle.getInt("nrBoundedRequest"));
		
		try {
			intent.putExtra("idCategoria", mService.getLastInsertedProduct(bundle.getInt("nrBoundedRequest")).getString("idCategoria"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		startActivity(intent);
	}
}
