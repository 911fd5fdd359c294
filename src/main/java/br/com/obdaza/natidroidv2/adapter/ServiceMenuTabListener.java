/*
 * Keeps a ViewPager of fragments and the ActionBar's tabs in step. addTab appends a fragment and
 * its tab together, so tab position i shows page i. Swiping selects the matching tab. Selecting a
 * tab moves the pager and then notifies the optional OnTabChangedListener.
 */
package br.com.obdaza.natidroidv2.adapter;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

public class ServiceMenuTabListener extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
    
	/**
	 * Pages are kept in tab order and grow only through addTab.
	 */
	private ArrayList<Fragment> mTabs = new ArrayList<Fragment>();
    private ActionBar mActionBar;
    private ViewPager mViewPager;
    private OnTabChangedListener onTabChangedListener = null;
    
    public interface OnTabChangedListener {
    	void onTabChanged(ActionBar.Tab tab, FragmentTransaction ft);
    }
    
    public ServiceMenuTabListener(FragmentActivity activity, ActionBar bar, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mActionBar = bar;
        mViewPager = pager;
        // The pager is attached to this adapter at construction and starts with zero pages.
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab,Fragment fragment) {
       
        mTabs.add(fragment);
        // The tab's listener is this object, so taps on the tab come back to onTabSelected.
        mActionBar.addTab(tab.setTabListener(this));
        // Tells the pager that its page count grew.
        notifyDataSetChanged();
    }

    public void setTabChangedListener(OnTabChangedListener onTabChangedListener) {
		this.onTabChangedListener = onTabChangedListener;
	}

	@Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mTabs.get(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled( int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
         // Copies a swipe into the bar's tab selection.
         mActionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab position equals the page index because addTab adds both in the same order.
        mViewPager.setCurrentItem(tab.getPosition());
        // The listener stays null until setTabChangedListener is called.
        if(onTabChangedListener != null) {
        	onTabChangedListener.onTabChanged(tab, ft);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

}
