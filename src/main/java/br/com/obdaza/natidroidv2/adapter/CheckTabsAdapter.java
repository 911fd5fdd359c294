/*
 * Lists the tab values of the Service passed in the launching intent under the "service" extra as
 * single-choice rows, each a radio button with a label. The selection is tracked by the item's
 * string form in selectedTab, not by position. mRbChecked remembers the one button currently shown
 * checked, so a new pick can clear it. getView restores the check from selectedTab on each bind,
 * and a click on the row or on its button goes to setSelectedTab. When there is exactly one tab,
 * binding selects it, so getCheckedTab returns it without a tap.
 */
package br.com.obdaza.natidroidv2.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.obdaza.natidroidv2.R;
import br.com.obdaza.natidroidv2.data.Service;

public class CheckTabsAdapter extends BaseAdapter {

    /**
     * The button last shown checked. It is null until a row is bound checked or clicked.
     */
    private RadioButton mRbChecked = null;
    private Context mCtx;
    private Service mService;
    /**
     * String form of the chosen tab. It stays empty until a choice is made, and getCheckedTab
     * returns it as is.
     */
    private String selectedTab = "";

    public CheckTabsAdapter (Activity activity) {
        mCtx = activity;
        // The intent must carry a Service under "service", because every count and item lookup
        // reads its tab list.
        mService = (Service) activity.getIntent().getSerializableExtra("service");
    }

    public String getCheckedTab() {
        return selectedTab;
    }
    
    @Override
    public int getCount() {
        return mService.getTabsList().length ;
    }

    @Override
    public Object getItem(int position) {
        return mService.getTabsList()[position];
    }

    @Override
    public long getItemId(int position) {
       // The tab value itself doubles as the row id.
       return mService.getTabsList()[position];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TabCheckHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.check_tab_row, null);
            holder = new TabCheckHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (TabCheckHolder)convertView.getTag();
        }

        // A recycled row shows the checked state of the tab it now holds.
        holder.rbTab.setChecked(getItem(position).toString().equals(selectedTab));
        // Keeps mRbChecked on the visible button for the chosen tab, so the next selection
        // unchecks that button.
        if (holder.rbTab.isChecked())
            mRbChecked = holder.rbTab;

        // A single tab is picked while binding, so the caller gets a value without a tap.
        if(getCount() == 1) {
            setSelectedTab(position, holder.rbTab);
        }

        holder.lblTab.setText(getItem(position).toString());
        // Both the button and the whole row select this position. The listeners are replaced on
        // each bind, so a recycled view points at its current position.
        holder.rbTab.setOnClickListener(onTabSelected(position));
        convertView.setOnClickListener(onTabSelected(position));

        return convertView;
    }

    /**
     * Unchecks the earlier button, then checks the rbTab button inside view. When view is the row,
     * findViewById searches its children; when view is the button, findViewById matches the button
     * itself.
     */
    private void setSelectedTab(int position, View view) {
        if(mRbChecked != null) {
            if(mRbChecked.isChecked())
                mRbChecked.setChecked(false);
        }
        RadioButton rb = (RadioButton) view.findViewById(R.id.rbTab);
        rb.setChecked(true);
        mRbChecked = rb;
        selectedTab = getItem(position).toString();
    }

   private View.OnClickListener onTabSelected( final int position) {
       return new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                setSelectedTab(position, v);
           }
       };
    }

    public class TabCheckHolder {
        private RadioButton rbTab;
        private TextView lblTab;

        public TabCheckHolder(View v) {
            rbTab = (RadioButton) v.findViewById(R.id.rbTab);
            lblTab = (TextView) v.findViewById(R.id.lblTab);
        }
    }
}
