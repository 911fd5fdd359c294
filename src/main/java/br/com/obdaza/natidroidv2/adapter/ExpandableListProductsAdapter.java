/*
 * Shows products grouped by sub-category in an expandable list, backed by one JSONArray of
 * sub-category objects that each hold a "products" array. Group rows show "stSubCategoria" and a
 * product count, and child rows show "stProdutoAbreviado" with "vrUnitario" as Brazilian real
 * currency. Data arrives through setSubCategories, which refreshes the list. Until then the array
 * is empty and no groups show. JSON lookups that throw are caught, so a missing key leaves the
 * holder's earlier text in place, or a count or id at zero.
 */
package br.com.obdaza.natidroidv2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.R;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpandableListProductsAdapter extends BaseExpandableListAdapter {

	private Context mCtx;
	private JSONArray subCategories;
	/**
	 * The pt-BR currency format is built once and reused for every child row.
	 */
	private NumberFormat formater;

	public ExpandableListProductsAdapter(Context mCtx) {
		this.subCategories = new JSONArray();
		this.mCtx = mCtx;
		this.formater = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
	}
	
	public void setSubCategories(JSONArray subCategories) {
		// A null array is replaced by an empty one, so getGroupCount can call length directly.
		if(subCategories == null) {
			this.subCategories = new JSONArray();
		} else {
			this.subCategories = subCategories;
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object result = null ; 
		try {
			// Reads the group object, then its "products" array, then the entry at childPosition.
			// A JSONException, such as a missing key or an index with no value, leaves the result
			// null.
			result = ((JSONObject) subCategories.get(groupPosition)).getJSONArray("products").get(childPosition);
		} catch (JSONException e) {
			
		}
		return result;
	} 

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		JSONObject object = (JSONObject) getChild(groupPosition, childPosition);
		int result = 0;
		try {
			// The child id comes from "idProduto" and stays 0 when that key is missing or not an
			// int.
			result = object.getInt("idProduto");
		} catch (JSONException e) {
			
		}
		return result;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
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
		
		JSONObject product = (JSONObject)getChild(groupPosition, childPosition);
		
		try {
			holder.productName.setText( product.getString("stProdutoAbreviado") );
			// The price is shown in pt-BR form, so for example 12.5 is shown as R$ 12,50.
			holder.productPrice.setText( formater.format( product.getDouble("vrUnitario") ) );
		} catch(JSONException e) {
			
		}
		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		try {
			// The count is the length of the group's "products" array, and 0 when the group or the
			// key is missing.
			count = ((JSONObject) subCategories.get(groupPosition)).getJSONArray("products").length();
		} catch (JSONException e) {
			
		}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Starts as an empty object, so a failed lookup still returns a JSONObject.
		JSONObject object = new JSONObject();
		try {
			object = (JSONObject) subCategories.get(groupPosition);
		} catch (JSONException e) {
			
		}
		return object;
	}

	@Override
	public int getGroupCount() {
		return subCategories.length();
	}

	@Override
	public long getGroupId(int groupPosition) {
		JSONObject object = (JSONObject) getGroup(groupPosition);
		long result = 0;
		try {
			// The group id comes from "idSubCategoria" and stays 0 when that key is absent.
			result = object.getLong("idSubCategoria");
		} catch (JSONException e) {
			
		}
		return result;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		SubCategoryHolder holder;
		View view;
		if(convertView == null) {
			view = LayoutInflater.from(mCtx).inflate(R.layout.sub_category_row, null);
			holder = new SubCategoryHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (SubCategoryHolder) view.getTag();
		}
		
		try {
			JSONObject object = (JSONObject) getGroup(groupPosition);
			holder.subCategoryDescription.setText(object.getString("stSubCategoria"));
			// The count comes from getChildrenCount, so a group with 3 products reads "Quantidade
			// de Produtos: 3".
			holder.productsQtd.setText("Quantidade de Produtos: "+Integer.toString(getChildrenCount(groupPosition)));
		} catch(JSONException e) {
			
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from JSON keys, not from positions.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class SubCategoryHolder {
		private TextView subCategoryDescription;
		private TextView productsQtd;
		
		public SubCategoryHolder(View v) {
			subCategoryDescription = (TextView) v.findViewById(R.id.subCategory);
			productsQtd = (TextView) v.findViewById(R.id.productsQtd);
		}
	}
}
