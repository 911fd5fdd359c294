/*
 * Runs the order-taking screen for one Service taken from the launching intent, with three tabbed
 * fragments (top products, the request list, categories) in a ViewPager. An overlay layout can
 * replace the pager with one extra fragment at a time: search results, request properties or an
 * additional-item form. Menu actions start background tasks such as search, tab removal, request
 * removal and tab refresh. Their callbacks update mService and ask the request list to redraw. The
 * request list reports items marked for deletion through addFromDeleteList and
 * removeFromDeleteList, which fill two maps. The hidden DeleteMenuFragment is shown only while
 * those maps hold something.
 */
package br.com.obdaza.natidroidv2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.CategoryProductsActivity.CategoryProductsFragment;
import br.com.obdaza.natidroidv2.RequestsActivity.RequestsListFragment;
import br.com.obdaza.natidroidv2.RequestsActivity.RequestsListFragment.OnShowRequestPropertiesListener;
import br.com.obdaza.natidroidv2.TopProductsActivity.TopProductsFragment;
import br.com.obdaza.natidroidv2.adapter.OnDeletedRequestsChangedListener;
import br.com.obdaza.natidroidv2.adapter.ServiceMenuTabListener;
import br.com.obdaza.natidroidv2.adapter.ServiceMenuTabListener.OnTabChangedListener;
import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.fragment.AditionalRequestFragment;
import br.com.obdaza.natidroidv2.fragment.CloseAccountByTabDialogFragment;
import br.com.obdaza.natidroidv2.fragment.DialogRemoveRequests;
import br.com.obdaza.natidroidv2.fragment.DialogRemoveTabHoneyComb;
import br.com.obdaza.natidroidv2.fragment.DialogSetRequest;
import br.com.obdaza.natidroidv2.fragment.InsertTabDialogFragment;
import br.com.obdaza.natidroidv2.fragment.OnRequestedListChangeListener;
import br.com.obdaza.natidroidv2.fragment.RequestPropertiesFragment;
import br.com.obdaza.natidroidv2.fragment.SearchProductsResult;
import br.com.obdaza.natidroidv2.task.CloseAccountByTableTask;
import br.com.obdaza.natidroidv2.task.InitServiceByTableTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;
import br.com.obdaza.natidroidv2.task.RefreshTabsTask;
import br.com.obdaza.natidroidv2.task.RemoveRequestsTask;
import br.com.obdaza.natidroidv2.task.RemoveTabTask;
import br.com.obdaza.natidroidv2.task.SearchProductsTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four listener interfaces let the tab adapter, the request list and the dialog fragments call
 * back into this activity.
 */
