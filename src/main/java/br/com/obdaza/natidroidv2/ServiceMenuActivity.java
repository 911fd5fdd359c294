/*
 * Runs the menu screen for one service session: it reads a Service from the launch extras, shows
 * the operator nickname and table number in the action bar, and wires four buttons. Start and
 * close-account both behave the same way. On an empty service they open a SubMenuDialog at the
 * last recorded touch point, and the chosen button's id comes back through onSubMenuDialogItem.
 * Otherwise they go straight to SERVICE_MAIN with NO_ACTION. Every forward navigation reuses
 * mIntent, sets its "requestCode" extra, starts it and finishes this activity. Exit sends the tabs
 * through FinishServiceTask, and back is refused while mService is not empty.
 */
package br.com.obdaza.natidroidv2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.fragment.DialogTransferTable;
import br.com.obdaza.natidroidv2.fragment.SubMenuDialog;
import br.com.obdaza.natidroidv2.task.FinishServiceTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;

public class ServiceMenuActivity extends FragmentActivity implements
		SubMenuDialog.OnSubMenuDialogItenListener {
	/**
	 * Written by the listener from getTouchPosition and read when the start or close-account click
	 * builds its SubMenuDialog, so a touch must precede the click for the dialog to sit at the
	 * pressed point.
	 */
	private int touchPositionX;
	private int touchPositionY;

	private Button mBtnInitService;
	private Button mBtnTransferTable;
	private Button mBtnExitService;
	private Button mBtnCloseAccount;

	/**
	 * Built once in onCreate and shared by every navigation and by FinishServiceTask;
	 * "requestCode" is overwritten before each start.
	 */
	private Intent mIntent;
	private Service mService;

	/**
	 * Ids handed to SubMenuDialog.addButton; the start menu offers the first two and the
	 * close-account menu the last two.
	 */
	public static final int BTN_FILTER_TABLE = 0;
	public static final int BTN_CHOOSE_TAB = 1;
	public static final int BTN_CLOSE_TABLE = 2;
	public static final int BTN_CLOSE_TAB = 3;

	/**
	 * Sent as "requestCode" when start or close-account is pressed while mService is not empty.
	 */
	public static final int NO_ACTION = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_menu);

		// setPackage keeps the implicit "SERVICE_MAIN" action inside this app, and putExtras
		// copies every launch extra, including "service".
		mIntent = new Intent("SERVICE_MAIN");
		mIntent.setPackage(getPackageName());
		mIntent.putExtras(getIntent());
		mService = (Service) mIntent.getSerializableExtra("service");

		final ActionBar ab = this.getActionBar();
		ab.setTitle(mService.nickOperator);
		// A tableNumber of 0 means no table, so 0 shows "Mesa: N/A" and 12 shows "Mesa: 12";
		// finishService repeats this expression.
		ab.setSubtitle("Mesa: " + (mService.tableNumber == 0 ? "N/A" : mService.tableNumber));

		mBtnInitService = (Button) findViewById(R.id.initService);
		mBtnInitService.setOnTouchListener(getTouchPosition());

		mBtnInitService.setOnClickListener(initService());

		mBtnTransferTable = (Button) findViewById(R.id.transferTable);
		mBtnTransferTable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mService.isEmpty())
					return;

				// Any fragment already tagged "dialog" is removed in its own committed transaction
				// before the transfer dialog takes that tag.
				FragmentManager fm = getSupportFragmentManager();
				Fragment prev = fm.findFragmentByTag("dialog");
				if (prev != null)
					fm.beginTransaction().remove(prev).addToBackStack(null)
							.commit();
				DialogTransferTable transFrag = new DialogTransferTable(mService);
				transFrag.show(fm, "dialog");
			}
		});

		mBtnExitService = (Button) findViewById(R.id.exitService);
		mBtnExitService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty service goes straight to finishService and stops there.
				if (mService.isEmpty()) {
					finishService();
					return;
				}

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(ServiceMenuActivity.this);
				// The table prompt appears only when the "request_table" preference is on and no
				// table is set. "Continuar" finishes with table 0, and "Alterar mesa" stores the
				// typed number first, so typing "7" sets tableNumber to 7 and a blank field keeps
				// 0.
				if (prefs.getBoolean("request_table", false)
						&& mService.tableNumber == 0) {
					final EditText input = new EditText(
							ServiceMenuActivity.this);
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
					new AlertDialog.Builder(ServiceMenuActivity.this)
							.setTitle("Atenção!")
							.setMessage("Mesa não informada deseja continuar assim mesmo?")
							.setView(input)
							.setNeutralButton("Continuar",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finishService();
											dialog.dismiss();
										}
									})
							.setPositiveButton("Alterar mesa",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											String tableStr = input.getText()
													.toString();
											if (tableStr.equals(""))
												mService.tableNumber = 0;
											else
												mService.tableNumber = Integer
														.parseInt(input
																.getText()
																.toString());
											finishService();
											dialog.dismiss();
										}
									}).show();

				} else
					finishService();
			}
		});

		mBtnCloseAccount = (Button) findViewById(R.id.closeAccount);
		mBtnCloseAccount.setOnTouchListener(getTouchPosition());

		mBtnCloseAccount.setOnClickListener(closeAccount());

		// Hidden while a table is set; a successful finishService makes it visible again.
		if (mService.tableNumber != 0)
			mBtnCloseAccount.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Leaving is allowed only for an empty service, and then only after confirmation; the
		// negative button just closes the dialog.
		if (!mService.isEmpty()) {
			Toast.makeText(this, "Ainda há comandas abertas!",
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this,
					R.style.AppTextTheme);

			alert.setMessage("Deseja realmente sair?")
					.setPositiveButton(
							getString(R.string.global_confirmar),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									ServiceMenuActivity.this.finish();
								}
							})
					.setNegativeButton(getString(R.string.global_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			AlertDialog alertDialog = alert.create();

			// copyFrom then overwrites these constructor values with the dialog window's own
			// attributes wherever they differ, and only width and height are forced afterwards:
			// full width, and a height that fits the content.
			WindowManager.LayoutParams layout = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, 1,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_FULLSCREEN,
					PixelFormat.TRANSLUCENT);

			layout.copyFrom(alertDialog.getWindow().getAttributes());
			layout.width = WindowManager.LayoutParams.MATCH_PARENT;
			layout.height = WindowManager.LayoutParams.WRAP_CONTENT;

			alertDialog.show();
			alertDialog.getWindow().setAttributes(layout);
			alertDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			// On large or larger screens the message and both buttons are set to 25; these lookups
			// come after show(), once the dialog's views exist.
			if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
				TextView tv = (TextView) alertDialog
						.findViewById(android.R.id.message);
				tv.setTextSize(25F);
				Button btPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btPos.setTextSize(25F);
				Button btNeg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				btNeg.setTextSize(25F);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.configuration, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The settings item opens SERVICE_CONFIGURATION inside this package, carrying the same
		// extras as mIntent.
		switch (item.getItemId()) {
		case (R.id.menu_item_settings_menu):
			Intent intent = new Intent("SERVICE_CONFIGURATION");
			intent.setPackage(getPackageName());
			intent.putExtras(mIntent);
			startActivity(intent);
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	/**
	 * Records the touch in view-relative coordinates and returns false, so the event is not
	 * consumed and the click listener still fires.
	 */
	private View.OnTouchListener getTouchPosition() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				touchPositionX = (int) event.getX();
				touchPositionY = (int) event.getY();
				return false;
			}
		};
	}

	/**
	 * An empty service gets a menu of table filter or tab choice, and BTN_CHOOSE_TAB is passed as
	 * the dialog's fourth argument. Otherwise SERVICE_MAIN opens with NO_ACTION.
	 */
	private View.OnClickListener initService() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mService.isEmpty()) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();

					// The old "dialog" fragment is removed in the same transaction that show()
					// commits; addToBackStack lets back undo the swap.
					Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null)
						ft.remove(prev);
					ft.addToBackStack(null);

					mBtnInitService = (Button) findViewById(R.id.initService);

					SubMenuDialog mSubDialog = new SubMenuDialog(
									ServiceMenuActivity.this, 
									touchPositionX,
									touchPositionY, 
									BTN_CHOOSE_TAB);
					
					mSubDialog.addButton(BTN_FILTER_TABLE, R.drawable.icon_filter_table, "Mesa");
					mSubDialog.addButton(BTN_CHOOSE_TAB, R.drawable.icon_tab, "Comanda");
					mSubDialog.show(ft, "dialog");
				} else {
					mIntent.putExtra("requestCode", NO_ACTION);
					startActivity(mIntent);
					finish();
				}
			}
		};
	}

	/**
	 * Sends the tab list with mIntent's extras through FinishServiceTask. The callback casts the
	 * result to Boolean, and only true clears the service, refreshes the subtitle, shows the toast
	 * and reveals close-account. On false nothing changes and exit can be pressed again.
	 */
	private void finishService() {
		new FinishServiceTask(this, mIntent.getExtras(),
				mService.getTabsList(), new OnCompleteTaskListener() {
					@Override
					public void onCompleteTask(Object result) {
						if ((Boolean) result) {
							mService.clear();
							getActionBar().setSubtitle("Mesa: " + (mService.tableNumber == 0 ? "N/A" : mService.tableNumber));
							Toast.makeText(
									ServiceMenuActivity.this,
									"Os pedidos foram enviados!",
									Toast.LENGTH_SHORT).show();
							
							mBtnCloseAccount.setVisibility(View.VISIBLE);
						}
					}
				}).execute();
	}

	/**
	 * Same flow as initService, but with the close-table and close-tab choices and BTN_CLOSE_TABLE
	 * as the fourth argument.
	 */
	private View.OnClickListener closeAccount() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mService.isEmpty()) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();

					Fragment prev = getSupportFragmentManager()
							.findFragmentByTag("dialog");
					if (prev != null)
						ft.remove(prev);
					ft.addToBackStack(null);

					mBtnCloseAccount = (Button) findViewById(R.id.closeAccount);

					SubMenuDialog mSubDialog = new SubMenuDialog(
							ServiceMenuActivity.this,
							touchPositionX, 
							touchPositionY, 
							BTN_CLOSE_TABLE);
					
					mSubDialog.addButton(BTN_CLOSE_TABLE, R.drawable.icon_filter_table, "Mesa");
					mSubDialog.addButton(BTN_CLOSE_TAB, R.drawable.icon_tab, "Comanda");
					mSubDialog.show(ft, "dialog");
				} else {
					mIntent.putExtra("requestCode", NO_ACTION);
					startActivity(mIntent);
					finish();
				}
			}
		};
	}

	/**
	 * The pressed view's id becomes "requestCode"; this screen finishes so it is not left under
	 * SERVICE_MAIN.
	 */
	@Override
	public void onSubMenuDialogItem(View btPressed) {
		mIntent.putExtra("requestCode", btPressed.getId());
		startActivity(mIntent);
		finish();
	}

}
