/*
 * Shows a dialog where the user picks how an additional item tied to an existing request is
 * billed, then inserts it and reloads the tab's requests. On confirm, the host activity is told a
 * change is starting. The checked radio button is turned into the charge and without flags. Those
 * flags and the constructor values are added to the activity intent's extras and handed to
 * InsertAditionalRequestTask. A true result starts RefreshTabRequestsTask, whose result reaches
 * the listener before the dialog closes; a false result goes to the listener at once and leaves
 * the dialog open.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.task.InsertAditionalRequestTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;
import br.com.obdaza.natidroidv2.task.RefreshTabRequestsTask;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class DialogSetAditionalRequest extends DialogFragment{
	
	private String idProduct;
	private OnRequestedListChangeListener onProductsRequestedListener;
	private RadioGroup rg;
	private JSONObject product;		
	private int nrBoundedRequest;
	private int tab;
	private boolean without;
	private boolean charge;
	
	/**
	 * These values are only stored here and read when confirm is pressed: nrBoundedRequest is sent
	 * as nrBoundedItem, tab is sent as idTab and is also passed back to the listener with product.
	 */
	public DialogSetAditionalRequest(String idProduct, int nrBoundedRequest, int tab, JSONObject product){		
		this.nrBoundedRequest = nrBoundedRequest;
		this.idProduct = idProduct;
		this.product = product;
		this.tab = tab;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_TITLE removes the dialog's title area, so the layout is the only content shown.
		setStyle(STYLE_NO_TITLE, 0);		
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.add_aditionalproduct_setup, container, false);		
		final Intent i = getActivity().getIntent();		
		 rg = (RadioGroup) rootView.findViewById(R.id.rgSetupProduct);		 
		 
		 final Button btnConfirm = (Button) rootView.findViewById(R.id.btnConfirm);		
		 btnConfirm.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {			
				// The listener hears of the change before the radio choice is read and before the
				// insert task starts.
				onProductsRequestedListener.onRequestsChanging();
				getOptionSelected();
				// The activity intent's extras supply the rest of the task parameters; the request
				// fields are added on top of them.
				Bundle params = i.getExtras();			
				params.putString("idTab", Integer.toString(tab));			
				params.putString("idProduct", idProduct);
				params.putInt("nrBoundedItem", nrBoundedRequest);
				params.putBoolean("without", without);
				params.putBoolean("charge", charge);
				new InsertAditionalRequestTask(getActivity(), params, new OnCompleteTaskListener() {
					
					@Override
					public void onCompleteTask(Object content) {
						// On failure there is no refresh and no dismiss, so the user can change
						// the option and confirm again.
						if (!(Boolean) content) {							
							onProductsRequestedListener.onRequestChanged(false, product , tab);
						}						
						else{
							// The refresh uses the user, password and device extras from the
							// activity intent plus the tab number as text, and dismisses the
							// dialog only after reporting its own result.
							new RefreshTabRequestsTask(getActivity(), new OnCompleteTaskListener() {
								
								@Override
								public void onCompleteTask(Object content) {
									onProductsRequestedListener.onRequestChanged((Boolean) content,product,tab);									
									dismiss();
								}
							}).execute(
									i.getStringExtra("idUser"),
									i.getStringExtra("passUser"),
									i.getStringExtra("device"), 
									Integer.toString(tab));
							// The toast appears as soon as the refresh starts, not after it
							// finishes.
							Toast.makeText(getActivity(), "Item Adicional Inserido na Comanda " + tab, Toast.LENGTH_SHORT).show();
						}
					}
				}).execute();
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
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnRequestedListChangeListener; any other activity
			// fails here with a ClassCastException.
			onProductsRequestedListener = (OnRequestedListChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("A activity precisa implementar OnProductsRequestedListener");
		}
	}
	
	/**
	 * Maps the checked radio button to the two flags: rbCharge sets charge only, rbNotCharge
	 * clears both, and rbWithout sets without only. When nothing is checked the id is -1, no
	 * branch runs, and the flags keep their earlier values, which are false on first use.
	 */
	private void getOptionSelected(){
		int optionId = rg.getCheckedRadioButtonId();
		if(optionId == R.id.rbCharge){
			charge = true;
			without = false;
		}
		else if(optionId == R.id.rbNotCharge){
			charge = false;
			without = false;
		}
		else if(optionId == R.id.rbWithout){
			charge = false;
			without = true;
		}
	}	

}
