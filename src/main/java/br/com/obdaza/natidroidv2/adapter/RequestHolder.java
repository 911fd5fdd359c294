/*
 * Caches the views of one request row: the deletion checkbox, the product, quantity, unit and
 * total price texts, and the printed icon. RequestsListAdapter tags a row with it so a recycled
 * row skips the lookups.
 */
package br.com.obdaza.natidroidv2.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.R;

public class RequestHolder {

	public ImageView printed;
	public TextView requestProduct;
	public TextView requestQuantity;
	public TextView unitPrice;
	public TextView totalPrice;
	public CheckBox chkRequest;
	
	public RequestHolder(View v) {
		this.chkRequest = (CheckBox) v.findViewById(R.id.chkRequest);
		this.requestProduct = (TextView) v.findViewById(R.id.requestProduct);
		this.requestQuantity = (TextView) v.findViewById(R.id.requestQuantity);
		this.unitPrice = (TextView) v.findViewById(R.id.unitPrice);
		this.totalPrice = (TextView) v.findViewById(R.id.totalPrice);
		this.printed = (ImageView)v.findViewById(R.id.printed);
	}
}
