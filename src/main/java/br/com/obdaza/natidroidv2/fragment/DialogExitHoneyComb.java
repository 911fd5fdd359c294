/*
 * Shows an exit confirmation dialog. Confirm finishes the host activity; cancel dismisses the
 * dialog and then passes it a back press. On large and extra-large screens the dialog's title text
 * is enlarged.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.data.Configurations;
import br.com.obdaza.natidroidv2.data.Service;

public class DialogExitHoneyComb extends DialogFragment {
	
	private Intent intent;
	
	private Service mService;
	private Activity mActivity;
	private Bundle mBundle;
	private Configurations config;
	private SharedPreferences prefs;
	private boolean isFirstTab;
	private OnRequestedListChangeListener onProductsRequestedListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		//pega do arquivo XML da Dialog
		View view = inflater.inflate(R.layout.exit_dialog_honeycomb, container, false);
		
		// Masking screenLayout keeps only its size bits, so the switch compares one size class.
		// Small and normal screens match no case and keep the default title size.
		int screenSize = getResources().getConfiguration().screenLayout &
		            Configuration.SCREENLAYOUT_SIZE_MASK;
			
		switch(screenSize) {
		    case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		    	// The dialog's own title view, as in DialogRemoveTabHoneyComb.
		    	TextView title = (TextView) getDialog().findViewById(android.R.id.title);
		    	// setTextSize with a bare float uses scaled pixels, so this is 40sp.
		    	title.setTextSize(40);
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mBundle = getActivity().getIntent().getExtras();
		mActivity = getActivity();
		
		Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogExitHoneyComb.this.dismiss();
				DialogExitHoneyComb.this.getDialog().onBackPressed();
				
			}
		});
		
		Button btnConfirm = (Button)view.findViewById(R.id.btnConfirm);
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirm ends the whole host activity, not just the dialog.
				getActivity().finish();
				
			}
		});
		
		return view;
	
	}
}
