/*
 * Pages tab views in a view pager, creating one DynamicControlsFragment per entry in the static
 * tabs list, which getCount and getItem read. Each page's fragment gets its tab's server id as the
 * "tabId" argument. Fragments currently in place are kept by position so callers can reach them,
 * and a static selected fragment is shared across adapter instances. Changes to the tab list go
 * through the add and remove methods, which notify the pager.
 */
package Fragments.Main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import essentials.DB.DBRows.TabRow;

import java.util.ArrayList;
import java.util.List;

public class DynamicFragmentsCustomAdapter extends FragmentStatePagerAdapter {
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    /**
     * Static, so every adapter instance and any other caller share one tab list; addTabs replaces
     * its contents but keeps the list object.
     */
    public static List<TabRow> tabs = new ArrayList<>();
    /**
     * Set to the first fragment instantiated while it is null; otherwise only SetSelectedFragment
     * changes it.
     */
    private static DynamicControlsFragment _selectedFragment;

    public DynamicFragmentsCustomAdapter(FragmentManager fm) {
        super(fm);
    }

    public static void SetSelectedFragment(DynamicControlsFragment frag) {
        _selectedFragment = frag;
    }

    public static DynamicControlsFragment GetSelectedFragment() {
        return _selectedFragment;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call; the state pager adapter restores any saved state
        // for the position onto it.
        DynamicControlsFragment fragment = new DynamicControlsFragment();
        TabRow tab = tabs.get(position);

        Bundle args = new Bundle();
        args.putLong("tabId", tab.GetIdFromServer());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Only a TabRow found in the list keeps a position; anything else reports POSITION_NONE,
        // which makes the pager recreate that page on notifyDataSetChanged.
        if(object instanceof TabRow) {
            TabRow tab = (TabRow)object;
            int index = tabs.indexOf(tab);
            return (index < 0 ? POSITION_NONE : index);
        }else{
            return POSITION_NONE;
        }
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The first page put in place, new or restored with the activity, becomes the selected
        // one once DrawTabs has cleared the previous adapter's.
        if (_selectedFragment == null){
            _selectedFragment = (DynamicControlsFragment) fragment;
        }
        // Kept until destroyItem removes it, so getRegisteredFragment returns null for pages not
        // currently in place.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        registeredFragments.remove(position);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    public void addTabPage(TabRow tab) {
        tabs.add(tab);
        notifyDataSetChanged();
    }

    public void addTabs(List<TabRow> tabs) {
        // The static list is emptied and refilled with the given tabs, e.g. passing three tabs
        // leaves exactly three pages.
        DynamicFragmentsCustomAdapter.tabs.clear();
        DynamicFragmentsCustomAdapter.tabs.addAll(tabs);
        notifyDataSetChanged();
    }

    public void RemoveAllTabs()
    {
        tabs.clear();
        notifyDataSetChanged();
    }
}
