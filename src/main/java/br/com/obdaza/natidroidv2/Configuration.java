/*
 * Settings screen: the activity swaps in ConfigurationFragment, which builds its preferences from
 * R.xml.configuration. At creation the fragment calls recoverDevideIdentification, which returns
 * the Wi-Fi IP and sets macDevice as a side effect. The MAC becomes the summary of "database_mac",
 * and the IP is used by the connection test. The register preference asks for a number of up to
 * three digits and sends "NATIDroid" plus that number through AdicionarDispositivoTask, with the
 * IP or the MAC as the device id depending on the "database_mac" setting.
 */
package br.com.obdaza.natidroidv2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.task.AdicionarDispositivoTask;
import br.com.obdaza.natidroidv2.task.ConnectionTestTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;
import br.com.obdaza.natidroidv2.util.DeviceInfo;

public class Configuration extends PreferenceActivity {
	
	public static class ConfigurationFragment extends PreferenceFragment {
		
		public String mac;
		public String device;
		/**
		 * Set only by recoverDevideIdentification, so that method must run before this is read.
		 */
		public String macDevice;
		public String ipDevice;
		public String nameDevice;
		/**
		 * Starts false and serves as the fallback when the "database_mac" preference cannot be
		 * read.
		 */
		public boolean isMAC;

		public SharedPreferences prefs;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.configuration);
			// Called before the summary is set below so that macDevice is already filled in.
			ipDevice = recoverDevideIdentification();

			Preference nameDevicePref = (Preference)findPreference("database_name_device");
			nameDevicePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			    public boolean onPreferenceClick(Preference preference) {
			    	try {

				        LinearLayout layout = new LinearLayout(getActivity());
				        layout.setOrientation(LinearLayout.VERTICAL);
				            	
						final EditText input = new EditText(getActivity());
						input.setHint("NATIDroid");
						input.setTextSize(25);
						input.setMaxLines(1);
						// The field takes at most three characters on a numeric keyboard; typing
						// 12 gives the name "NATIDroid12", and an empty field gives plain
						// "NATIDroid".
						input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
	    		        input.setInputType(InputType.TYPE_CLASS_NUMBER);
	    		        layout.addView(input);

		    			Context ctx = new ContextThemeWrapper(getActivity(), R.style.AppTextTheme);
						TextView title = new TextView(ctx);	
						title.setText("Cadastrar NATIDroid");
						title.setPadding(10, 10, 10, 10);
			    		title.setTextSize(25);
		    		        
			            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    	builder.setCustomTitle(title).setMessage("Informe o número do NATIDroid")
				    	.setView(layout)
				    	.setNegativeButton(getString( R.string.global_cancel), new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int id) {
				    			dialog.dismiss();
				    		}
				    	})
				        .setPositiveButton(getString(R.string.global_confirmar), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            	Bundle paramToAdd;
				            	// The IP and MAC are read again on confirm, so the id sent
				            	// reflects the network at that moment rather than when the screen
				            	// opened.
				            	prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				        		device = recoverDevideIdentification();
				        		// Colons are removed and letters upper-cased, giving the MAC the
				        		// same form that LoginActivity uses as a device id.
				        		mac = macDevice.replace(":", "").trim().toUpperCase();
				        		try {
				        			// The current isMAC is passed as the default, so a missing
				        			// preference keeps the previous value.
				        			isMAC = prefs.getBoolean("database_mac", isMAC);
				        		}catch (Exception e){
				        			Log.d("onLogin", e.toString());
				        		}
				        		if(isMAC){
				        			device = mac;
				        		}

			        			paramToAdd = new Bundle();
			        			nameDevice = "NATIDroid" + input.getText().toString().trim();
		        				paramToAdd.putString("nomeDispositivo", nameDevice);
		        				paramToAdd.putString("idDispositivo", device);
		        
			        			AdicionarDispositivoTask task = new AdicionarDispositivoTask(getActivity(), paramToAdd, new OnCompleteTaskListener() {
			        				//method to execute after task is complete
			        				@Override
			        				public void onCompleteTask(Object arg) {
			        					// A null result is treated as failure and shows no
			        					// message.
			        					if(arg != null) { 
			        						Toast.makeText(getActivity(), nameDevice + " Cadastrado com Sucesso!", Toast.LENGTH_SHORT).show();	
			        					}
			        				}
							    });
							    task.execute();
				            }
				        });
				        builder.create().show();
			    	} catch(Exception e) {
			        	
			    	}
			        // Returning true tells the preference framework that the click has been
			        // handled.
			        return true;
			    }
			});
			
			// The summary shows the MAC found when the fragment was created.
			findPreference("database_mac").setSummary(macDevice);
			
            Preference connectionTestPref = (Preference)findPreference("connection_test");
            connectionTestPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                	final Bundle paramsConnect = new Bundle();
                    // The test always uses the IP captured in onCreate, even when the MAC setting
                    // is on, and passes it both in the bundle and as the execute argument.
                    paramsConnect.putString("device", ipDevice);
                    
                    ConnectionTestTask task = new ConnectionTestTask(getActivity(), paramsConnect, new OnCompleteTaskListener() {
						@Override
						public void onCompleteTask(Object arg) {
	        				if(arg != null) { 
	        					Toast.makeText(getActivity(), "Teste de Conexão Realizado com Sucesso!", Toast.LENGTH_SHORT).show();	
	        				}
						}
                    });
                    task.execute(ipDevice);
                    
                    return true;
                }
            });
		}
		
		/**
		 * Returns the Wi-Fi IP as a dotted string and, as a side effect, stores the MAC in
		 * macDevice.
		 */
		public String recoverDevideIdentification() {

			WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			                      
			int ipAddres = info.getIpAddress();
			macDevice = info.getMacAddress();

			// This fixed address is what newer Android versions report instead of the real MAC, and
			// with Wi-Fi off some give none, so another source is tried.
			if (macDevice == null || macDevice.equals("02:00:00:00:00:00")){
                macDevice = DeviceInfo.getMacAddr();
            }
			String ipString = (ipAddres & 0xff) + "." + (ipAddres >> 8 & 0xff) + "." + (ipAddres >> 16 & 0xff) + "." + (ipAddres >> 24 & 0xff);

			return ipString;
		}
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// replace puts a fresh fragment in the content area and discards any restored one.
		getFragmentManager().beginTransaction()
			.replace(android.R.id.content, new ConfigurationFragment())
			.commit();
	}
}
