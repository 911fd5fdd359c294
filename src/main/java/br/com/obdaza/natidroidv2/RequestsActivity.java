/*
 * Hosts one RequestsListFragment in the content view, showing requests grouped by tab in an
 * expandable list. The fragment builds its adapter from the Service stored under service in its
 * arguments once the activity exists. A tap on a child row passes the row's JSON and its group id
 * to the hosting activity, which must implement OnShowRequestPropertiesListener.
 * notifyDatasetChanged swaps in a fresh adapter only after the first one was created.
 */
package br.com.obdaza.natidroidv2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import br.com.obdaza.natidroidv2.adapter.RequestsListAdapter;
import br.com.obdaza.natidroidv2.data.Service;
import br.com.obdaza.natidroidv2.task.OnCompleteTaskListener;
import br.com.obdaza.natidroidv2.task.RefreshTabRequestsTask;

import org.json.JSONObject;

public class RequestsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		// A fragment restored with the activity already fills the content view, so a new one is
		// added only when none is there.
		if (fm.findFragmentById(android.R.id.content) == null) {
			RequestsListFragment list = new RequestsListFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
	}

	public static class RequestsListFragment extends Fragment {

		public interface OnShowRequestPropertiesListener {
			/**
			 * Receives the tapped request as JSON and the id of the group it belongs to.
			 */
			public void onShowRequestProperties(JSONObject parentView, long idTab);
		}

		private ExpandableListView mExpandableListView = null;
		private RequestsListAdapter mRequestListAdapter = null;

		private OnShowRequestPropertiesListener onShowRequestPropertiesListener;

		public RequestsListFragment() {

		}

		public void notifyDatasetChanged() {

			// Does nothing before onActivityCreated has built the first adapter; after that, a new
			// adapter replaces the old one so the list reloads from the service.
			if (mRequestListAdapter != null) {

				Bundle args = getArguments();
				Service mService = (Service) args.getSerializable("service");

				mRequestListAdapter = new RequestsListAdapter(getActivity(), mService);
				mExpandableListView.setAdapter(mRequestListAdapter);

				mRequestListAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * The four strings reach the task's execute in this order; the completion callback ignores
		 * the result.
		 */
		public void loadRequestsByTab(String idUser, String passUser, String device, String tab) {

			new RefreshTabRequestsTask(getActivity(), new OnCompleteTaskListener() {

				@Override
				public void onCompleteTask(Object result) {
				}

			}).execute(idUser, passUser, device, tab);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Bundle args = getArguments();
			Service mService = (Service) args.getSerializable("service");

			mRequestListAdapter = new RequestsListAdapter(getActivity(), mService);
			// mExpandableListView was set in onCreateView, which runs before this callback.
			mExpandableListView.setAdapter(mRequestListAdapter);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View root = inflater.inflate(R.layout.requests_list, container, false);
			mExpandableListView = (ExpandableListView) root.findViewById(R.id.list);

			mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

					JSONObject jsonObject = (JSONObject) mRequestListAdapter.getChild(groupPosition, childPosition);
					// The group id is what the listener receives as the tab id.
					long idTab = mRequestListAdapter.getGroupId(groupPosition);

					onShowRequestPropertiesListener.onShowRequestProperties(jsonObject, idTab);

					return true;
				}
			});

			// Long presses on the list open the activity's context menu.
			getActivity().registerForContextMenu(mExpandableListView);

			return root;
		}

		@Override
		public void onAttach(Activity activity) {

			super.onAttach(activity);

			try {
				// A host that does not implement the interface fails here at attach time rather
				// than on the first tap.
				onShowRequestPropertiesListener = (OnShowRequestPropertiesListener) activity;

			} catch (ClassCastException e) {
				throw new ClassCastException("A activity precisa implementar a interface OnShowRequestPropertiesListener");
			}

		}

		@Override
		public void onResume() {
			super.onResume();
		}

	}
}
