/*
 * Lists product JSON objects with "stProdutoAbreviado" and a pt-BR currency price taken from
 * "vrUnitario", using "idProduto" as the row id. setProducts swaps the array and refreshes the
 * list. The list starts empty.
 */
package br.com.obdaza.natidroidv2.adapter;

import android.content.Context;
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

/**
 * Product list drawn with the shared product row holder.
 */
public class TopProductsAdapter extends BaseAdapter {

	private Context mCtx;
	private JSONArray products;
	
	public TopProductsAdapter(Context mCtx) {
		this.mCtx = mCtx;
		this.products = new JSONArray();
	}
	
	public void setProducts(JSONArray products) {
		this.products = products;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() { 
		return products.length();
	}

	@Override
	public Object getItem(int index) {
		JSONObject object = null;
		try {
			// An index with no value throws JSONException, and the method then returns null.
			object = (JSONObject) products.get(index);
		} catch(JSONException e) {
			
		}
		return object;
	}

	@Override
	public long getItemId(int index) {
		JSONObject object = (JSONObject) getItem(index);		
		int productId = 0;

		try {
			// The id stays 0 when "idProduto" is missing.
			productId = object.getInt("idProduto");
		} catch (JSONException e) {
			
		}
		return productId;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ProductHolder holder;
		View view;
		
		if(convertView == null) {
			view = LayoutInflater.from(mCtx).inflate(R.layout.product_row, null);
			holder = new ProductHolder(view);
			view.setTag(holder);
			
		} else {
			view = convertView;
			holder = (ProductHolder) view.getTag();
		}
		
		JSONObject object = (JSONObject) getItem(position);
		// The currency format is built on each bind instead of being held in a field. For example,
		// 3.0 is shown as R$ 3,00.
		NumberFormat formater = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
		
		try {
			holder.productName.setText(object.getString("stProdutoAbreviado"));
			holder.productPrice.setText( formater.format(object.getDouble("vrUnitario")) );
		} catch (JSONException e) {
			
		}

		return view;
	}
}
