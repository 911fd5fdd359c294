/*
 * Builds an AlertDialog that lists tabs with check marks from CheckTabsAdapter. Confirm puts the
 * checked tab into the activity's extras under "tab" and runs RemoveTabTask with an empty
 * completion listener; cancel dismisses the fragment.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.adapter.CheckTabsAdapter;
import br.com.obdaza.natidroidv2.task.JSONPostRequestsTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;

import org.json.JSONStringer;

public class DialogRemoveTab extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // The list is built in code and given to the dialog through setView, so no layout is
	    // inflated.
	    ListView listView = new ListView(this.getActivity());
	    
	    final CheckTabsAdapter adapter = new CheckTabsAdapter(this.getActivity());
	    
	    listView.setAdapter(adapter);
	    
	    AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity())
        .setTitle("Selecione a Comanda")
        .setView(listView)
          .setPositiveButton(getString(R.string.global_confirmar), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              // Both the extras and the checked tab are read at click time, after the user has
              // made a choice.
              Bundle b = DialogRemoveTab.this.getActivity().getIntent().getExtras();
              b.putString("tab", adapter.getCheckedTab() );
              
              RemoveTabTask removeTask = new RemoveTabTask(DialogRemoveTab.this.getActivity(), b, new OnCompleteTaskListener() {

                @Override
                public void onCompleteTask(Object dados) {
                }
                
              });
              
              removeTask.execute();
            }
          })
          .setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              DialogRemoveTab.this.dismiss();
            }
          });
          
	    // Builder.show creates the AlertDialog, displays it and returns it, so the dialog handed
	    // back is already showing.
	    return alert.show();
	    
	}
	
	/**
	 * Subclass of JSONPostRequestsTask. Its two constructors forward the context and, in the
	 * second, the completion listener.
	 */
	private class RemoveTabTask extends JSONPostRequestsTask{

    public RemoveTabTask(Context context, Bundle bundle) {
      super(context);
    }
    
    public RemoveTabTask(Context context, Bundle bundle, OnCompleteTaskListener onCompleteTaskListener) {
      super(context, onCompleteTaskListener);
    }

    @Override
    public JSONStringer getServiceArgs() {
      return null;
    }

    @Override
    public Object execute(String result) {
      return null;
    }

    @Override
    public String getServiceUrl() {
      return null;
    }

    @Override
    public String progressMessage() {
      return null;
    }
	  
	}
	
}
