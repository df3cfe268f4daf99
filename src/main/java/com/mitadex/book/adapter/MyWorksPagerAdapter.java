/*
 * Provides the works screen tabs, by default unfinished, completed and favourites. The keys
 * "completed" and "unfinished" each build a MyWorksFragment given that key; any other key builds a
 * FavoriteFragment. Tab titles come from string resources looked up by key name. setPrimaryItem
 * records the page now shown for getCurrentFragment.
 */
package com.mitadex.book.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.mitadex.book.fragment.FavoriteFragment;
import com.mitadex.book.fragment.MyWorksFragment;

public class MyWorksPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Array order is tab order; a key with no string resource of the same name makes getIdentifier
     * return 0 and getString throw.
     */
    public String[] tabKeys = new String[]{"unfinished", "completed", "favorites"};
    public Fragment currentFragment = null;
    /**
     * Used only to resolve tab titles.
     */
    public Context context;
    public MyWorksPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public int getCount() {
        return tabKeys == null ? 0 : tabKeys.length;
    }

    @Override
    public Fragment getItem(int position) {
        String key = tabKeys[position];
        // Any key other than these two, such as "favorites", falls through to the favourites page.
        if (key.equals("completed") || key.equals("unfinished")) {
            return MyWorksFragment.newInstance(tabKeys[position]);
        }
        return FavoriteFragment.newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Tab keys double as string resource names
        return context.getString(context.getResources().getIdentifier(tabKeys[position], "string", context.getPackageName()));
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Only guards the cast, since getItem returns a Fragment for every key.
        if (object instanceof Fragment) {
            currentFragment = (Fragment) object;
        }
    }
}
