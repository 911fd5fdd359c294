/*
 * Shows a flat list of product JSON objects, each row giving "stProdutoAbreviado" and "vrUnitario"
 * in pt-BR currency, with "idProduto" as the row id. setProducts replaces the array without
 * calling notifyDataSetChanged, so the caller refreshes the list after it.
 */
package br.com.obdaza.natidroidv2.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import br.com.obdaza.natidroidv2.R;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsAdapter extends BaseAdapter {

	private Activity mActivity;
	private JSONArray products;
	private NumberFormat formater;
	
	public ProductsAdapter(Activity mActivity) {
		this.mActivity = mActivity;
		this.products = new JSONArray();
		formater = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
	}
	
	public void setProducts(JSONArray products) {
		this.products = products;
	}
	
	@Override
	public int getCount() {
		return products.length();
	}

	@Override
	public Object getItem(int position) {
		JSONObject object = null;
		try {
			// JSONArray.get throws JSONException for an index with no value, and the method then
			// returns null.
			object = (JSONObject)products.get(position);
		} catch (JSONException e) {
			
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		JSONObject object = (JSONObject) getItem(position);
		int id = 0;
		try {
			// The id stays 0 when "idProduto" is missing.
			id = object.getInt("idProduto");
		} catch (JSONException e) {
			
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductHolder holder;
		View v;
		if(convertView == null) {
			v = LayoutInflater.from(mActivity).inflate(R.layout.product_row, null);
			holder = new ProductHolder(v);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ProductHolder) v.getTag();
		}
		
		JSONObject object = (JSONObject) getItem(position);
		try {
			holder.productName.setText(object.getString("stProdutoAbreviado"));
			// For example, 7.9 is shown as R$ 7,90.
			holder.productPrice.setText(formater.format( object.getDouble("vrUnitario")) );
		} catch (JSONException e) {
			
		}
		
		return v;
	}

}
