/*
 * Hosts a fragment that lists products by subcategory in an expandable list, filtered by a
 * category spinner. When notifyDataSetChanged runs, LoadDefinedCategoriesTask fetches the category
 * names and fills the spinner. Choosing a category adds its name to the intent extras and runs
 * LoadSubCategoryProductsTask, whose JSONArray result goes into the list adapter. Tapping a
 * product opens a DialogSetRequest, but only when the Service passed in the intent under "service"
 * is not empty. Both tasks report failure by returning null or an empty string, which shows a
 * connection-error toast.
 */
package br.com.obdaza.natidroidv2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.obdaza.natidroidv2.adapter.ExpandableListProductsAdapter;
import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.fragment.DialogSetRequest;
import br.com.obdaza.natidroidv2.task.LoadDefinedCategoriesTask;
import br.com.obdaza.natidroidv2.task.LoadSubCategoryProductsTask;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryProductsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        // The fragment manager restores existing fragments when the activity is recreated, so a
        // new one is added only when none exists; otherwise two copies would stack.
        if (fm.findFragmentById(android.R.id.content) == null) {
            CategoryProductsFragment products = new CategoryProductsFragment();
            fm.beginTransaction().add(android.R.id.content, products).commit();
        }
    }

    public static class CategoryProductsFragment extends Fragment {

        private ExpandableListView mProductList = null;
        private Spinner mSpnCategories = null;
        private ExpandableListProductsAdapter productsAdapter = null;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // onCreateView runs before onActivityCreated, so mProductList is already set here; the
            // adapter waits until now because it needs the activity as context.
            productsAdapter = new ExpandableListProductsAdapter(getActivity());
            mProductList.setAdapter(productsAdapter);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.category_products, container, false);

            mProductList = (ExpandableListView)v.findViewById(R.id.productsList);
            mProductList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    // An empty Service makes the click do nothing; returning true still marks it
                    // as handled.
                    boolean configDefaultOperation = ((Service)(getActivity().getIntent()).getSerializableExtra("service")).size() == 0;
                    if(configDefaultOperation) return true;

                    // Any dialog still tagged "dialog" is removed in the same transaction, so only
                    // one is on screen, and the back stack entry lets Back undo the transaction.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                    if(prev != null) {
                        ft.remove(prev);
                    }

                    ft.addToBackStack(null);
                    DialogSetRequest dlg = null;
                    try {
                        // If the child lacks "stProdutoAbreviado" the exception is only printed
                        // and dlg stays null, so no dialog is shown.
                        dlg = new DialogSetRequest(Long.toString(id), (JSONObject)productsAdapter.getChild(groupPosition, childPosition), ((JSONObject)productsAdapter.getChild(groupPosition, childPosition)).getString("stProdutoAbreviado"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(dlg != null)
                        dlg.show(ft, "dialog");

                    return true;
                }
            });

            mSpnCategories = (Spinner)v.findViewById(R.id.categories);
            mSpnCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int arg2, long arg3) {
                    // The category name is added to the extras bundle handed to the task; the
                    // other extras come from the intent that opened the activity.
                    Bundle extras = CategoryProductsFragment.this.getActivity().getIntent().getExtras();
                    extras.putString("category", (String)mSpnCategories.getSelectedItem());

                    LoadSubCategoryProductsTask task = new LoadSubCategoryProductsTask(CategoryProductsFragment.this.getActivity(), extras, new OnCompleteTaskListener() {

                        @Override
                        public void onCompleteTask(Object arg) {
                            // A null result, or the empty-string marker, is reported as a
                            // connection failure, and the list keeps its previous contents.
                            if(arg == null || arg == "") {
                                Toast.makeText(getActivity(), "A resposta do servidor não pôde ser recuperada. Verifique sua conexão!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The result is cast directly to JSONArray, so the task must return
                            // that type when it succeeds.
                            productsAdapter.setSubCategories((JSONArray)arg);
                        }
                    });
                    task.execute();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) { }

            });

            getActivity().registerForContextMenu(mProductList);
            return v;
        }

        public void notifyDataSetChanged() {
            // Once the spinner has a child view, an adapter is already in place, so the categories
            // are not fetched again.
            if(mSpnCategories.getChildCount() > 0) return;

            LoadDefinedCategoriesTask task = new LoadDefinedCategoriesTask(getActivity(), getActivity().getIntent().getExtras(), new OnCompleteTaskListener() {

                @Override
                public void onCompleteTask(Object arg) {
                    if(arg == null || arg == "") {
                        Toast.makeText(getActivity(), "A resposta do servidor não pôde ser recuperada. Verifique sua conexão!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    JSONArray array = (JSONArray)arg;
                    // An empty response leaves the spinner without an adapter, so a later call
                    // fetches again.
                    if(array.length() == 0) return;

                    String[] categories = new String[array.length()];
                    for(int i = 0; i < array.length(); i++) {
                        // An entry that lacks "stCategoria" is skipped and leaves null at its
                        // index in the array.
                        try {
                            JSONObject category = (JSONObject)array.get(i);
                            categories[i] = category.getString("stCategoria");
                        } catch(JSONException e) { }
                    }

                    // Setting the adapter selects the first category, which fires the item
                    // listener and loads that category's products.
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, categories);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpnCategories.setAdapter(adapter);
                }
            });
            task.execute();
        }

    }
}