public class ServiceMainActivity extends FragmentActivity
									implements OnTabChangedListener,
												OnDeletedRequestsChangedListener,
												OnShowRequestPropertiesListener,
												OnRequestedListChangeListener{
	
	/**
	 * Kept so its extras can be handed to every task and fragment and forwarded when navigating
	 * back to the service menu.
	 */
	private Intent intent;
	/**
	 * Shared tab and request state: callbacks here read its table number and tab numbers and
	 * remove tabs from it after a successful removal.
	 */
	private Service mService;
	private ViewPager mViewPager;
	/**
	 * Pairs action bar tabs with pager pages and reports tab selection back through onTabChanged.
	 */
	private ServiceMenuTabListener mTabsAdapter;
	
	private RequestsListFragment requestListFragment;
	private TopProductsFragment topProductsFragment;
	private CategoryProductsFragment categoryProductsFragment;
	/**
	 * A headless fragment whose only job is to add the "Remover Pedidos" action; it is shown or
	 * hidden rather than removed, so that action appears only while items are marked.
	 */
	private Fragment deleteMenu;
	
	/**
	 * Holds at most one overlay fragment; whenever it is visible the pager is gone, and
	 * findAndRemoveFragment restores the pager.
	 */
	private LinearLayout overlayLayout;
	
	/**
	 * Menu item ids; they are static so that the static DeleteMenuFragment can use REMOVE_REQUEST.
	 */
	private static final int REMOVE_TAB = 0;
	private static final int ADD_TAB = 1;
	private static final int SEARCH_PRODUCT = 2;
	private static final int REMOVE_REQUEST = 3;
	
	/**
	 * Both maps go from tab id to the nrItem values marked for deletion, split by the item's
	 * flNovo flag; lists that become empty are removed, so an empty map means nothing of that kind
	 * is marked.
	 */
	private HashMap<Long,List<Integer>> toDeletePrintedRequests = new HashMap<Long, List<Integer>>();
	private HashMap<Long,List<Integer>> toDeleteRequests = new HashMap<Long, List<Integer>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		setContentView(R.layout.service_main);
		
		intent = getIntent();
		
		// The dialogs built here touch mService only from button callbacks, which fire after the
		// assignment below.
		showRequestedDialog();
		
		mService = (Service) intent.getSerializableExtra("service");
		
		getActionBar().setTitle(mService.nickOperator);
		// A table number of 0 is shown as "N/A"; the same rule is repeated wherever the subtitle
		// is refreshed.
		getActionBar().setSubtitle("Mesa: " + (mService.tableNumber == 0 ? "N/A" : mService.tableNumber));
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Looking up the tag first reuses a fragment restored after recreation instead of adding a
		// second copy.
		deleteMenu = fm.findFragmentByTag("delete_menu");
		if(deleteMenu == null){
			deleteMenu = new DeleteMenuFragment();
			ft.add(deleteMenu, "delete_menu");
		}
		ft.commit();
		
		final ActionBar.Tab topProductsTab = getActionBar().newTab().setText("TOP 20"); 
		final ActionBar.Tab requestsTab = getActionBar().newTab().setText("Lista de Pedidos");
		final ActionBar.Tab catTab = getActionBar().newTab().setText("Produtos");
		
		// All three fragments get the same extras, so they see the same service and credentials.
		topProductsFragment = (TopProductsFragment) Fragment.instantiate(this,
				 TopProductsFragment.class.getName(), intent.getExtras());
		
		requestListFragment = (RequestsListFragment) Fragment.instantiate(this,
																	RequestsListFragment.class.getName(), 
																	intent.getExtras());
		
		categoryProductsFragment = (CategoryProductsFragment)
											Fragment.instantiate(this, 
												CategoryProductsFragment.class.getName(),
												intent.getExtras());
		
		overlayLayout = (LinearLayout) findViewById(R.id.overlayLayout);
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mTabsAdapter = new ServiceMenuTabListener(this, getActionBar(), mViewPager);
		mTabsAdapter.addTab(topProductsTab, topProductsFragment);
		mTabsAdapter.addTab(requestsTab, requestListFragment);
		mTabsAdapter.addTab(catTab, categoryProductsFragment);
		// Page 1 is the request list, because the tabs were added in the order top, requests,
		// categories.
		mViewPager.setCurrentItem(1);
		mTabsAdapter.setTabChangedListener(this);
		
		// Kept hidden until addFromDeleteList marks the first item.
		getSupportFragmentManager().beginTransaction().hide(deleteMenu).commit();
	}
	
	@Override
	public void onBackPressed() {
		// Each check removes at most one overlay and stops, so one back press closes only the
		// first match in this order and leaves the activity open.
		if(findAndRemoveFragment("aditional_request"))
			return;
		if(findAndRemoveFragment("add_productfractionated"))
			return;
		if(findAndRemoveFragment("search_result"))
			return;
		if(findAndRemoveFragment("request_properties"))
			return;
		
		// With no overlay open, the SERVICE_MENU screen in this package is started with all the
		// original extras, and then this activity finishes.
		Intent i = new Intent("SERVICE_MENU");
		i.setPackage(getPackageName());
		i.putExtras(intent);
		startActivity(i);
		super.onBackPressed();
	}
	
	/**
	 * Returns true and brings the pager back when a fragment with the tag exists; otherwise it
	 * changes nothing and returns false.
	 */
	private boolean findAndRemoveFragment(String tag){
		Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
		if (f != null) {
			getSupportFragmentManager().beginTransaction().remove(f).commit();

			overlayLayout.setVisibility(View.GONE);
			mViewPager.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}						
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(requestListFragment != null){
			requestListFragment.notifyDatasetChanged();
			
			// The tab numbers are widened to Long for RefreshTabsTask; for example, tabs {12, 7}
			// become [12L, 7L].
			Bundle bundle = getIntent().getExtras();
			Integer[] tArray = mService.getTabsList();
			ArrayList<Long> tabs = new ArrayList<Long>();
			
			for(int i=0;i<tArray.length;i++){
				tabs.add((long) tArray[i]);
			}
			new RefreshTabsTask(this, bundle, tabs, new OnCompleteTaskListener() {
				
				@Override
				public void onCompleteTask(Object result) {
					Boolean success = (Boolean) result;
					if(success){
						
					}
				}
			}).execute();
			// These run immediately rather than in the task callback: the spinner is turned on and
			// then off, the delete selections are cleared, the delete menu is hidden and the list
			// is redrawn.
			onRequestsChanging();
			onAllTabChanged(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The order values 1 to 3 place these items after DeleteMenuFragment's item, which uses
		// order 0.
		menu.add(0, REMOVE_TAB, 1, "Remover Comandas")
				.setIcon(R.drawable.ic_action_removetab).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, ADD_TAB, 2, "Adicionar Comandas")
				.setIcon(R.drawable.ic_action_addtab).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, SEARCH_PRODUCT, 3, "Buscar Produto")
				.setIcon(R.drawable.ic_action_search).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		// One transaction, prepared for whichever dialog fragment the chosen item shows: it drops
		// any previous "dialog" fragment and joins the back stack. Branches that show nothing on
		// it leave it uncommitted.
		FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		if(item.getItemId() == SEARCH_PRODUCT){
			final EditText input = new EditText(this);
			input.setMaxLines(1);
			input.requestFocus();

			final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppTextTheme);
			
			alert.setTitle("Buscar Produtos")
					.setMessage("Informe o código ou parte de seu nome")
					.setView(input)
					.setPositiveButton(getString(R.string.global_confirmar),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										final int whichButton) {
									// Blank input starts no search; the dialog still closes, as
									// AlertDialog positive buttons dismiss it.
									if (input.getText().toString().equals(""))
										return;
									
									Bundle bundle = intent.getExtras();
									bundle.putString("expression", input.getText().toString());
									
									new SearchProductsTask(ServiceMainActivity.this, bundle, new OnCompleteTaskListener() {
										
										@Override
										public void onCompleteTask(Object result) {
											// A null or empty result is treated as a connection
											// failure rather than as "nothing found".
											if(result == null || result.toString() == ""){
												Toast.makeText(ServiceMainActivity.this, "A resposta do servidor não pôde ser recuperada. Verifique sua conexão!", Toast.LENGTH_SHORT).show();
											}else{
												JSONArray answer = (JSONArray) result;
												
												if(answer == null || answer.length() == 0){
													Toast.makeText(ServiceMainActivity.this, "Nenhum produto foi encontrado", Toast.LENGTH_SHORT).show();
												}
												else{
													// Exactly one match skips the list and opens
													// DialogSetRequest with the product id and
													// abbreviated name, on the transaction prepared when
													// the item was tapped. Two or more matches open the
													// result list in the overlay.
													if(answer.length() == 1){
														try {
															JSONObject objProduct = (JSONObject)answer.get(0);
															
															DialogSetRequest setRequest = new DialogSetRequest(objProduct.getString("idProduto"), objProduct, objProduct.getString("stProdutoAbreviado"));
															
															setRequest.show(ft, "dialog");
														} catch (JSONException e) {
														}
														
													}else{
														// Removing earlier results first keeps a single
														// "search_result" fragment, so one back press closes
														// it.
														findAndRemoveFragment("search_result");
														SearchProductsResult resultList = new SearchProductsResult(answer);
														
														overlayLayout.setVisibility(View.VISIBLE);
														mViewPager.setVisibility(View.GONE);
														getSupportFragmentManager().beginTransaction().add(overlayLayout.getId(), resultList, "search_result").commit();
													}
												}
											}
										}
									}).execute();
								}
							})
					.setNegativeButton(getString(R.string.global_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

			final AlertDialog dialog = alert.create();
			dialog.show();

			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			// On a display 320 pixels wide, the dialog is forced to 320 by 220.
			if (size.x == 320)
				dialog.getWindow().setLayout(320, 220);

			// The mask extracts the screen size class; >= LARGE includes xlarge. Resizing happens
			// after show() because the message view and buttons exist only once the dialog is
			// shown.
			if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
				TextView view = (TextView) dialog
						.findViewById(android.R.id.message);
				view.setTextSize(25);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setTextSize(25);
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setTextSize(25);
				input.setTextSize(25);
			}
			
			return true;
		}else if(item.getItemId() == ADD_TAB){
			new InsertTabDialogFragment(false).show(ft, "dialog");
			return true;
		}else if(item.getItemId() == REMOVE_REQUEST){
			// Unprinted items are removed by RemoveRequestsTask first. Only after that succeeds
			// are printed items handed to DialogRemoveRequests, and in that case the refresh below
			// is skipped. With no unprinted items, the printed-items dialog opens directly.
			if(toDeleteRequests.isEmpty() == false){
				new RemoveRequestsTask(this, intent.getExtras(), toDeleteRequests, new OnCompleteTaskListener() {
					
					@Override
					public void onCompleteTask(Object result) {
						Boolean success = (Boolean) result;
						
						if(!success)return;
						
						if(toDeletePrintedRequests.isEmpty() == false){
							new DialogRemoveRequests(toDeletePrintedRequests).show(ft, "dialog");
							return;
						}
						// Only tabs that lost items are refreshed; for example, marks in tabs 12
						// and 7 refresh [12, 7]. onAllTabChanged then clears both maps and hides
						// the delete menu.
						new RefreshTabsTask(ServiceMainActivity.this, intent.getExtras(), new ArrayList<Long>(toDeleteRequests.keySet()), new OnCompleteTaskListener() {
							
							@Override
							public void onCompleteTask(Object result) {
								Boolean success = (Boolean) result;
								if(!success)
									return;
								
								onAllTabChanged(success);
							}
						}).execute();
					}
				}).execute();
			}else{
				new DialogRemoveRequests(toDeletePrintedRequests).show(ft, "dialog");
			}
			return true;
		}else if(item.getItemId() == REMOVE_TAB) {
			final ListView tabList = new ListView(this);
			tabList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// Rows show the numbers from getTabsList in its order; multiple-choice mode lets
			// several tabs be ticked.
			tabList.setAdapter(new ArrayAdapter<Integer>(ServiceMainActivity.this, android.R.layout.simple_list_item_multiple_choice, mService.getTabsList()));
			
			final Context c = new ContextThemeWrapper(this, R.style.AppTextTheme);
			// API levels 11 to 13 use a separate dialog fragment on a fresh transaction instead of
			// the list dialog below.
			if (Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12
					|| Build.VERSION.SDK_INT == 13) { // Android 3.x usa um DialogFragment próprio

				FragmentManager frgMngr = getSupportFragmentManager();
				FragmentTransaction frgTransaction = frgMngr.beginTransaction();
				Fragment f = getSupportFragmentManager().findFragmentByTag("dialog");
				if (f != null) {
					frgTransaction.remove(f);
				}
				frgTransaction.addToBackStack(null);
				final DialogRemoveTabHoneyComb alert = new DialogRemoveTabHoneyComb();
				alert.show(frgTransaction, "dialog");
				
			}else{
				final AlertDialog.Builder alert = new AlertDialog.Builder(this,R.style.AppTextTheme);

				alert.setTitle("Selecione a(s) comanda(s) abaixo")
						.setView(tabList)
						.setPositiveButton(
								getString(R.string.global_confirmar),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											final int whichButton) {
											SparseBooleanArray booleanArray = tabList.getCheckedItemPositions();
											Bundle bundle = intent.getExtras();
											// Added to a bundle of the extras that is passed only
											// to RemoveTabTask.
											bundle.putBoolean("validateTab", false);
											final ArrayList<Integer> tabs = new ArrayList<Integer>();
											for(int i=0; i<booleanArray.size();i++){
												// Checked list positions are turned into tab numbers
												// through the service's own position order; a row
												// ticked and unticked again stays in the array as false.
												if(booleanArray.valueAt(i))
													tabs.add(mService.getTabByPosition(booleanArray.keyAt(i)));
											}
											
											// Tabs are removed from mService only after the task
											// reports success; on failure the local state stays as
											// it was.
											new RemoveTabTask(ServiceMainActivity.this, bundle, tabs.toArray(new Integer[tabs.size()]), new OnCompleteTaskListener() {
												
												@Override
												public void onCompleteTask(Object result) {
													Boolean b = (Boolean) result;
													if(b){
														for (Integer tab : tabs) {
															mService.removeTab(tab);
														}
														requestListFragment.notifyDatasetChanged();
													}
												}
											}).execute();
									}
								})
						.setNegativeButton(getString(R.string.global_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});

								// On large screens, a 40sp custom title replaces the plain title
								// set above.
								if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
									TextView title = new TextView(c);
									title.setText("Selecione a(s) comanda(s) abaixo");
									title.setPadding(10, 10, 10, 10);
									title.setTextSize(40);
									alert.setCustomTitle(title);
								}
								AlertDialog dialog = alert.create();

								dialog.show();

								// Altera os valores dos botões quando a tela for
								// muito grande
								if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
									dialog.getButton(
											DialogInterface.BUTTON_POSITIVE)
											.setTextSize(25);
									dialog.getButton(
											DialogInterface.BUTTON_NEGATIVE)
											.setTextSize(25);
									// After show(), large screens switch the rows to the dialog
									// multichoice layout, using the same tab numbers.
									tabList.setAdapter(new ArrayAdapter<Integer>(this,android.R.layout.select_dialog_multichoice, mService.getTabsList()));
								}
							}
						}	
					// Only REMOVE_TAB and unknown ids reach this line; every other branch returns
					// true itself.
					return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onTabChanged(ActionBar.Tab tab, android.app.FragmentTransaction arg1) {
		findAndRemoveFragment("search_result");
		if(mTabsAdapter.getItem(tab.getPosition()).equals(topProductsFragment)){
			topProductsFragment.notifyDataSetChanged();
		}else if(mTabsAdapter.getItem(tab.getPosition()).equals(categoryProductsFragment)){
			categoryProductsFragment.notifyDataSetChanged();
		}
	}

	@Override
	public void onRequestsChanging() {
		setProgressBarIndeterminateVisibility(true);
	}
	
	@Override
	public void onRequestChanged(boolean success, JSONObject product, int nrTab) {
		setProgressBarIndeterminateVisibility(false);
		if(!success)
			return;
		
		requestListFragment.notifyDatasetChanged();
		
		try {
			if(product.getBoolean("flProdutoFracionado")){
				JSONArray jsonArray = mService.getTab(nrTab);
				Intent intentFractionated = new Intent("PRODUCT_FRACTIONATED");
				intentFractionated.setPackage(getPackageName());
				
				// A fresh Service with only device, operator, table and this one product, keyed by
				// its nrItem, so the fractionated screen receives just this item.
				Service s = new Service();
				s.device = mService.device;
				s.nickOperator = mService.nickOperator;
				s.tableNumber = mService.tableNumber;
				s.insertProduct(((JSONObject)jsonArray.get(jsonArray.length() - 1)).getInt("nrItem"), product);
				
				intentFractionated.putExtra("idUser", intent.getStringExtra("idUser"));
				intentFractionated.putExtra("passUser", intent.getStringExtra("passUser"));
				intentFractionated.putExtra("service", s);
				intentFractionated.putExtra("device", intent.getStringExtra("device"));
				intentFractionated.putExtra("tab", nrTab);
				intentFractionated.putExtra("nrBoundedRequest", ((JSONObject)jsonArray.get(jsonArray.length() - 1)).getInt("nrItem"));
				intentFractionated.putExtra("idCategoria", product.getString("idCategoria"));
				startActivity(intentFractionated);
			}else if(product.getBoolean("flRequererItemAdicional")){
				JSONArray jsonArray = mService.getTab(nrTab);
				// The additional-item form goes into the overlay, replacing any open search
				// results.
				AditionalRequestFragment addRequest = new AditionalRequestFragment(product, nrTab, ((JSONObject)jsonArray.get(jsonArray.length() - 1)).getInt("nrItem"));
				findAndRemoveFragment("search_result");
				overlayLayout.setVisibility(View.VISIBLE);
				mViewPager.setVisibility(View.GONE);
				getSupportFragmentManager().beginTransaction().add(overlayLayout.getId(), addRequest, "aditional_request").commit();
			}
				
		} catch (JSONException e) {
		}
		
	}

	@Override
	public void onAllTabChanged(boolean done) {
		// The spinner stops whatever the outcome; only on success are the subtitle, delete
		// selections, delete menu and list reset.
		setProgressBarIndeterminateVisibility(false);
		if(!done)
			return;
		
		getActionBar().setSubtitle("Mesa: " + (mService.tableNumber == 0 ? "N/A" : mService.tableNumber));
		// New maps replace the old ones rather than clearing them in place.
		toDeletePrintedRequests = new HashMap<Long, List<Integer>>();
		toDeleteRequests = new HashMap<Long, List<Integer>>();
		getSupportFragmentManager().beginTransaction().hide(deleteMenu).commit();
		requestListFragment.notifyDatasetChanged();
	}
	
	private void showRequestedDialog(){
		// The submenu button pressed on the service menu chooses the dialog: starting a service by
		// table, inserting tabs, or closing an account by table or by tab.
		final int dialogType =  intent.getIntExtra("requestCode", ServiceMenuActivity.NO_ACTION);
		
		// NO_ACTION is also the default when the extra is absent, so a plain launch shows no
		// dialog.
		if(dialogType == ServiceMenuActivity.NO_ACTION)return;
		
		if(dialogType == ServiceMenuActivity.BTN_FILTER_TABLE){
			final EditText table = new EditText(this);
			table.setInputType(InputType.TYPE_CLASS_NUMBER);
			table.requestFocus();
			final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppTextTheme);

			alert.setTitle("Iniciar Atendimento").setMessage("Informe o número da mesa").setView(table)
					.setNegativeButton(getString(R.string.global_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// Cancelling "start service by table" leaves the screen
									// through the same back logic.
									onBackPressed();
								}
							})
					.setPositiveButton(getString(R.string.global_confirmar),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									initServiceByTable(table);
									// initServiceByTable already ignores blank input; this call
									// only adds the empty-field warning.
									limpaCampo(table);
								}
							});

			AlertDialog dialog = alert.create();
			dialog.show();

			if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
				TextView view = (TextView) dialog
						.findViewById(android.R.id.message);
				view.setTextSize(25);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setTextSize(25);
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setTextSize(25);
				table.setTextSize(25);
			}
		}else if(dialogType == ServiceMenuActivity.BTN_CHOOSE_TAB){
			FragmentManager frgMngr = getSupportFragmentManager();
		    FragmentTransaction frgTransaction = frgMngr.beginTransaction();
		    Fragment f = getSupportFragmentManager().findFragmentByTag("dialog");
		    if(f != null){
		    	frgTransaction.remove(f);
		    }
		    frgTransaction.addToBackStack(null);
			new InsertTabDialogFragment(true).show(frgTransaction, "dialog");
			
		}else if(dialogType == ServiceMenuActivity.BTN_CLOSE_TABLE){
			final EditText table = new EditText(this);
			table.setInputType(InputType.TYPE_CLASS_NUMBER);
			table.requestFocus();

			
			// Uses the default dialog theme; cancelling only dismisses it, unlike the
			// start-by-table dialog.
			new AlertDialog.Builder(this).setTitle("Encerrar conta").setMessage("Informe o número da mesa").setView(table)
					.setPositiveButton(R.string.global_confirmar, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
										closeAccountByTable(table);
								}
					})
					.setNegativeButton(getString(R.string.global_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).show();
		}else if(dialogType == ServiceMenuActivity.BTN_CLOSE_TAB){
			FragmentManager frgMngr = getSupportFragmentManager();
		    FragmentTransaction frgTransaction = frgMngr.beginTransaction();
		    Fragment f = getSupportFragmentManager().findFragmentByTag("dialog");
		    if(f != null){
		    	frgTransaction.remove(f);
		    }
		    frgTransaction.addToBackStack(null);
		    new CloseAccountByTabDialogFragment(true).show(frgTransaction, "dialog");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The table text is passed as the execute argument. The spinner stops whatever the result, and
	 * on success the list and the subtitle are refreshed from mService.
	 */
	public void initServiceByTable(EditText input){
		String table = input.getText().toString();
		
		if(table.equals(""))return;
		
		setProgressBarIndeterminateVisibility(true);
		new InitServiceByTableTask(this, getIntent().getExtras(), new OnCompleteTaskListener() {
			
			@Override
			public void onCompleteTask(Object result) {
				setProgressBarIndeterminateVisibility(false);
				Boolean success = (Boolean) result;
				if(success){
					requestListFragment.notifyDatasetChanged();
					getActionBar().setSubtitle("Mesa: " + (mService.tableNumber == 0 ? "N/A" : mService.tableNumber));
				}
			}
		}).execute(table);
	}
	
	/**
	 * Blank input returns before any task starts. The callback does not read the task result: it
	 * always shows the success toast, stops the spinner and leaves through onBackPressed.
	 */
	private void closeAccountByTable(EditText input){
		final String table = input.getText().toString();
		
		if(table.equals(""))return;
		
		setProgressBarIndeterminateVisibility(true);
		new CloseAccountByTableTask(this, getIntent().getExtras(), table, new OnCompleteTaskListener() {
			
			@Override
			public void onCompleteTask(Object result) {
				Toast.makeText(ServiceMainActivity.this, "Conta encerrada com sucesso!", Toast.LENGTH_SHORT).show();
				setProgressBarIndeterminateVisibility(false);
				onBackPressed();
			}
		}).execute();
	}
	
	/**
	 * Has no view; it only contributes REMOVE_REQUEST to the activity's options menu, and hiding
	 * the fragment hides that item. The item is handled in the activity's onOptionsItemSelected.
	 */
	public static class DeleteMenuFragment extends Fragment{
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this call, the fragment's onCreateOptionsMenu would never be invoked.
			setHasOptionsMenu(true);
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			
			menu.add(0, REMOVE_REQUEST, 0, "Remover Pedidos")
			.setIcon(R.drawable.ic_action_delete).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
	}

	@Override
	public void onShowRequestProperties(JSONObject requestData, long tabId) {
		final RequestPropertiesFragment fr = new RequestPropertiesFragment(requestData, tabId);
		overlayLayout.setVisibility(View.VISIBLE);
		mViewPager.setVisibility(View.GONE);
		getSupportFragmentManager().beginTransaction().add(overlayLayout.getId(), fr, "request_properties").commit();
	}
	
	/**
	 * Only warns when the field is empty; it does not clear it.
	 */
	public void limpaCampo(EditText edt){
	       if (edt.getText().toString().equals("")){
	           Toast.makeText(getApplication(), "O campo está vazio", Toast.LENGTH_SHORT).show();
	       }
	   }
	
	@Override
	public void addFromDeleteList(Long tabId, JSONObject objRequest) {
		try {
			Integer nrItem = objRequest.getInt("nrItem");
			if(objRequest.getBoolean("flNovo")){
				if(toDeleteRequests.containsKey(tabId) == false)
					toDeleteRequests.put(tabId, new ArrayList<Integer>());
				toDeleteRequests.get(tabId).add(nrItem);
			}else{
				if(toDeletePrintedRequests.containsKey(tabId) == false)
					toDeletePrintedRequests.put(tabId, new ArrayList<Integer>());
				toDeletePrintedRequests.get(tabId).add(nrItem);
			}
			getSupportFragmentManager().beginTransaction().show(deleteMenu).commit();
		} catch (JSONException e) {
		}
	}
	
	@Override
	public void removeFromDeleteList(Long tabId, JSONObject objRequest) {
		// Returns early only when neither map has a list for this tab.
		if(toDeletePrintedRequests.get(tabId) == null && toDeleteRequests.get(tabId) == null)
			return;
		try {
			Integer nrItem = objRequest.getInt("nrItem");
			if(objRequest.getBoolean("flNovo")){
				// nrItem is an Integer, so this calls List.remove(Object) and drops the first
				// equal value, not an index; for example, [3, 0] minus 0 gives [3].
				toDeleteRequests.get(tabId).remove(nrItem);
				if(toDeleteRequests.get(tabId).size() == 0)toDeleteRequests.remove(tabId);
			}else{
				toDeletePrintedRequests.get(tabId).remove(nrItem);
				if(toDeletePrintedRequests.get(tabId).size() == 0)toDeletePrintedRequests.remove(tabId);
			}
		} catch (JSONException e) {
		}
		
		// The delete action is hidden once both maps are empty.
		if(toDeletePrintedRequests.isEmpty() && toDeleteRequests.isEmpty())
			getSupportFragmentManager().beginTransaction().hide(deleteMenu).commit();
	}

	@Override
	public void onAccountClosed() {
		Toast.makeText(this, "Conta encerrada com sucesso!", Toast.LENGTH_SHORT).show();
		onBackPressed();
	}
}
