/*
 * Renders one request held as a JSON object: its comment in an editable field, plus two row lists,
 * fractionated products and additional requests, with unit prices formatted as Brazilian currency.
 * When the request's flNovo flag is false, the comment field and its button are disabled.
 * Otherwise the button posts the new comment through ChangeRequestCommentTask and, on a true
 * result, runs RefreshTabsTask for this fragment's tab and reports the outcome to the activity.
 * The hosting activity must implement OnRequestedListChangeListener, which onAttach checks, and
 * OnDeletedRequestsChangedListener, which both adapters cast from their context. Rows whose flNovo
 * is true forward checkbox toggles to the activity's delete list, keyed by the tab.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.adapter.OnDeletedRequestsChangedListener;
import br.com.obdaza.natidroidv2.task.JSONPostRequestsTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;
import br.com.obdaza.natidroidv2.task.RefreshTabsTask;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@SuppressLint({"ValidFragment","UseValueOf"})
public class RequestPropertiesFragment extends Fragment{
	private EditText requestComment;
	private ListView listProductsFractionatedRequest;
	// Source of every displayed value; the keys read from it are stIncremento, flNovo, nrItem,
	// productsFractionated and aditionalRequests.
	private JSONObject request;
	private ListView aditionalRequest;
	private TextView listProductsFractionatedRequestLabel;
	private TextView aditionalRequestLabel;
	private Button btnChangeComment;
	// Tab identifier that is sent with the comment change, refreshed afterwards, and used as the
	// key for delete-list updates.
	private long tab;
	
	private ProductsFractionatedRequestAdapter adapterProductFractionatedRequests;
	private AditionalRequestAdapter adapterAditionalRequests;
	
    // The attached activity, set in onAttach; the button handlers call it, so they rely on the
    // fragment having been attached.
    private OnRequestedListChangeListener onProductsRequestedListener;
	
	// Inputs are kept in plain fields rather than in an arguments Bundle.
	public RequestPropertiesFragment(JSONObject request,long tab){
		super();
		this.request = request;
		this.tab = tab;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.request_properties, container,false);
		requestComment = (EditText)v.findViewById(R.id.txtComment);
		listProductsFractionatedRequest = (ListView)v.findViewById(R.id.productsFractionatedlRequests);
		listProductsFractionatedRequestLabel = (TextView)v.findViewById(R.id.productsFractionatedlRequestsLabel);
		aditionalRequest = (ListView)v.findViewById(R.id.aditionalRequests);
		aditionalRequestLabel = (TextView)v.findViewById(R.id.aditionalRequestsLabel);
		btnChangeComment = (Button)v.findViewById(R.id.btnChangeComment);
		
		// Every JSON read below shares this try. A missing or mistyped key skips all remaining
		// steps, so later lists can be left without an adapter, and the view is returned as far as
		// it was filled.
		try {
			requestComment.setText(request.getString("stIncremento"));
			
			// A request that is not new is read-only: the field and button are disabled and no
			// click handler is attached.
			if(!request.getBoolean("flNovo")){
				requestComment.setEnabled(false);
				btnChangeComment.setEnabled(false);
			}else{
				btnChangeComment.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The activity is told a change is starting before any task is created.
						onProductsRequestedListener.onRequestsChanging();
						
					    // The activity's launch extras supply idUser and passUser for the task.
					    // Tab, request and comment are added next, so the task constructor finds
					    // all five keys.
					    Bundle bundle = getActivity().getIntent().getExtras();
					    
					    bundle.putLong("tab", tab);
					    
					    // If nrItem is missing, nothing is put, and the task's getInt falls back
					    // to 0.
					    try {
							bundle.putInt("request",request.getInt("nrItem"));
						} catch (JSONException e) {}
					    
					    bundle.putString("comment", requestComment.getText().toString());
					    
					    ChangeRequestCommentTask changeRequestCommentTask = new ChangeRequestCommentTask(getActivity(),bundle,new OnCompleteTaskListener() {							
							@Override
							public void onCompleteTask(Object output) {
								// A false result ends the chain here, so no tab refresh runs.
								if((Boolean)output == false){
									return;
								}
								Bundle bundle = getActivity().getIntent().getExtras();
								// A one-element list limits the refresh to this fragment's tab;
								// for example, tab 3 gives [3].
								ArrayList<Long> listTab = new ArrayList<Long>();
								listTab.add(tab);								
									
								RefreshTabsTask refreshTabsTask = new RefreshTabsTask(getActivity(),bundle,listTab,new OnCompleteTaskListener() {										
									@Override
									public void onCompleteTask(Object output) {
										// The refresh result is forwarded to the activity as a
										// Boolean.
										onProductsRequestedListener.onAllTabChanged((Boolean)output);		
									}											
								});									
								refreshTabsTask.execute();																	
							}
						});
					    changeRequestCommentTask.execute();
					}
				});
			}
			
			// The adapter casts the activity to OnDeletedRequestsChangedListener, so a host that
			// lacks it fails here with ClassCastException.
			adapterProductFractionatedRequests = new ProductsFractionatedRequestAdapter(getActivity(),request.getJSONArray("productsFractionated"));
			listProductsFractionatedRequest.setAdapter(adapterProductFractionatedRequests);
			
			// An empty array hides both the list and its label, so no header shows over an empty
			// area; for example, productsFractionated [] gives a count of 0.
			if(adapterProductFractionatedRequests.getCount() == 0){
				listProductsFractionatedRequest.setVisibility(View.GONE);
				listProductsFractionatedRequestLabel.setVisibility(View.GONE);
			}
			
			adapterAditionalRequests = new AditionalRequestAdapter(getActivity(),request.getJSONArray("aditionalRequests"));
			aditionalRequest.setAdapter(adapterAditionalRequests);
			
			// The additional-requests section collapses the same way when its array is empty.
			if(adapterAditionalRequests.getCount() == 0){
				aditionalRequest.setVisibility(View.GONE);
				aditionalRequestLabel.setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {}		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// A host that does not implement OnRequestedListChangeListener fails at attach time with
		// ClassCastException, not on the first button click.
		super.onAttach(activity);
		
		try{
			onProductsRequestedListener = (OnRequestedListChangeListener) activity;
		}catch(ClassCastException e){
			throw new ClassCastException("A activity precisa implementar OnProductsRequestedListener");
		}
	}
	
	// Binds the productsFractionated array to rows. It uses the same row layout as the
	// additional-requests adapter, but always hides the complement text.
	private class ProductsFractionatedRequestAdapter extends BaseAdapter{
		private JSONArray productsFractionated; 
		
		private Context mCtx;
		
		private NumberFormat mFormat;
		
        private OnDeletedRequestsChangedListener onDeletedRequestsChangedListener;
		
		public ProductsFractionatedRequestAdapter(Context ctx,JSONArray productsFractionated) {
			super();
			
			mCtx = ctx;
			
			// The context is cast once here; a context that is not an
			// OnDeletedRequestsChangedListener throws ClassCastException at construction.
			onDeletedRequestsChangedListener = (OnDeletedRequestsChangedListener)mCtx;
			
			this.productsFractionated = productsFractionated;
			
			// Currency format for pt-BR, applied to each row's vrUnitario price.
			mFormat = NumberFormat.getCurrencyInstance(new Locale("pt","BR"));			
		}

		@Override
		public int getCount() {
			return productsFractionated.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when JSONArray.get throws, such as for an index outside the array.
			JSONObject obj = null; 
			try {
				obj = (JSONObject)productsFractionated.get(position);
			} catch (JSONException e) {}
			
			return obj;
		}

		@Override
		public long getItemId(int position) {			
			// The row id is the item's nrItem, or 0 when that key is absent.
			long idProduct = 0;
			try {
				idProduct = ((JSONObject)getItem(position)).getLong("nrItem");
			} catch (JSONException e) {}
			
			return idProduct;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		
			ProductFractionatedRequestHolder holder;
			
			// Inflated rows carry their holder as a tag, so recycled rows skip the findViewById
			// lookups.
			if(convertView == null){								
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.aditional_request_row,null);
				
				holder = new ProductFractionatedRequestHolder(convertView);
				
				convertView.setTag(holder);
			}else{
				holder = (ProductFractionatedRequestHolder)convertView.getTag();
			}
			
			JSONObject productFractionated = (JSONObject)getItem(position);
			try {
				holder.requestProduct.setText(productFractionated.getString("stProdutoAbreviado"));
				holder.complement.setVisibility(View.GONE);
				holder.unitPrice.setText("Preço Unitário "+ mFormat.format(productFractionated.getDouble("vrUnitario")));
				// Rows whose flNovo is false show the printed icon and get a disabled checkbox.
				// New rows hide the icon and get a check listener instead.
				if(!productFractionated.getBoolean("flNovo")){
					holder.printed.setVisibility(View.VISIBLE);
					holder.chkRequest.setEnabled(false);
					holder.chkRequest.setVisibility(View.INVISIBLE);
				}else{
					holder.printed.setVisibility(View.GONE);
					holder.chkRequest.setVisibility(View.INVISIBLE);
					// Setting a listener replaces any listener left on a recycled row, so toggles
					// act on the position bound most recently.
					holder.chkRequest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							JSONObject productFractionated = (JSONObject)getItem(position);
							
							if(isChecked){									
								// Checking adds the row's JSON object to the delete list under
								// this fragment's tab; unchecking removes it.
								onDeletedRequestsChangedListener.addFromDeleteList(new Long(tab), productFractionated);
							}else{									
								onDeletedRequestsChangedListener.removeFromDeleteList(new Long(tab),productFractionated);
							}								
						}
					});
				}
			} catch (JSONException e) {}
			
			return convertView;
		}
	}
	
	private class ProductFractionatedRequestHolder{
		private CheckBox chkRequest;
		private TextView requestProduct;
		private TextView unitPrice;
		private TextView complement;
		private ImageView printed;
		
		public ProductFractionatedRequestHolder(View v){
			chkRequest = (CheckBox)v.findViewById(R.id.chkRequest);
			requestProduct = (TextView)v.findViewById(R.id.requestProduct);
			unitPrice = (TextView)v.findViewById(R.id.unitPrice);
			complement = (TextView)v.findViewById(R.id.complement);
			printed = (ImageView)v.findViewById(R.id.printed);
		}
	}
	
	// Same binding as the fractionated adapter, over the aditionalRequests array, plus a
	// complement marker derived from two flags.
	private class AditionalRequestAdapter extends BaseAdapter{
		
		private JSONArray aditionalRequests;
		private Context mCtx;
		private NumberFormat mFormat;
		
        private OnDeletedRequestsChangedListener onDeletedRequestsChangedListener;

		
		public AditionalRequestAdapter(Context ctx,JSONArray aditionalRequests){
			super();
			
			this.mCtx = ctx;
			
			onDeletedRequestsChangedListener = (OnDeletedRequestsChangedListener)mCtx;
			
			this.aditionalRequests = aditionalRequests;
			
			mFormat = NumberFormat.getCurrencyInstance(new Locale("pt","BR"));
		}

		@Override
		public int getCount() {
			return aditionalRequests.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject obj = null; 
			try {
				obj = (JSONObject)aditionalRequests.get(position);
			} catch (JSONException e) {}
			
			return obj;
		}

		@Override
		public long getItemId(int position) {
			long idProduct = 0;
			try {
				idProduct = ((JSONObject)getItem(position)).getLong("nrItem");
			} catch (JSONException e) {}
			
			return idProduct;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			AditionalRequestHoldes holder;
			
			if(convertView == null){								
				convertView = LayoutInflater.from(mCtx).inflate(R.layout.aditional_request_row,null);
				
				holder = new AditionalRequestHoldes(convertView);
				
				convertView.setTag(holder);
			}else{
				holder = (AditionalRequestHoldes)convertView.getTag();
			}
			
			JSONObject complements = (JSONObject)getItem(position);
			
			try {
				
				// Marker rules: flSem true gives SEM; flSem false with flAgregaValor false gives
				// NAO COBRAR; flSem false with flAgregaValor true leaves the text empty, so the
				// marker is hidden.
				String complement = "";
				
				if(complements.getBoolean("flSem")){
					complement = "SEM ";
				}
				
				if(!complements.getBoolean("flSem") && !complements.getBoolean("flAgregaValor")){
					complement = "NAO COBRAR ";
				}
				
				holder.requestProduct.setText(complements.getString("stProdutoAbreviado"));
				
				// A recycled row that hid the marker shows it again for a later item that has one.
				if(complement.equals("")){
					holder.complement.setVisibility(View.GONE);
				}else{
					holder.complement.setText(complement);
					holder.complement.setVisibility(View.VISIBLE);
				}
				
				holder.unitPrice.setText("Preço Unitário "+ mFormat.format(complements.getDouble("vrUnitario")));
				// Printed-icon and checkbox handling follow the same flNovo rule as fractionated
				// rows.
				if(!complements.getBoolean("flNovo")){
					holder.printed.setVisibility(View.VISIBLE);
					holder.chkRequest.setEnabled(false);
					holder.chkRequest.setVisibility(View.INVISIBLE);
				}else{
					holder.printed.setVisibility(View.GONE);
					holder.chkRequest.setVisibility(View.INVISIBLE);
					holder.chkRequest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							JSONObject productFractionated = (JSONObject)getItem(position);
							
							if(isChecked){									
								onDeletedRequestsChangedListener.addFromDeleteList(new Long(tab), productFractionated);
							}else{									
								onDeletedRequestsChangedListener.removeFromDeleteList(new Long(tab),productFractionated);
							}								
						}
					});
				}
			} catch (JSONException e) {}
			return convertView;
		}	
	}
	
	private class AditionalRequestHoldes{
		private CheckBox chkRequest;
		private TextView requestProduct;
		private TextView unitPrice;
		private TextView complement;
		private ImageView printed;
		
		public AditionalRequestHoldes(View v){
			chkRequest = (CheckBox)v.findViewById(R.id.chkRequest);
			requestProduct = (TextView)v.findViewById(R.id.requestProduct);
			unitPrice = (TextView)v.findViewById(R.id.unitPrice);
			complement = (TextView)v.findViewById(R.id.complement);
			printed = (ImageView)v.findViewById(R.id.printed);
		}
	}
	
	// Posts the comment change for one request. Its tab field is read from the bundle and is
	// separate from the fragment's own tab.
	private class ChangeRequestCommentTask extends JSONPostRequestsTask{
		private String idUser;
		private String passUser;
		private long tab;
		private String comment;
		private int nrRequest;
		
		/**
		 * Reads idUser, passUser, tab, request and comment from the bundle; an absent key gives a
		 * null string or a zero number.
		 */
		public ChangeRequestCommentTask(Context ctx, Bundle bundle,OnCompleteTaskListener onCompleteTaskListener){
			super(ctx,onCompleteTaskListener);
			idUser = bundle.getString("idUser");
			passUser = bundle.getString("passUser");
			tab = bundle.getLong("tab");
			nrRequest = bundle.getInt("request");
			comment = bundle.getString("comment");			
		}
		
		/**
		 * Same field setup, for callers that need no completion listener.
		 */
		public ChangeRequestCommentTask(Context ctx,Bundle bundle){
			super(ctx);
			idUser = bundle.getString("idUser");
			passUser = bundle.getString("passUser");
			tab = bundle.getLong("tab");
			nrRequest = bundle.getInt("request");
			comment = bundle.getString("comment");			
		}

		@Override
		public String getServiceUrl() {
			return "RequestServices.svc/changeRequestComment";
		}

		@Override
		public String progressMessage() {
			return "Alterando Pedido";
		}

		/**
		 * The response text is not inspected; a completed call always yields true.
		 */
		@Override
		public Object execute(String strJSON) {						
			return true;
		}

		@Override
		public JSONStringer getServiceArgs() {
			// The JSON keys differ from the bundle keys: idUser becomes id, passUser becomes pass,
			// and request becomes nrRequest, giving for example {id, pass, tab: 3, nrRequest: 12,
			// comment}. On a JSONException, the stringer is returned as built so far.
			JSONStringer args = new JSONStringer();

			try {
				args.object()
				.key("id").value(idUser)
				.key("pass").value(passUser)
				.key("tab").value(tab)
				.key("nrRequest").value(nrRequest)
				.key("comment").value(comment)
				.endObject();
			} catch (JSONException e) {}

			return args;
		}		
	}
}
