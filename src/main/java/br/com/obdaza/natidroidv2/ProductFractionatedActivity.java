/*
 * Lets the operator split one product of a bound request into fractions. The product comes from
 * the Service for the bound request number, a pick list shows candidate products and a chosen list
 * shows the fractions already attached. Tapping a pick item, or confirming a search with a single
 * hit, runs an insert task. Tapping a chosen item runs a remove task, and each completion calls
 * notifyDataSetChanged to reload both lists before refreshing the current tab. A search with
 * several hits shows a result fragment in an overlay that hides the pager, and
 * findAndRemoveFragment swaps them back. The tab, bound request number and category come from the
 * launching intent and are read in onCreate before any handler is registered.
 */
package br.com.obdaza.natidroidv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.adapter.ProductsAdapter;
import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.fragment.SearchProductsFractionatedResult;
import br.com.obdaza.natidroidv2.task.InsertProductFractionatedRequestTask;
import br.com.obdaza.natidroidv2.task.LoadProductsFractionatedTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;
import br.com.obdaza.natidroidv2.task.RecoverProductsFractionatedTask;
import br.com.obdaza.natidroidv2.task.RefreshTabsTask;
import br.com.obdaza.natidroidv2.task.RemoveProductFractionatedRequestTask;
import br.com.obdaza.natidroidv2.task.SearchProductsFractionatedsTask;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFractionatedActivity extends FragmentActivity {

	private LinearLayout overlayLayout;
	private ViewPager mViewPager;

	private static final int SEARCH_PRODUCT = 1;

	private ListView listPick;
	private ListView listChosen;

	private ProductsAdapter adapterPick;
	private ProductsAdapter adapterChosen;

	private Service mService;

	/**
	 * The product being split, taken from the Service for nrBoundedRequest; its abbreviated name
	 * and unit price fill the header.
	 */
	private JSONObject product;

	/**
	 * Extras of the most recent chosen-list tap; the remove callback reads this field rather than
	 * a local, so it sees the bundle of the latest tap.
	 */
	private Bundle bundle;

	private Button btnFinishAddProductFractionated;

	private TextView productName;
	private TextView productPrice;

	private NumberFormat formater;

	/**
	 * Tab being edited, sent to the tasks as the string idTab and refreshed as a one-element list
	 * of Long.
	 */
	private int tab;
	/**
	 * Number of the bound request whose fractions are edited, sent to every task as nrBoundedItem
	 * or nrBoundedRequest.
	 */
	private int nrBoundedRequest;

	/**
	 * Category handed to the pick-list load task as its execute argument.
	 */
	private String idCategoria;

	/**
	 * Launching intent, kept so the search dialog can build its extras from it.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);

		// A display exactly 320 pixels wide gets the compact layout; every other width uses the
		// normal one.
		if (size.x == 320)
			setContentView(R.layout.add_productfractionated_setup_small);
		else
			setContentView(R.layout.add_productfractionated_setup);

		intent = this.getIntent();
		mService = (Service) intent.getSerializableExtra("service");
		tab = intent.getIntExtra("tab", 0);
		nrBoundedRequest = intent.getIntExtra("nrBoundedRequest", 0);
		idCategoria = intent.getStringExtra("idCategoria");

		// The intent must carry a service extra, since mService is used here without a null check.
		product = mService.getLastInsertedProduct(nrBoundedRequest);

		getActionBar().setTitle(mService.nickOperator);
		getActionBar().setSubtitle("Mesa: " + (mService.tableNumber == 0 ? "N/A" : mService.tableNumber));

		listPick = (ListView) findViewById(R.id.listPick);
		listChosen = (ListView) findViewById(R.id.listChosen);
		btnFinishAddProductFractionated = (Button) findViewById(R.id.btnFinishAddProductFractionated);
		productName = (TextView) findViewById(R.id.productName);
		productPrice = (TextView) findViewById(R.id.productPrice);

		overlayLayout = (LinearLayout) findViewById(R.id.overlayLayout);
		mViewPager = (ViewPager) findViewById(R.id.pager);

		// A search result fragment restored with the activity would cover the pager, so it is
		// dropped once the overlay and the pager are found.
		findAndRemoveFragment("search_result");

		adapterPick = new ProductsAdapter(ProductFractionatedActivity.this);
		adapterChosen = new ProductsAdapter(ProductFractionatedActivity.this);

		listPick.setAdapter(adapterPick);
		listChosen.setAdapter(adapterChosen);

		listPick.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// With three fractions already chosen, the tap only shows a toast and no insert
				// request is sent.
				if (adapterChosen.getCount() == 3) {
					Toast.makeText(ProductFractionatedActivity.this, "Não é possível fracionar mais de 4 produtos!", Toast.LENGTH_SHORT).show();
				} else {

					JSONObject jsonObject = (JSONObject) adapterPick.getItem(position);

					// Each task gets the launch extras plus idTab as a string, nrBoundedItem and
					// idProduct.
					Bundle b = getIntent().getExtras();
					b.putString("idTab", Integer.toString(tab));
					b.putInt("nrBoundedItem", nrBoundedRequest);

					try {
						// If the item has no idProduto, the stack trace is printed and the insert
						// still runs without idProduct.
						b.putInt("idProduct", jsonObject.getInt("idProduto"));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					new InsertProductFractionatedRequestTask(ProductFractionatedActivity.this, b, new OnCompleteTaskListener() {

						@Override
						public void onCompleteTask(Object result) {

							// Reload both lists first, then refresh only the current tab.
							notifyDataSetChanged();

							ArrayList<Long> splitTabs = new ArrayList<Long>();
							splitTabs.add(Long.valueOf(tab));

							new RefreshTabsTask(ProductFractionatedActivity.this, b, splitTabs, new OnCompleteTaskListener() {

								@Override
								public void onCompleteTask(Object result) {
								}

							}).execute();

						}
					}).execute();

				}
			}
		});

		listChosen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject jsonObject = (JSONObject) adapterChosen.getItem(position);

				bundle = getIntent().getExtras();
				bundle.putString("idTab", Integer.toString(tab));
				bundle.putInt("nrBoundedItem", nrBoundedRequest);

				try {
					bundle.putInt("idProduct", jsonObject.getInt("idProduto"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				new RemoveProductFractionatedRequestTask(ProductFractionatedActivity.this, bundle, new OnCompleteTaskListener() {

					@Override
					public void onCompleteTask(Object result) {

						notifyDataSetChanged();

						ArrayList<Long> splitTabs = new ArrayList<Long>();
						splitTabs.add(Long.valueOf(tab));

						new RefreshTabsTask(ProductFractionatedActivity.this, bundle, splitTabs, new OnCompleteTaskListener() {

							@Override
							public void onCompleteTask(Object result) {
							}

						}).execute();
					}

				}).execute();

			}
		});

		btnFinishAddProductFractionated.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// A missing stProdutoAbreviado or vrUnitario silently leaves the rest of the header unset;
		// the price uses Brazilian currency format, so 12.5 shows as R$ 12,50.
		try {
			productName.setText(product.getString("stProdutoAbreviado"));
			formater = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
			productPrice.setText(formater.format(product.getDouble("vrUnitario")));
		} catch (JSONException e) {
		}

		// First load of both lists, once the adapters and the header are in place.
		notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When a search result fragment was still shown, it is removed and the pager brought back
		// without reloading the lists.
		if (findAndRemoveFragment("search_result")) {
			return;
		}

		notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Single action-bar item, always visible, that opens the search dialog.
		menu.add(0, SEARCH_PRODUCT, 1, "Buscar Produto Fracionado").setIcon(R.drawable.ic_action_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		switch (item.getItemId()) {
		case SEARCH_PRODUCT:

			// Same three-item limit as the pick list: the dialog is not opened.
			if (adapterChosen.getCount() == 3) {
				Toast.makeText(this, "Não é possével fracionar mais de 4 produtos!", Toast.LENGTH_SHORT).show();
				break;
			}

			final EditText input = new EditText(this);
			input.requestFocus();

			new AlertDialog.Builder(this).setTitle("Buscar Produtos Fracionados").setMessage("Informe o código ou parte de seu nome")
					.setView(input).setPositiveButton(getString(R.string.global_confirmar), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {

							// Empty text closes the dialog without starting a search.
							if (input.getText().toString().equals("")) {
								return;
							}

							// Search extras are the launch extras plus the typed expression, tab
							// and nrBoundedRequest.
							Bundle b = intent.getExtras();
							b.putString("expression", input.getText().toString());
							b.putInt("tab", tab);
							b.putInt("nrBoundedRequest", nrBoundedRequest);

							new SearchProductsFractionatedsTask(ProductFractionatedActivity.this, b, new OnCompleteTaskListener() {
								@Override
								public void onCompleteTask(Object result) {

									// A null result means the server response was lost, which is
									// reported by the toast at the end.
									if (result != null && result.toString() != "") {

										JSONArray products = (JSONArray) result;

										Bundle b = getIntent().getExtras();
										b.putString("idTab", Integer.toString(tab));
										b.putInt("nrBoundedItem", nrBoundedRequest);

										// Zero hits give a toast, one hit is inserted at once as
										// with a pick tap, and two or more open the result
										// fragment.
										if (products == null || products.length() == 0) {
											Toast.makeText(ProductFractionatedActivity.this, "Nenhum produto foi encontrado", Toast.LENGTH_SHORT).show();
										} else if (products.length() == 1) {
											try {

												JSONObject j = (JSONObject) products.get(0);

												try {
													b.putInt("idProduct", j.getInt("idProduto"));
												} catch (JSONException e) {
													e.printStackTrace();
												}

												new InsertProductFractionatedRequestTask(ProductFractionatedActivity.this, b, new OnCompleteTaskListener() {

													@Override
													public void onCompleteTask(Object result) {

														notifyDataSetChanged();

														ArrayList<Long> splitTabs = new ArrayList<Long>();
														splitTabs.add(Long.valueOf(tab));

														new RefreshTabsTask(ProductFractionatedActivity.this, b, splitTabs, new OnCompleteTaskListener() {

															@Override
															public void onCompleteTask(Object result) {
															}

														}).execute();
													}
												}).execute();

											} catch (JSONException e) {
											}
										} else {

											// Any earlier result fragment is removed first so the
											// overlay holds only one; the new fragment gets the
											// hits, the bundle and the service.
											findAndRemoveFragment("search_result");

											SearchProductsFractionatedResult searchProductResult = new SearchProductsFractionatedResult(products, b, mService);

											// The overlay replaces the pager until
											// findAndRemoveFragment swaps them back.
											overlayLayout.setVisibility(View.VISIBLE);
											mViewPager.setVisibility(View.GONE);

											getSupportFragmentManager().beginTransaction().add(overlayLayout.getId(), searchProductResult, "search_result").commit();

											notifyDataSetChanged();

										}
									} else {
										Toast.makeText(ProductFractionatedActivity.this, "A resposta do servidor não pôde ser recuperada. Verifique sua conexão!",
												Toast.LENGTH_SHORT).show();
									}
								}
							}).execute();
						}
					}).setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Canceled.
							dialog.dismiss();
						}
					}).show();

			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Returns true and restores the pager only when a fragment with the tag exists; otherwise
	 * nothing changes and false comes back, which lets onResume tell whether it closed a search.
	 */
	private boolean findAndRemoveFragment(String tag) {

		Fragment f = getSupportFragmentManager().findFragmentByTag(tag);

		if (f != null) {

			getSupportFragmentManager().beginTransaction().remove(f).commit();

			overlayLayout.setVisibility(View.GONE);
			mViewPager.setVisibility(View.VISIBLE);

			return true;
		}

		return false;
	}

	public void notifyDataSetChanged() {

		// Two independent tasks run here: this one loads the candidates for idCategoria into the
		// pick list, and the next reloads the chosen fractions. They may finish in either order,
		// and each failure shows its own toast.
		new LoadProductsFractionatedTask(ProductFractionatedActivity.this, getIntent().getExtras(), tab, nrBoundedRequest, new OnCompleteTaskListener() {

			@Override
			public void onCompleteTask(Object result) {

				if (result != null && result.toString() != "") {
					adapterPick.setProducts((JSONArray) result);
					adapterPick.notifyDataSetChanged();
				} else {
					Toast.makeText(ProductFractionatedActivity.this, "A resposta do servidor não pôde ser recuperada. Verifique sua conexão!", Toast.LENGTH_SHORT)
							.show();

				}

			}
		}).execute(idCategoria);

		// Carrega a lista de itens fracionados atuais
		new RecoverProductsFractionatedTask(ProductFractionatedActivity.this, getIntent().getExtras(), tab, nrBoundedRequest, new OnCompleteTaskListener() {

			@Override
			public void onCompleteTask(Object result) {

				if (result != null && result.toString() != "") {
					adapterChosen.setProducts((JSONArray) result);
					adapterChosen.notifyDataSetChanged();
				} else {
					Toast.makeText(ProductFractionatedActivity.this, "A resposta do servidor não pôde ser recuperada. Verifique sua conexão!", Toast.LENGTH_SHORT)
							.show();
				}

			}
		}).execute();
	}
}
