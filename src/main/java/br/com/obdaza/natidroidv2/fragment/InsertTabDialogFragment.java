/*
 * Shows a dialog that asks for a tab number, which can be typed or read by the barcode scanner.
 * When it opens the first tab, it also asks for a table number. On confirm it runs
 * InitServiceByTabTask, which reports -1 or the table the tab is currently on. If that table
 * matches the target, the tab's requests are refreshed; otherwise showConfirmDialog offers to
 * transfer the tab. Each task result goes back to the host activity through the
 * OnRequestedListChangeListener captured in onAttach. The tab field keeps a fixed width of zeros,
 * with new digits entering from the right.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.CaptureActivityAnyOrientation;
import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.data.Configurations;
import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.task.FinishServiceTask;
import br.com.obdaza.natidroidv2.task.InitServiceByTabTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;
import br.com.obdaza.natidroidv2.task.RefreshTabRequestsTask;
import br.com.obdaza.natidroidv2.task.TransferTableTask;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

@SuppressLint("ValidFragment")
public final class InsertTabDialogFragment extends DialogFragment {

    private EditText txtTab;
    private ImageButton btnCamera;
    /**
     * Holds the host activity's intent extras. The code reads credentials, device, configuration
     * and service from it, and writes the tab, flags and target table into it before handing it to
     * the tasks.
     */
    private Bundle mBundle;
    /**
     * Set in onAttach. It receives onRequestsChanging before each lookup and onAllTabChanged at
     * the end of each task chain.
     */
    private OnRequestedListChangeListener onProductsRequestedListener;
    /**
     * Read from mBundle on confirm. Its tableNumber is either set from or copied into
     * destinyTable, and it is replaced by a new Service once the tab's service is finished.
     */
    private Service service;
    private Activity mActivity;
    private Button btnConfirm;
    /**
     * Supplies the tab width numeroMaximoCaracteresComanda and flLeitorObrigatorio, which makes
     * scanning mandatory.
     */
    private Configurations config;
    /**
     * When true, the table field is shown and its value becomes the service's table. When false,
     * the field is hidden, the table comes from the service, and a successful scan confirms at
     * once.
     */
    private boolean isFirstTab;
    /**
     * sourceTable is the table the tab is on, as reported by InitServiceByTabTask. destinyTable is
     * where the tab should end up, and is "0" when the table field is left empty.
     */
    String sourceTable, destinyTable;
    SharedPreferences prefs;

    /**
     * The flag is kept in a field set by this constructor instead of in fragment arguments, which
     * is what the ValidFragment suppression allows.
     */
    @SuppressLint("ValidFragment")
    public InsertTabDialogFragment(boolean isFirsTab) {
        this.isFirstTab = isFirsTab;
    }

    /**
     * Wires every control of the dialog. The activity's extras must hold a Configurations under
     * "configurations", because config is dereferenced here and in the listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.insert_tab_dialog, container, false);

        getDialog().setTitle("Informe os dados abaixo");

        // Keeps only the size bits of screenLayout. On large and extra-large screens the dialog
        // title text is set to 40.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            ((TextView) getDialog().findViewById(android.R.id.title)).setTextSize(40);
        }

        this.txtTab = (EditText) v.findViewById(R.id.txtTab);
        final EditText txtTable = (EditText) v.findViewById(R.id.txtTable);

        btnCamera = (ImageButton) v.findViewById(R.id.btnCam);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mBundle = getActivity().getIntent().getExtras();

        config = (Configurations)mBundle.getSerializable("configurations");

        mActivity = getActivity();

        // Only a first tab needs a typed table; otherwise the target table is taken from the
        // existing service.
        if (!isFirstTab) {
            txtTable.setVisibility(View.GONE);
        }

        btnCamera.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // forSupportFragment routes the scan result to this fragment's onActivityResult
                // instead of the activity's.
                IntentIntegrator scanIntegrator = IntentIntegrator.forSupportFragment(InsertTabDialogFragment.this);
                scanIntegrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
                scanIntegrator.setOrientationLocked(false);
                scanIntegrator.setPrompt("Centralize o código de barras da comanda");
                scanIntegrator.initiateScan();
            }
        });


        // On a tap into an empty field, fills in N zeros (N = numeroMaximoCaracteresComanda), puts
        // the cursor at the end, and installs the watcher that keeps that width.
        txtTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(txtTab.getText().toString().isEmpty()){

                    String numeroComada = "";

                    for(int i = 0; i< config.numeroMaximoCaracteresComanda; i++){
                        numeroComada += "0";
                    }

                    txtTab.setText(numeroComada);

                    //setando cursor ao final do texto
                    txtTab.setSelection(txtTab.getText().length());

                    // A limit of N+1 leaves room for exactly one newly typed digit, which the
                    // watcher then shifts in. With N = 0 the field stays empty and no limit is
                    // set.
                    if (txtTab.getText().length() != 0) {
                        txtTab.setFilters(new InputFilter[]{
                                new InputFilter.LengthFilter(txtTab.getText().length() + 1)});
                    }

                    setMaximoCaracteresTextWatcher(txtTab);

                }
            }
        });


        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Besides closing the dialog, this hands a back press to the host activity.
                dismiss();
                getActivity().onBackPressed();
            }
        });

        btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final String tab = txtTab.getText().toString();
                destinyTable = txtTable.getText().toString().equals("") ? "0" : txtTable.getText().toString();

                // Without a tab number nothing happens, while an empty table field falls back to
                // "0".
                if (tab.equals("")) {
                    return;
                }

                // The host is told a change is starting before the asynchronous lookup. "tab" and
                // "isFirst" are put into the same bundle that is passed to InitServiceByTabTask.
                onProductsRequestedListener.onRequestsChanging();
                mBundle.putString("tab", tab);
                mBundle.putBoolean("isFirst", isFirstTab);

                service = (Service) mBundle.getSerializable("service");

                OnCompleteTaskListener listener = new OnCompleteTaskListener() {

                    @Override
                    public void onCompleteTask(Object object) {
                        // The result must be an Integer. -1 closes the dialog with a failed
                        // change; any other value is the table the tab is currently on.
                        if ((Integer) object == -1) {
                            dismiss();
                            onProductsRequestedListener.onAllTabChanged(false);
                        } else {

                            // For example, on a first tab with "12" typed: a result of 12 just
                            // refreshes the requests, while a result of 5 asks whether to move the
                            // tab from table 5 to table 12.
                            if (isFirstTab) {
                                service.tableNumber = Integer.parseInt(destinyTable);
                            } else {
                                destinyTable = Integer.toString(service.tableNumber);
                            }

                            sourceTable = object.toString();

                            if (sourceTable.equals(destinyTable)) {
                                OnCompleteTaskListener refreshListener = new OnCompleteTaskListener() {
                                    @Override
                                    public void onCompleteTask(Object object) {
                                        onProductsRequestedListener.onAllTabChanged((Boolean) object);
                                        dismiss();
                                    }
                                };

                                // The refresh uses the stored user, password and device, the tab,
                                // and the validate_tab preference, which counts as true when it is
                                // unset. Its Boolean result goes to onAllTabChanged.
                                new RefreshTabRequestsTask(mActivity, refreshListener)
                                        .execute(
                                                mBundle.getString("idUser"),
                                                mBundle.getString("passUser"),
                                                mBundle.getString("device"),
                                                tab, Boolean.toString(prefs.getBoolean("validate_tab", true)));
                            } else {
                                showConfirmDialog(tab);
                            }
                        }
                    }
                };
                new InitServiceByTabTask(mActivity, mBundle, listener)
                        .execute();
            }
        });

        // When scanning is mandatory, the scanner opens at once and typing is disabled, so the tab
        // field can only be filled by onActivityResult.
        if(config.flLeitorObrigatorio){
            btnCamera.performClick();
            txtTab.setEnabled(false);
            txtTab.setInputType(InputType.TYPE_NULL);
        }

        return v;
    }


    /**
     * Keeps the field at N = numeroMaximoCaracteresComanda characters, with digits entering from
     * the right. With N = 4, typing 7 into "0000" gives "00007", whose first character is dropped
     * to leave "0007". Deleting from "0007" leaves "007", and one zero is prepended to restore
     * "0007". The setTextKeepState call fires afterTextChanged again, so editando is set around it
     * to make that nested call do nothing.
     */
    private void setMaximoCaracteresTextWatcher(final EditText et) {
        et.addTextChangedListener(new TextWatcher() {

            private boolean editando = false;
            private String numeroComanda;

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

                    numeroComanda = et.getText().toString();

                    editando = !editando;

                    if (numeroComanda.length() == config.numeroMaximoCaracteresComanda + 1) {
                        numeroComanda = numeroComanda.substring(1, numeroComanda.length());
                    } else if (numeroComanda.length() < config.numeroMaximoCaracteresComanda) {

                        mascara += "0";

                        numeroComanda = mascara + numeroComanda;
                    }
                    if (numeroComanda.length() > 0) {
                        et.setTextKeepState(numeroComanda, EditText.BufferType.EDITABLE);
                        et.setSelection(numeroComanda.length());
                    }

                    editando = !editando;
                }
            }
        });
    }


    /**
     * Asks whether to move the tab from sourceTable to destinyTable. Both branches build the same
     * dialog with the same actions; on API levels 11 to 13 the negative button is added before the
     * positive one, and elsewhere after it.
     */
    public void showConfirmDialog(final String tab) {
        if (Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12 || Build.VERSION.SDK_INT == 13) {

            new AlertDialog.Builder(mActivity)
                    .setMessage("A comanda solicitada esta alocada para a mesa " + sourceTable + " deseja transferi-la?")
                    .setNegativeButton(getString(R.string.global_cancel),
                            new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface dialog,
                                                    int which) {
                                    // Declining finishes the tab's service. FinishServiceTask gets
                                    // the tab as an integer, and parseInt throws
                                    // NumberFormatException on text that is not a number. The
                                    // fragment's service is then reset to a new Service before the
                                    // host is notified and both dialogs close.
                                    mBundle.putBoolean("validateTab", true);

                                    new FinishServiceTask(mActivity, mBundle,
                                            new Integer[]{Integer.parseInt(tab)},
                                            new OnCompleteTaskListener() {

                                                @Override
                                                public void onCompleteTask(
                                                        Object object) {
                                                    service = new Service();
                                                    onProductsRequestedListener
                                                            .onAllTabChanged((Boolean) object);
                                                    dialog.dismiss();
                                                    dismiss();
                                                }
                                            })
                                            .execute();
                                }
                            })
                    .setPositiveButton(getString(R.string.global_confirmar),
                            new DialogInterface.OnClickListener() {
                                // Accepting first refreshes the tab's requests with validation
                                // forced to "true", whatever the preference says. Only after that
                                // refresh finishes, and ignoring its result, is destinyTable
                                // stored under "table" and TransferTableTask run. That task's
                                // Boolean result goes to onAllTabChanged, and then both dialogs
                                // close.
                                public void onClick(final DialogInterface dialog, int which) {
                                    OnCompleteTaskListener refreshListener = new OnCompleteTaskListener() {
                                        @Override
                                        public void onCompleteTask(Object object) {
                                            mBundle.putString("table", destinyTable);
                                            new TransferTableTask(mActivity, mBundle,
                                                    new OnCompleteTaskListener() {
                                                        @Override
                                                        public void onCompleteTask(
                                                                Object object) {
                                                            onProductsRequestedListener
                                                                    .onAllTabChanged((Boolean) object);
                                                            dialog.dismiss();
                                                            dismiss();
                                                        }

                                                    }).execute();
                                        }
                                    };
                                    new RefreshTabRequestsTask(mActivity, refreshListener)
                                            .execute(
                                                    mBundle.getString("idUser"),
                                                    mBundle.getString("passUser"),
                                                    mBundle.getString("device"),
                                                    tab, "true");
                                }
                            })
                    .show();
        } else {
            new AlertDialog.Builder(mActivity)
                    .setMessage("A comanda solicitada esta alocada para a mesa " + sourceTable + " deseja transferi-la?")
                    .setPositiveButton(getString(R.string.global_confirmar),
                            new DialogInterface.OnClickListener() {
                                // Same refresh-then-transfer chain as in the API 11 to 13 branch.
                                public void onClick(final DialogInterface dialog, int which) {
                                    OnCompleteTaskListener refreshListener = new OnCompleteTaskListener() {
                                        @Override
                                        public void onCompleteTask(Object object) {
                                            mBundle.putString("table", destinyTable);
                                            new TransferTableTask(mActivity, mBundle,
                                                    new OnCompleteTaskListener() {
                                                        @Override
                                                        public void onCompleteTask(
                                                                Object object) {
                                                            onProductsRequestedListener
                                                                    .onAllTabChanged((Boolean) object);
                                                            dialog.dismiss();
                                                            dismiss();
                                                        }

                                                    }).execute();
                                        }
                                    };
                                    new RefreshTabRequestsTask(mActivity, refreshListener)
                                            .execute(
                                                    mBundle.getString("idUser"),
                                                    mBundle.getString("passUser"),
                                                    mBundle.getString("device"),
                                                    tab, "true");
                                }
                            })
                    .setNegativeButton(getString(R.string.global_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    int which) {

                                    // Same finish-and-reset path as in the API 11 to 13 branch.
                                    mBundle.putBoolean("validateTab", true);

                                    new FinishServiceTask(mActivity, mBundle,
                                            new Integer[]{Integer.parseInt(tab)},
                                            new OnCompleteTaskListener() {

                                                @Override
                                                public void onCompleteTask(
                                                        Object object) {
                                                    service = new Service();
                                                    onProductsRequestedListener
                                                            .onAllTabChanged((Boolean) object);
                                                    dialog.dismiss();
                                                    dismiss();
                                                }
                                            })
                                            .execute();


                                }
                            })
                    .show();
        }
    }

    /**
     * Throws a ClassCastException if the host activity does not implement
     * OnRequestedListChangeListener. The confirm button and every task callback rely on this
     * field.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onProductsRequestedListener = (OnRequestedListChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("A activity precisa implementar OnProductsRequestedListener");
        }
    }

    /**
     * A cancelled scan has no contents and changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (scanningResult != null && scanningResult.getContents() != null) {
            // Each 'W' and '@' becomes a space and then the ends are trimmed, so "W123@" becomes
            // "123".
            String scanContent = scanningResult.getContents().replace('W', ' ').replace('@', ' ').trim();

            // An empty code, or one longer than 6 characters, clears the field and shows a toast
            // instead of being used.
            if (scanContent.length() == 0 || scanContent.length() > 6) {
                txtTab.getText().clear();
                Toast.makeText(getActivity(), "Código inválido!", Toast.LENGTH_SHORT).show();
            } else {
                txtTab.setText(scanContent);

                // A tab that is not the first needs no typed table, so a valid scan submits it
                // straight away.
                if(!isFirstTab){
                    btnConfirm.performClick();
                }
            }
        }
    }

}
