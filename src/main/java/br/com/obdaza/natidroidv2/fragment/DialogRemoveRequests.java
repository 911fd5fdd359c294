/*
 * Asks for a user and password, then chains two tasks. RemovePrintedRequestsTask gets the
 * credentials, the device and deleteMap, and its callback runs RefreshTabsTask for the map's keys.
 * The host activity, checked in onAttach, is told onRequestsChanging before the first task starts.
 * At the end it gets onAllTabChanged with the refresh result, after which the dialog closes.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;
import br.com.obdaza.natidroidv2.task.RefreshTabsTask;
import br.com.obdaza.natidroidv2.task.RemovePrintedRequestsTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ValidFragment") 
public class DialogRemoveRequests extends DialogFragment {
	/**
	 * Each Long key maps to a list of Integers. Only the keys are later passed on to the refresh.
	 */
	private HashMap<Long, List<Integer>> deleteMap;
	private OnRequestedListChangeListener onProductsRequestedListener;
	
	public DialogRemoveRequests(HashMap<Long, List<Integer>> deleteMap){
		this.deleteMap = deleteMap;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		//pega do arquivo XML da Dialog
		View view = inflater.inflate(R.layout.delete_requests_dialog, container, false);
		
		getDialog().setTitle("Remoção de Pedidos");
		
		Button confirmButton = (Button) view.findViewById(R.id.btnConfirm);
		final EditText txtUser = (EditText) view.findViewById(R.id.txtUser);
		final EditText txtPass = (EditText) view.findViewById(R.id.txtPassword);
		
		confirmButton.setOnClickListener(new View.OnClickListener(){
		
			@Override
			public void onClick(View v) {
				
				final String user = txtUser.getText().toString();
				final String pass = txtPass.getText().toString();
				
				// Both fields must be non-empty; otherwise the click does nothing and the dialog
				// stays open.
				if ( !(user.equals("") || pass.equals("") ) ) {
				
					onProductsRequestedListener.onRequestsChanging();
					
					// A fresh bundle carries only the credentials and the device read from the
					// intent, not the other extras.
					Bundle bundle = new Bundle();
					
					bundle.putString("idUser", user );
					bundle.putString("passUser", pass );
					bundle.putString("device", DialogRemoveRequests.this.getActivity().getIntent().getStringExtra("device") );
					
					RemovePrintedRequestsTask removeTask = new RemovePrintedRequestsTask(DialogRemoveRequests.this.getActivity(), bundle, deleteMap, new OnCompleteTaskListener(){
			
						@Override
						public void onCompleteTask(Object dados) {
							// The refresh gets its own copy of the activity's extras, separate
							// from the credentials bundle.
							Bundle bundle = new Bundle(DialogRemoveRequests.this.getActivity().getIntent().getExtras());
							RefreshTabsTask refreshTask = new RefreshTabsTask(DialogRemoveRequests.this.getActivity(), 
									bundle, new ArrayList<Long>(deleteMap.keySet()), new OnCompleteTaskListener(){
				
								@Override
								public void onCompleteTask(Object dados) {
									// The refresh result must be a Boolean, or this cast throws
									// ClassCastException. The dialog is dismissed only after the
									// listener returns.
									onProductsRequestedListener.onAllTabChanged((Boolean)dados);
									DialogRemoveRequests.this.dismiss();
								}
							});
				
							refreshTask.execute();
						}
			
					});
					removeTask.execute();
				}
			}
		});
		
		Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogRemoveRequests.this.dismiss();
				
			}
		});
		
		return view;
	
	}

	@Override
	public void onAttach(final Activity activity){
		super.onAttach(activity);

		try{
			onProductsRequestedListener = (OnRequestedListChangeListener) activity;
		} catch (final ClassCastException e){
			throw new ClassCastException(
					"A activity precisa implementar OnProductsRequestedListener");
		}
	}
}
