/*
 * Shows a Service's requests in an expandable list, with one group per tab number and one child
 * per request JSON object in that tab. Groups show the tab number, the request count and the total
 * value. Children show the product, quantity, prices and a printed icon, plus a checkbox that
 * marks the request for deletion. Checked rows are stored in checkedRequests as child positions
 * per tab, and each toggle is also reported to the Context, which must implement
 * OnDeletedRequestsChangedListener. Tab numbers from Service.getTabByPosition serve as both the
 * group item and the group id.
 */
package br.com.obdaza.natidroidv2.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.data.Service;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseValueOf") 
public class RequestsListAdapter extends BaseExpandableListAdapter {

	private NumberFormat mFormat;
	/**
	 * Maps a tab number to the child positions checked in it. A key is added on the first check,
	 * and its list can later become empty.
	 */
	@SuppressLint("UseSparseArrays") private HashMap<Integer, List<Integer>> checkedRequests = new HashMap<Integer, List<Integer>>();
	private Service mService;
	private Context mCtx;
	private OnDeletedRequestsChangedListener onDeletedRequestsChangedListener;
	
	public RequestsListAdapter(Context mCtx, Service mService) {
		this.mFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
		this.mCtx = mCtx;
		// The context must implement the listener, or this cast throws ClassCastException.
		this.onDeletedRequestsChangedListener = (OnDeletedRequestsChangedListener) mCtx;
		this.mService = mService;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		
		// Group items are tab numbers, so a child is looked up by tab rather than by group
		// position.
		int tab = (Integer)getGroup(groupPosition);

		Object result;
		try {
			result = mService.getTab(tab).get(childPosition);
		} catch ( JSONException e) {
			/*
			 * There was an error obtaining the request
			 */
			Log.e("NATIDroid - RequestListAdapter", e.getMessage());
			// When the lookup fails, the error is logged and the child is null.
			return null;
		}
		
		return result;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		JSONObject object = (JSONObject) getChild(groupPosition, childPosition);
		
		long nrItem;
		try {
			// nrItem is used as the child's id.
			nrItem = object.getInt("nrItem");
		} catch (JSONException e) {
			Log.e("NATIDroid - RequestListAdapter", e.getMessage());
			return -1;
		}
		
		return nrItem;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View v;
		RequestHolder holder;
		if(convertView == null) {
			// Inflating with parent and false gives the row its layout params without attaching
			// it, because the list attaches the row itself.
			v = LayoutInflater.from(mCtx).inflate(R.layout.request_row, parent, false);
			holder = new RequestHolder(v);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (RequestHolder) v.getTag();
		}
		
		JSONObject object = (JSONObject) getChild(groupPosition, childPosition);
		
		try {
			holder.requestProduct.setText(object.getString("stProdutoAbreviado"));
			// For example, nrQuantidade 250 with flFracionado true reads "Quantidade: 250gr", and
			// with flFracionado false it ends in "un".
			holder.requestQuantity.setText( "Quantidade: "+Integer.toString(object.getInt("nrQuantidade"))+ (object.getBoolean("flFracionado")? "gr" : "un") );
			holder.unitPrice.setText("Preço Unitário "+ mFormat.format(object.getDouble("vrUnitario")) );
			holder.totalPrice.setText("Preço Total "+ mFormat.format(object.getDouble("vrTotal")) );			
			
			// A request whose flNovo is false shows the printed icon. A new request hides the
			// icon, which also clears it on a recycled row.
			if(!object.getBoolean("flNovo")) {
					holder.printed.setVisibility(View.VISIBLE);
			} else {
				holder.printed.setVisibility(View.GONE);
			} 
		} catch (JSONException e) {
			
		}

		final Integer tab = (Integer) getGroup(groupPosition);
		
		// Restores the check from checkedRequests, so a recycled view does not keep another row's
		// state.
		if(checkedRequests.containsKey(tab) && checkedRequests.get(tab).contains(childPosition)) {
			holder.chkRequest.setChecked(true);
		} else {
			holder.chkRequest.setChecked(false);
		}
		
		// A new listener on each bind captures this row's group, child and tab.
		holder.chkRequest.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				CheckBox cb = (CheckBox)v;
				// The checkbox has already toggled when onClick runs, so isChecked gives the new
				// state.
				boolean flChecked = cb.isChecked();
				JSONObject requestObject = (JSONObject) getChild(groupPosition, childPosition);
				
				if(flChecked) {
					if(!checkedRequests.containsKey(tab)) {
						checkedRequests.put(tab, new ArrayList<Integer>());
					}
					
					checkedRequests.get(tab).add(childPosition);
					onDeletedRequestsChangedListener.addFromDeleteList( new Long(tab), requestObject );
				} else {
					// Integer.valueOf makes remove drop the value rather than the element at that
					// index. For example, with list [1, 0] and child 0 the result is [1], not [0].
					checkedRequests.get(tab).remove(Integer.valueOf(childPosition));
					onDeletedRequestsChangedListener.removeFromDeleteList(new Long(tab), requestObject);
				}
			}
		});
		
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		int tab = (Integer) getGroup(groupPosition);

		// The child count is the length of the tab's request array.
		return mService.getTab(tab).length();
	}

	@Override
	public Object getGroup(int groupPosition) {
		
		return mService.getTabByPosition(groupPosition);
	}

	@Override
	public int getGroupCount() {

		return mService.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return mService.getTabByPosition(groupPosition);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		ComandaHolder holder;
		View v;
		if(convertView == null) {
			v = LayoutInflater.from(mCtx).inflate(R.layout.tab_row, parent, false);
			holder = new ComandaHolder(v);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ComandaHolder) v.getTag();
		}
	
		double totalValue = mService.getTotalValueByTab((Integer)getGroup(groupPosition));
		// For example, a tab holding 2 requests shows "2 pedidos".
		int requestQuantity = mService.getTab((Integer)getGroup(groupPosition)).length();
		
		holder.tabNumber.setText("Comanda "+ ( (Integer) getGroup(groupPosition)).toString() );
		holder.totalPrice.setText("Valor Total "+ mFormat.format(totalValue));
		holder.requestQuantity.setText(Integer.toString(requestQuantity)+" pedidos"); 

		return v;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are tab numbers and nrItem values, not positions.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public class ComandaHolder {
		
		private TextView tabNumber;
		private TextView totalPrice;
		private TextView requestQuantity;
		
		public ComandaHolder(View v) {
			this.tabNumber = (TextView) v.findViewById(R.id.tabNumber);
			this.requestQuantity = (TextView) v.findViewById(R.id.requestsQuantity);
			this.totalPrice = (TextView) v.findViewById(R.id.totalPrice);
		}
	}
	
}
