/*
 * Builds a frameless pop-up menu of buttons placed at a screen position supplied by the caller.
 * Callers add buttons with addButton before the view is created, because onCreateView lays out
 * only the buttons already in mButtons, in a horizontal LinearLayout over a balloon background.
 * The window position is the given coordinates shifted by an offset chosen by which menu button
 * opened the dialog. Tapping a button reports the view to the activity through
 * OnSubMenuDialogItenListener after a half-second pause, then dismisses the dialog.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.ServiceMenuActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SubMenuDialog extends DialogFragment{
	
	private List<Button> mButtons = new ArrayList<Button>();
	private OnSubMenuDialogItenListener onSubMenuDialogItenListener;
	private Context mCtx;
	private int positionX;
	private int positionY;
	/**
	 * Selects the offset in onCreateView; values other than BTN_CHOOSE_TAB and BTN_CLOSE_TABLE
	 * leave the position unchanged.
	 */
	private int buttonPressed;
	
	public SubMenuDialog(Context ctx,int x, int y,int buttonPressed){
		super();
		mCtx = ctx;
		positionX = x;
		positionY = y;
		this.buttonPressed = buttonPressed;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}
	
	@SuppressLint("NewApi")
	public void addButton(int id,int icon,String text){
		Button btn = new Button(mCtx);
		btn.setId(id);
		// API levels below 16 lack setBackground, so the older setBackgroundDrawable is used
		// there.
		if(Build.VERSION.SDK_INT<16){
			btn.setBackgroundDrawable(mCtx.getResources().getDrawable(R.color.btn_background_sub_menu));
		}
		else{
			btn.setBackground(mCtx.getResources().getDrawable(R.color.btn_background_sub_menu));
		}
		// The icon is drawn above the text.
		btn.setCompoundDrawablesWithIntrinsicBounds(null, mCtx.getResources().getDrawable(icon), null, null);
		btn.setText(text);
		btn.setTextSize(11);
		mButtons.add(btn);
	} 
	
	/**
	 * Converts dp to pixels, keeping the fraction of the multiplier: 240 dpi gives 1.5 and 120 dpi
	 * gives 0.75.
	 */
	public int calcSizeInDp(int size){
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		float multiplyer = densityDpi/160f;
		// The cast truncates: 5 dp at 120 dpi is 3.75, which becomes 3 pixels, while 90 dp at 320
		// dpi becomes 180.
		return (int) (size*multiplyer);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		LinearLayout rl = new LinearLayout(getActivity());
		rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		
		if(Build.VERSION.SDK_INT<16){
			rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_ballon));
		}
		else{
			rl.setBackground(getResources().getDrawable(R.drawable.menu_ballon));
		}
		
		for(Button btn:mButtons){
			btn.setOnClickListener(btnAction());
			// Only the top padding is replaced, with 5 dp; each button then gets a fixed width of
			// 90 dp.
			btn.setPadding(btn.getPaddingLeft(), calcSizeInDp(5),btn.getPaddingRight(), btn.getPaddingBottom());
			rl.addView(btn,new LinearLayout.LayoutParams(calcSizeInDp(90), LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		// BTN_CHOOSE_TAB subtracts 140 from x and 350 from y. BTN_CLOSE_TABLE adds 140 to x and
		// subtracts 80 from y.
		switch(buttonPressed){
		case ServiceMenuActivity.BTN_CHOOSE_TAB:
			positionX -= 140;
			positionY -= 350;
			break;
		case ServiceMenuActivity.BTN_CLOSE_TABLE:
			positionX += 140;
			positionY -= 80;
		}
		params.x = positionX;
		params.y = positionY;
		getDialog().getWindow().setAttributes(params);
        getDialog().setCanceledOnTouchOutside(true);
       
		return rl;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Attaching to an activity that lacks OnSubMenuDialogItenListener throws
		// ClassCastException at once.
		super.onAttach(activity);
		try{
			onSubMenuDialogItenListener = (OnSubMenuDialogItenListener) activity;
		}catch(ClassCastException e){
			throw new ClassCastException("Activity precisa implementar a interface OnSubMenuDialogItenListener");
		}
	}
	
	private View.OnClickListener btnAction(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The callback and dismiss run on a new worker thread after a 500 ms sleep, not on
				// the UI thread. An interrupt only cuts the wait short.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {}
						onSubMenuDialogItenListener.onSubMenuDialogItem(v);
						dismiss();
					}
				}).start();				
			}
		};
	}
	
	public interface OnSubMenuDialogItenListener{
		public void onSubMenuDialogItem(View v);
	}
}
