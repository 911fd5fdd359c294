/*
 * Shows one product's name and its pt-BR currency price above a list of additional products for
 * the product's category. Tapping an item opens a DialogSetAditionalRequest for it. A shared
 * preference picks which of two tasks loads the list; both run with the product's "idCategoria"
 * and hand back a JSONArray that replaces the adapter's contents. The tab and nrBoundedRequest
 * given to the constructor go unchanged to every dialog it opens.
 */
package br.com.obdaza.natidroidv2.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.adapter.ProductsAdapter;
import br.com.obdaza.natidroidv2.task.GetProdutosAdicionaisTask;
import br.com.obdaza.natidroidv2.task.LoadAditionalProductsTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class AditionalRequestFragment extends Fragment{
	private ListView list;
	private ProductsAdapter adapter;
	private JSONObject product;
	private int nrBoundedRequest, tab;
	private boolean isVerifyAditionalProduct;
	private NumberFormat formater;
	
	public AditionalRequestFragment(final JSONObject product, final int tab, final int nrBoundedRequest) {
		this.product = product;
		this.tab = tab;
		this.nrBoundedRequest = nrBoundedRequest;
		this.formater = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.aditional_request_layout, container, false);
		
		// Read before notifyDataSetChanged below, because this flag picks the loading task. False,
		// the default, selects LoadAditionalProductsTask.
		this.isVerifyAditionalProduct = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("database_verify_aditional_product", false);
		
		// The adapter must exist before the list is loaded, since both task callbacks write into
		// it.
		this.adapter = new ProductsAdapter(this.getActivity());
		this.list = (ListView) view.findViewById(R.id.list);
		this.list.setAdapter(adapter);
		
		// Ao clicar em um produto na lista
		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> adapter,
				final View view, final int position, final long id) {

				// Any fragment already tagged "dialog" is removed in the same transaction, so the
				// new dialog replaces it instead of stacking on top. The back-stack entry lets the
				// back key undo the transaction.
				final FragmentTransaction ft = getFragmentManager().beginTransaction();
				final Fragment prev = getFragmentManager().findFragmentByTag("dialog");
				if(prev != null){
					ft.remove(prev);
				}
				ft.addToBackStack(null);
				
				// abre uma tela ajuste de adicional da solicitação
				final DialogSetAditionalRequest newFragment = 
						new DialogSetAditionalRequest(Long.toString(id), nrBoundedRequest, tab, (JSONObject)AditionalRequestFragment.this.adapter.getItem(position));
				newFragment.show(ft, "dialog");

			}
			
		});
		
		// atualiza a lista
		this.notifyDataSetChanged();
		
		final TextView price = (TextView) view.findViewById(R.id.productPrice);
		
		// The name is set before the price. If "vrUnitario" is missing, the name still shows and
		// the price keeps whatever the layout gave it, because the JSONException is swallowed.
		try {
			final TextView productName = (TextView) view.findViewById(R.id.productName);
			productName.setText(this.product.getString("stProdutoAbreviado"));
			price.setText(this.formater.format(this.product.getDouble("vrUnitario")));
		} catch (JSONException e) {
		}
		
		return view;
	}
	
	/**
	 * Starts one asynchronous load. The adapter is refreshed only when the callback gets a
	 * non-null result whose text is not empty; otherwise a toast asks the user to check the
	 * connection.
	 */
	public void notifyDataSetChanged(){

		try {

			if(!this.isVerifyAditionalProduct){ // lista de produtos
				final LoadAditionalProductsTask task = new LoadAditionalProductsTask(this.getActivity(), this.getActivity().getIntent().getExtras(), new OnCompleteTaskListener() {
					@Override
					@SuppressLint("WrongConstant")
					public void onCompleteTask(final Object dados) {
						final boolean success = (dados != null);
						final boolean hasData = success && !dados.toString().equals("");

						if (!success || !hasData) {
							Toast.makeText(getActivity(), "A resposta do servidor não pôde ser recuperada. Verifique sua conexão!",3000).show();
							return;
						}
						

						// A non-empty result is cast to JSONArray; a result of any other type
						// throws ClassCastException here.
						AditionalRequestFragment.this.adapter.setProducts((JSONArray) dados);
						AditionalRequestFragment.this.adapter.notifyDataSetChanged();
					}
				});
	
				// If the product has no "idCategoria", getString throws before execute, the catch
				// below swallows it, and no load starts.
				task.execute(this.product.getString("idCategoria"));
				
			}else {
				
				final GetProdutosAdicionaisTask task = new GetProdutosAdicionaisTask(this.getActivity(), this.getActivity().getIntent().getExtras(), new OnCompleteTaskListener() {
					@Override
					public void onCompleteTask(final Object dados) {
						
						final boolean success = (dados != null);
						final boolean hasData = success && !dados.toString().equals("");

						if (!success || !hasData) {
							Toast.makeText(getActivity(), "A resposta do servidor não pôde ser recuperada. Verifique sua conexão!", Toast.LENGTH_SHORT).show();
							return;
						}
						
						AditionalRequestFragment.this.adapter.setProducts((JSONArray) dados);
						AditionalRequestFragment.this.adapter.notifyDataSetChanged();
						
					}
				});
				task.execute(this.product.getString("idCategoria"));
			}
		} catch (final JSONException e) {
		}				
	}
	
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);

	}
}
