/*
 * Login screen. Pressing the button reads the user and password, works out the device id (the
 * Wi-Fi IP, or the MAC without colons in upper case when "database_mac" is set), and then starts
 * GetConfigurationsTask and LoginTask one after the other with the same three arguments. The
 * configurations callback fills the shared configurations object. A successful login passes that
 * object, as it stands when the login callback runs, to the SERVICE_MENU activity together with
 * the credentials and a Service that holds the device and the operator nickname. The options menu
 * opens settings.
 */
package br.com.obdaza.natidroidv2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.data.Configurations;
import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.task.GetConfigurationsTask;
import br.com.obdaza.natidroidv2.task.LoginTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;
import br.com.obdaza.natidroidv2.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {

    private EditText txtUser;
    private EditText txtPass;
	/**
	 * Kept so the focus listener can change the soft-input mode.
	 */
	private Window win;

	public String mac;
	public String device;
	public String macDevice;
	/**
	 * Fallback for the "database_mac" read; a value read on one click stays as the default for the
	 * next.
	 */
	boolean isMAC = false;

    /**
     * Filled by the configurations task and sent to the next screen as an intent extra.
     */
    private Configurations configurations;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        win = getWindow();

        txtUser = (EditText) findViewById(R.id.txtUser);
        txtPass = (EditText) findViewById(R.id.txtPass);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(onLogin());
        btnLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the login button gains focus, the keyboard is asked to stay visible.
                if (hasFocus)
                    win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            }
        });
        
        // The last request wins, so the user field ends up focused.
        txtPass.requestFocus();
        txtUser.requestFocus();

		configurations = new Configurations();

        TextView labelVersao = (TextView)findViewById(R.id.login_lbl_version);
        try
        {
            // If the package info lookup fails, the error is only printed and the label keeps its
            // layout text.
            labelVersao.setText("Versão "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private View.OnClickListener onLogin()
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final String user = txtUser.getText().toString();
                final String pass = txtPass.getText().toString();
                // Sets macDevice as a side effect, which the next line depends on.
                device = recoverDevideIdentification();

                mac = macDevice.replace(":", "").trim().toUpperCase();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);

                try {
                    // getBoolean throws when the key holds another type; the exception is only
                    // logged and isMAC keeps its value.
                    isMAC = prefs.getBoolean("database_mac", isMAC);
                }catch (Exception e){
                    Log.d("onLogin", e.toString());
                }
                if(isMAC){
                    device = mac;
                }

                // Both fields must be non-empty; otherwise only a toast is shown and no task
                // starts.
                if (!user.equals("") && !pass.equals(""))
                {
                    OnCompleteTaskListener loadConfigurationsListener = new OnCompleteTaskListener() {
                        @Override
                        public void onCompleteTask(Object arg) {
                            // With no result, configurations keeps its default values.
                            if(arg == null || arg == "") return;

                            JSONObject cfgObject = (JSONObject)arg;
                            try {
                                // Each getter throws if its key is missing, so fields set before
                                // the failing key stay set; if "nrMenuIniciarAtendimento" is
                                // absent, only the character limit changes.
                                configurations.numeroMaximoCaracteresComanda = cfgObject.getInt("nrMaximoCaracteresComanda");
                                configurations.tipoMenuIniciarAtendimento = cfgObject.getInt("nrMenuIniciarAtendimento");
                                configurations.flLeitorObrigatorio = cfgObject.getBoolean("flLeitorObrigatorio");
                            } catch(JSONException e) { e.printStackTrace(); }
                        }
                    };

                    GetConfigurationsTask cfgTask = new GetConfigurationsTask(LoginActivity.this, loadConfigurationsListener);
                    // Arguments go in the order user, password, device, the same order LoginTask
                    // receives below.
                    cfgTask.execute(user, pass, device);

                    OnCompleteTaskListener listener = new OnCompleteTaskListener() {

                        @Override
                        public void onCompleteTask(Object arg) {
                            // The login result's text becomes the operator nickname; a null result
                            // means login failed and the screen stays as it is.
                            if (arg != null && !user.toString().equals("")) {
                                // The fields are cleared so that returning to this screen shows an
                                // empty form.
                                txtUser.setText("");
                                txtPass.setText("");
                                // Starts the service menu by its intent action, within this app
                                // only, passing the credentials and device id on.
                                Intent intent = new Intent("SERVICE_MENU");
                                intent.setPackage(getPackageName());
                                Service service = new Service();
                                service.device = device ;
                                service.nickOperator = arg.toString();
                                intent.putExtra("idUser", user);
                                intent.putExtra("passUser", pass);
                                intent.putExtra("service", service);
                                intent.putExtra("device", device);
                                intent.putExtra("configurations", configurations);
                                startActivity(intent);
                            }
                        }
                    };

                    LoginTask login = new LoginTask(LoginActivity.this, listener);
                    // Runs with the same device id that was given to the configurations task.
                    login.execute(user, pass, device);
                } else {
                    Toast.makeText(LoginActivity.this, "Informe usuário e senha", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Unlike the settings screen, this version keeps the fixed address that newer platforms report
     * in place of the MAC; only a missing MAC is read from the interface.
     */
    private String recoverDevideIdentification() {

        // Same conversion as the settings screen: the IP is returned and macDevice is set as a
        // side effect.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();

        int ipAddres = info.getIpAddress();
        macDevice = info.getMacAddress();
        // With Wi-Fi off some platforms give no MAC at all; the interface is read instead.
        if (macDevice == null)
            macDevice = DeviceInfo.getMacAddr();
        String ipString = (ipAddres & 0xff) + "." + (ipAddres >> 8 & 0xff) + "." + (ipAddres >> 16 & 0xff) + "."
                + (ipAddres >> 24 & 0xff);

        return ipString;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.configuration, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_settings_menu: {
                // Starts whatever activity handles the CONFIGURATION action.
                startActivity(new Intent("CONFIGURATION"));
                return true;
            }

            // Other items are handled by the default implementation.
            default: return super.onMenuItemSelected(featureId, item);
        }
    }
}
