/*
 * Supplies a pager with one LibraryFragment page for each category, built from the category's tag
 * and titled with its title. setCategories swaps the list and calls notifyDataSetChanged, which
 * makes the pager drop its current pages and ask getItem for new ones. setPrimaryItem stores the
 * page the pager last made primary, which getCurrentFragment hands to callers.
 */
package com.mitadex.book.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.mitadex.book.fragment.LibraryFragment;
import com.mitadex.book.model.CategoryModel;

import java.util.ArrayList;

public class CategoryHomePagerAdapter extends FragmentStatePagerAdapter {
    public ArrayList<CategoryModel> categories;
    /**
     * Null until the pager first calls setPrimaryItem; after that, the fragment of the page now
     * shown.
     */
    public Fragment currentFragment = null;
    public CategoryHomePagerAdapter(FragmentManager fm, ArrayList<CategoryModel> categories) {
        super(fm);
        this.categories = categories;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCategories(ArrayList<CategoryModel> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages instead of throwing.
        return categories == null ? 0 : categories.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // After setCategories each tab is made again, so a tab whose category changed shows it.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Called by FragmentStatePagerAdapter when it needs a fragment for a position it does not
        // hold, so each call builds a new instance.
        return LibraryFragment.newInstance(categories.get(position).getTag());
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).getTitle();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The object is whatever instantiateItem returned, so the check only guards the cast.
        if (object instanceof Fragment) {
            currentFragment = (Fragment) object;
        }
    }
}
