/*
 * Shows a dialog that asks for a table number and runs InitServiceByTableTask with it, using the
 * extras of the Intent given to the constructor. The table field keeps a fixed width of zeros,
 * with digits entering from the right. A true task result is reported to the host activity and
 * closes the dialog; a false result leaves the dialog open for another try.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.data.Configurations;
import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.task.InitServiceByTableTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;

@SuppressLint("ValidFragment")
public class InsertTableDialogFragmentHoneyComb extends DialogFragment {

    private Bundle mBundle;
    private OnRequestedListChangeListener onProductsRequestedListener;
    private Service service;
    private Activity mActivity;
    private Configurations config;
    private boolean isFirstTab;
    private String sourceTable, destinyTable;
    private SharedPreferences prefs;
    /**
     * Provides the initial service and the extras bundle passed to the task. It is separate from
     * the host activity's own intent, which is read into mBundle.
     */
    private Intent intent;

    /**
     * Both values are kept in fields instead of fragment arguments, which the class-level
     * ValidFragment suppression allows.
     */
    public InsertTableDialogFragmentHoneyComb(boolean isFirsTab, Intent intent) {
        this.isFirstTab = isFirsTab;
        this.intent = intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.insert_tab_dialog_honeycomb, container, false);

        getDialog().setTitle("Informe os dados abaixo");

        // On confirm this is replaced by the service found in the activity's extras.
        service = (Service) intent.getSerializableExtra("service");

        final EditText txtTable = (EditText) v.findViewById(R.id.txtTable);
        txtTable.setInputType(InputType.TYPE_CLASS_NUMBER);
        txtTable.requestFocus();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mBundle = getActivity().getIntent().getExtras();
        mActivity = getActivity();
        // This cast is unchecked, so a host activity that does not implement
        // OnRequestedListChangeListener makes it throw ClassCastException.
        onProductsRequestedListener = (OnRequestedListChangeListener) mActivity;

        txtTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // config is loaded only here, on a tap into an empty field, which is also the only
                // place the watcher that reads config gets installed. The field is filled with N
                // zeros (N = numeroMaximoCaracteresComanda) and limited to N+1 characters.
                if(txtTable.getText().toString().isEmpty()){

                    config = (Configurations)mBundle.getSerializable("configurations");

                    String numeroMesa = "";

                    for(int i = 0; i< config.numeroMaximoCaracteresComanda; i++){
                        numeroMesa += "0";
                    }

                    txtTable.setText(numeroMesa);

                    //setando cursor ao final do texto
                    txtTable.setSelection(txtTable.getText().length());

                    txtTable.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(txtTable.getText().length() + 1)});

                    setMaximoCaracteresTextWatcher(txtTable);

                }
            }
        });

        // Keeps only the size bits of screenLayout; on large screens the title text is set to 40.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            ((TextView) getDialog().findViewById(android.R.id.title)).setTextSize(40);
        }

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Besides closing the dialog, this hands a back press to the host activity.
                dismiss();
                getActivity().onBackPressed();
            }
        });

        Button btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                onProductsRequestedListener.onRequestsChanging();
                // The typed table goes to the task. The "isFirst" key is set on mBundle, but the
                // task below is given intent.getExtras().
                destinyTable = txtTable.getText().toString().equals("") ? "0" : txtTable.getText().toString();
                mBundle.putBoolean("isFirst", isFirstTab);

                service = (Service) mBundle.getSerializable("service");

                OnCompleteTaskListener listener = new OnCompleteTaskListener() {

                    @Override
                    public void onCompleteTask(Object object) {
                        // The task's result must be a Boolean. If it is false, the host is not
                        // notified and the dialog stays open.
                        Boolean success = (Boolean) object;
                        if (success) {
                            onProductsRequestedListener.onAllTabChanged(success);
                            dismiss();
                        }
                    }
                };
                // When no table was typed, "0" is what gets sent.
                new InitServiceByTableTask(mActivity, intent.getExtras(), listener)
                        .execute(destinyTable);

            }
        });

        return v;
    }

    /**
     * Applies the same width rule as the tab dialog. With N = 3, typing 5 into "012" gives "0125",
     * which is trimmed to "125"; deleting from "125" leaves "12", which is padded back to "012".
     * editando makes the nested afterTextChanged fired by setTextKeepState do nothing.
     */
    private void setMaximoCaracteresTextWatcher(final EditText et) {
        et.addTextChangedListener(new TextWatcher() {

            private boolean editando = false;
            private String numeroMesa;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                String mascara = "";

                if (!editando) {

                    numeroMesa = et.getText().toString();

                    editando = !editando;

                    if (numeroMesa.length() == config.numeroMaximoCaracteresComanda + 1) {
                        numeroMesa = numeroMesa.substring(1, numeroMesa.length());
                    } else if (numeroMesa.length() < config.numeroMaximoCaracteresComanda) {

                        mascara += "0";

                        numeroMesa = mascara + numeroMesa;
                    }
                    if (numeroMesa.length() > 0) {
                        et.setTextKeepState(numeroMesa, EditText.BufferType.EDITABLE);
                        et.setSelection(numeroMesa.length());
                    }

                    editando = !editando;
                }
            }
        });
    }

}
