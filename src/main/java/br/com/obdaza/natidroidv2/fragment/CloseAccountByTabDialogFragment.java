/*
 * Asks for a tab number and a people count, plus a table field when this is the first tab, then
 * chains two tasks. ChangeServiceNumberPeopleTask updates the count, and its callback runs
 * CloseAccountByTabTask, whose completion tells the host activity through onAccountClosed. The
 * host must implement OnRequestedListChangeListener, which onAttach checks. Both tasks receive the
 * extras bundle taken from the activity's intent, with the entered values added.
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
import br.com.obdaza.natidroidv2.task.ChangeServiceNumberPeopleTask;
import br.com.obdaza.natidroidv2.task.CloseAccountByTabTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;

@SuppressLint("ValidFragment")
public class CloseAccountByTabDialogFragment extends DialogFragment {
	public Bundle mBundle;
	public Activity mActivity;
	public boolean isFirstTab;
	public OnRequestedListChangeListener onProductsRequestedListener;
	
	public CloseAccountByTabDialogFragment(boolean isFirstTab){
		this.isFirstTab = isFirstTab;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		//pega do arquivo XML da Dialog
		View view = inflater.inflate(R.layout.insert_tab_dialog, container, false);

		getDialog().setTitle("Informe os dados abaixo");
		
		final EditText txtTab = (EditText) view.findViewById(R.id.txtTab);
		final EditText txtTable = (EditText) view.findViewById(R.id.txtTable);
		final EditText txtNumberPeople = (EditText) view.findViewById(R.id.txtNumberPeople);
		
		txtNumberPeople.setVisibility(View.VISIBLE);
		
		mBundle = getActivity().getIntent().getExtras();
		mActivity = getActivity();
		
		// The table field is offered only when the dialog is opened for the first tab.
		if(!isFirstTab){
			txtTable.setVisibility(View.GONE);
		}
		
		Button btnConfirm = (Button)view.findViewById(R.id.btnConfirm);
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final String tab = txtTab.getText().toString();
				
				// An empty tab leaves the dialog open and starts nothing.
				if(!tab.equals("")){
					
					String nrPeople = txtNumberPeople.getText().toString();
					
					// A blank count becomes "1". Text that is not an integer, such as "2a", makes
					// Integer.parseInt below throw NumberFormatException.
					if(nrPeople.length() == 0 || nrPeople.equals("") || nrPeople == null){
						nrPeople = "1";
					}
					
					// These values are written before either task is created, so both tasks get
					// the same bundle holding them.
					mBundle.putString("idTab", tab);
					mBundle.putBoolean("isFirst", isFirstTab);
					mBundle.putInt("nrPeople", Integer.parseInt(nrPeople));
					
					// The people count is updated first; the account is closed only in its
					// callback, whatever that task returns. The dialog is dismissed there once:
					// a second dismiss finds no fragment manager.
					final ChangeServiceNumberPeopleTask peopleTask = new ChangeServiceNumberPeopleTask(mActivity, mBundle, new OnCompleteTaskListener() {
						
						@Override
						public void onCompleteTask(Object dados) {

							CloseAccountByTabDialogFragment.this.dismiss();
							
							final CloseAccountByTabTask task = new CloseAccountByTabTask(mActivity, mBundle, new OnCompleteTaskListener() {
								
								@Override
								public void onCompleteTask(Object result) {
									onProductsRequestedListener.onAccountClosed();
								}
							});
							task.execute();
							
						}
					});
					peopleTask.execute();
					
				}
				
			}
		});
		
		Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog and then also steps the host activity back.
				CloseAccountByTabDialogFragment.this.dismiss();
				getActivity().onBackPressed();
				
			}
		});
		
		return view;
	
	}

	@Override
	public void onAttach(final Activity activity){
		super.onAttach(activity);

		try{
			// Fails at attach time with a ClassCastException when the activity can't receive
			// onAccountClosed.
			onProductsRequestedListener = (OnRequestedListChangeListener) activity;
		} catch (final ClassCastException e){
			throw new ClassCastException("A activity precisa implementar OnProductsRequestedListener");
		}
	}
}
