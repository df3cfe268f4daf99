/*
 * Shows category pages as tabs over a ViewPager, with the category list coming from a view model.
 * onCreate builds the view model and the pager adapter before any view exists. onViewCreated binds
 * the views, pads the root below the status bar and observes the categories. It moves the pager to
 * a default page at most once, and the defaultPageSet flag survives recreation through the saved
 * state. Back presses and rewards are passed to the page currently shown, which handles them only
 * if it implements BackPressHandler.
 */
package com.mitadex.book.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.mitadex.book.adapter.CategoryHomePagerAdapter;
import com.mitadex.book.viewmodel.CategoryHomeViewModel;
import com.zhige.game.chpyszts.mmy.R;

import host.HostActivity;

import backpress.BackPressHandler;

import app.common.DeviceUtils;

public class CategoryHomeFragment extends Fragment implements BackPressHandler {

    public ViewGroup rootView;
    public AppBarLayout appBarLayout;
    public Toolbar toolbar;
    public TabLayout tabLayout;
    public ViewPager pager;
    public CategoryHomePagerAdapter pagerAdapter;
    /**
     * Becomes true once the pager has been moved to the default category. It is saved under
     * "has_set_default_page" so that a restored fragment keeps the page the user was on.
     */
    public boolean defaultPageSet = false;
    public CategoryHomeViewModel viewModel;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.pages);
        if (savedInstanceState != null) {
            // A missing key reads as false, so the default page is applied again.
            defaultPageSet = savedInstanceState.getBoolean("has_set_default_page", false);
        }
        viewModel = ViewModelProviders.of(this).get(CategoryHomeViewModel.class);
        // The adapter starts with whatever value the LiveData holds at this moment, which is null
        // if nothing has been posted yet. The observer in onViewCreated replaces this list on
        // every emission.
        pagerAdapter = new CategoryHomePagerAdapter(getChildFragmentManager(), viewModel.getCategories().getValue());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_home, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("has_set_default_page", defaultPageSet);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view.findViewById(R.id.category_home_root);
        pager = view.findViewById(R.id.category_home_pager);
        tabLayout = view.findViewById(R.id.category_home_tabs);
        toolbar = view.findViewById(R.id.category_home_toolbar);
        appBarLayout = view.findViewById(R.id.category_home_appbar);
        // The adapter is attached before setupWithViewPager so that the tabs are built from its
        // pages.
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
        // Runs after rootView is bound, because it reads and changes that view's padding.
        applyStatusBarPadding();
        // The observer is bound to the view lifecycle, so it stops at onDestroyView and is
        // registered again on each new view.
        viewModel.getCategories().observe(getViewLifecycleOwner(), categories -> {
            pagerAdapter.setCategories(categories);
            // Only the first emission after a fresh start picks the page. Later emissions and
            // restored instances leave the current page alone.
            if (!defaultPageSet) {
                defaultPageSet = true;
                int defaultPageIndex = viewModel.getDefaultCategoryIndex(categories);
                pager.setCurrentItem(defaultPageIndex);
            }
        });
        // On every offset change the bar elevation is set to 4dp converted to pixels. Any
        // exception thrown by the conversion or the call is ignored.
        appBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            try {
                ViewCompat.setElevation(appBarLayout, DeviceUtils.dpToPx(getContext(), 4));
            } catch (Exception ignored) {
            }
        });
        // The toolbar becomes the action bar only when the host is an AppCompatActivity. Other
        // hosts keep it as a plain view.
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        }
    }

    /**
     * Adds the host's top status-bar inset to the root's current top padding, and keeps the other
     * sides as they are. Each call adds the inset again. Hosts that are not HostActivity leave the
     * padding unchanged.
     */
    public void applyStatusBarPadding() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HostActivity) {
            Rect padding = ((HostActivity) activity).getStatusBarPadding();
            rootView.setPadding(rootView.getPaddingLeft(), padding.top + rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());
        }
    }

    @Override
    public boolean onRewardEarned() {
        // The adapter is null only before onCreate. When it is null, the reward is left to the caller.
        if (pagerAdapter == null)
            return false;
        // If there is no current page, the instanceof test fails and the result is false.
        Fragment fragment = pagerAdapter.getCurrentFragment();
        return (fragment instanceof BackPressHandler) && ((BackPressHandler)fragment).onRewardEarned();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the current page consumes the back press. Otherwise false leaves
        // the press to the caller.
        Fragment fragment = pagerAdapter.getCurrentFragment();
        return fragment != null && (fragment instanceof BackPressHandler) && ((BackPressHandler) fragment).onBackPressed();
    }
}
