/*
 * Builds an AlertDialog that asks for a destination table number and starts TransferTableTask for
 * the Service given to the constructor. The task receives the activity intent's extras plus the
 * typed table and the Service. When the task completes, the action bar subtitle is set from the
 * Service's tableNumber, and a value of 0 shows N/A. On large screens the message and button text
 * is enlarged.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;
import br.com.obdaza.natidroidv2.task.TransferTableTask;

@SuppressLint("ValidFragment")
public class DialogTransferTable extends DialogFragment{
		
	private Service mService;
	
	public DialogTransferTable(Service mService){
		this.mService = mService;		
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		
		final EditText input = new EditText(getActivity());
		// A numeric keyboard is requested, but an empty entry is still sent as an empty string.
		input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
		input.setHint("Mesa");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTextTheme);
		builder.setTitle("Transferência de Mesa").setMessage("Selecione a mesa de destino").setView(input)
		   .setPositiveButton(getString(R.string.global_confirmar), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The action bar is fetched now and captured, so the completion callback can
				// update it after this dialog is gone.
				final ActionBar AB = getActivity().getActionBar();
				Bundle params = getActivity().getIntent().getExtras();
				params.putString("table", input.getText().toString());
				params.putSerializable("service", mService);
				new TransferTableTask(getActivity(), params, new OnCompleteTaskListener() {
					
					@Override
					public void onCompleteTask(Object content) {
						// The subtitle reads tableNumber from the Service object held by this
						// dialog; 0 is shown as N/A.
						AB.setSubtitle("Mesa: "+(mService.tableNumber == 0 ? "N/A" : mService.tableNumber));				
					}
				}).execute();						
				// The dialog closes at once, without waiting for the transfer task to finish.
				dialog.dismiss();
			}
		   }).setNegativeButton(getString(R.string.global_cancel),new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(final DialogInterface dialog, final int which) {				
				dialog.dismiss();				
			}
		   });
		AlertDialog dialog = builder.create();
		// The dialog is shown before its views are resized, because the message view and the
		// buttons are looked up on the live dialog.
		dialog.show();
		
		// Large and extra-large screens get bigger text
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
	    	((TextView)dialog.findViewById(android.R.id.message)).setTextSize(25);
	    	(dialog.getButton(DialogInterface.BUTTON_POSITIVE)).setTextSize(25);
	    	(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).setTextSize(25);
	    }
		return dialog;
	}
		
}
