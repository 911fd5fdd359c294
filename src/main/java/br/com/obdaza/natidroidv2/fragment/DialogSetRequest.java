/*
 * Shows a dialog that adds a product to a tab the user picks, with a quantity and a comment. The
 * dialog title is the product name, shortened to fit, and on large screens it is prefixed with a
 * prompt. The layout is chosen from the display width. Tabs are listed through CheckTabsAdapter,
 * and confirm does nothing until one is checked. Confirm then merges the request fields into the
 * activity intent's extras and runs InsertRequestTask. onInsertCompleted handles its result:
 * success triggers a tab refresh followed by a listener call and dismiss, while failure only
 * notifies the listener.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.adapter.CheckTabsAdapter;
import br.com.obdaza.natidroidv2.task.InsertRequestTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;
import br.com.obdaza.natidroidv2.task.RefreshTabRequestsTask;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class DialogSetRequest extends DialogFragment{
	
	private String idProduct;
	private EditText mTxtQtd;
	private EditText mTxtComment;
	private OnRequestedListChangeListener onFragmentRunningTaskListener;
	private JSONObject product;
	private String nomeProduto;
	
	public DialogSetRequest(String idProduct,JSONObject product,String nome){
		this.idProduct = idProduct;
		this.product = product;
		this.nomeProduto = nome;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {		
								
		((TextView) getDialog().findViewById(android.R.id.title)).setTextSize(18);
		// Names under 23 characters are shown whole; a 30-character name becomes its first 20
		// characters plus "...", 23 characters in all.
		if(nomeProduto.length() < 23){
			getDialog().setTitle(nomeProduto);	
		}
		else{
			getDialog().setTitle(nomeProduto.substring(0, 20)+"..." );
		}
		
		// Large and extra-large screens get a bigger, more descriptive title
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The large-screen title replaces the one set above. Here a 22-character name is already
		// too long: 22 is not under 21, so it shows the first 18 characters plus "...".
		if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			((TextView) getDialog().findViewById(android.R.id.title)).setTextSize(20);
			if(nomeProduto.length() < 21){
				getDialog().setTitle("Selecione a comanda para o item: "+nomeProduto);	
			}
			else{
				getDialog().setTitle("Selecione a comanda para o item: "+nomeProduto.substring(0, 18)+"..." );
			}
		}
		
		View rootView;
		
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Only a width of exactly 320 pixels selects the compact layout; every other width,
		// smaller ones included, uses the default layout.
		if(size.x == 320){
			rootView = inflater.inflate(R.layout.add_product_setup_small, container, false);	
		}
		else{
			rootView = inflater.inflate(R.layout.add_product_setup, container, false);	
		}
		
		final Intent i = getActivity().getIntent();		

		ListView listTab = (ListView) rootView.findViewById(R.id.listTab);		
		final CheckTabsAdapter adapter = new CheckTabsAdapter(getActivity());
		listTab.setAdapter(adapter);
		
		mTxtQtd = (EditText) rootView.findViewById(R.id.txtQtd);
		mTxtComment = (EditText) rootView.findViewById(R.id.txtComment);		
	
		final Button btnMinusQtd = (Button) rootView.findViewById(R.id.btnMinusQtd);		
		btnMinusQtd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field is reset to 1 instead of being decremented.
				if(mTxtQtd.getText().toString().equals("")){
					mTxtQtd.setText("1");
					return;
				}
				int actually = Integer.parseInt(mTxtQtd.getText().toString());
				// Decrementing stops at 1, so 3 goes to 2, then 1, then stays at 1.
				if(actually == 1){
					return;
				}
				else{
					actually = actually - 1; 
					mTxtQtd.setText(Integer.toString(actually));
				}
			}
		});
		
		final Button btnPlusQtd = (Button) rootView.findViewById(R.id.btnPlusQtd);		
		btnPlusQtd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// As with minus, an empty field becomes 1 rather than being incremented.
				if(mTxtQtd.getText().toString().equals("")){
					mTxtQtd.setText("1");
					return;
				}
				int actually = Integer.parseInt(mTxtQtd.getText().toString()) + 1;
				mTxtQtd.setText(Integer.toString(actually));
			}
		});
		
		final Button btnConfirm = (Button) rootView.findViewById(R.id.btnConfirm);		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			 public void onClick(View v) {
				// With no tab checked, the click is ignored: the listener is not notified and the
				// dialog stays open.
				if(adapter.getCheckedTab() == null || adapter.getCheckedTab().equals("")) {
					return;
				}
				 onFragmentRunningTaskListener.onRequestsChanging();	
				 Bundle params = i.getExtras();			
				 params.putString("idTab", adapter.getCheckedTab());			
				 params.putString("idProduct", idProduct);			
				 // The quantity is sent exactly as typed, as a string.
				 params.putString("quantity", mTxtQtd.getText().toString());
				 params.putString("comment", mTxtComment.getText().toString());
				 
				 // The completion callback captures the intent and the adapter so it can read the
				 // credentials and the checked tab when the insert finishes.
				 new InsertRequestTask(getActivity(), params, onInsertCompleted(i,adapter)).execute();
			}
		});
		 
		final Button btnCancel = (Button) rootView.findViewById(R.id.btnCancel);		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();						
			}
		});
		
		return rootView;	
		
	}
	
	/**
	 * The tab id is read from the adapter when the callback runs and is parsed with
	 * Integer.parseInt, so the checked tab must be a numeric string. Failure passes false to the
	 * listener straight away. Success refreshes that tab using the intent's user, password and
	 * device extras, and after the refresh reports back, the dialog is dismissed.
	 */
	private OnCompleteTaskListener onInsertCompleted(
			final Intent i,
			final CheckTabsAdapter adapter) {
		return new OnCompleteTaskListener() {
			
			@Override
			public void onCompleteTask(Object content) {
				if (!(Boolean) content) {						
					onFragmentRunningTaskListener.onRequestChanged(false, product, Integer.parseInt(adapter.getCheckedTab()));
				}
				else{
					new RefreshTabRequestsTask(getActivity(), new OnCompleteTaskListener() {
						
						@Override
						public void onCompleteTask(Object content) {
							onFragmentRunningTaskListener.onRequestChanged((Boolean) content, product, Integer.parseInt(adapter.getCheckedTab()));
							dismiss();
						}
					}).execute(
							i.getStringExtra("idUser"),
							i.getStringExtra("passUser"),
							i.getStringExtra("device"), 
							adapter.getCheckedTab());
					// The toast is shown right after the refresh starts, without waiting for it.
					Toast.makeText(getActivity(), "Item Inserido na Comanda " + adapter.getCheckedTab(), Toast.LENGTH_SHORT).show();
				}				
			}
		};
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnRequestedListChangeListener, otherwise attaching
			// fails with a ClassCastException.
			onFragmentRunningTaskListener = (OnRequestedListChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("A activity precisa implementar a interface OnFragmentRunningTaskListener");
		}
	}	
}
