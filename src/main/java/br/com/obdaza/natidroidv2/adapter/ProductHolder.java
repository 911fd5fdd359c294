package br.com.obdaza.natidroidv2.adapter;

import android.view.View;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.R;

/**
 * View cache for one product row, shared by the product adapters.
 */
public class ProductHolder {

	public TextView productName;
	public TextView productPrice;

	/**
	 * Looks both views up once per inflated row; a row layout without these ids leaves the fields
	 * null.
	 */
	public ProductHolder(View view) {
		this.productName = (TextView) view.findViewById(R.id.productName);
		this.productPrice = (TextView) view.findViewById(R.id.productPrice);
	}
}
