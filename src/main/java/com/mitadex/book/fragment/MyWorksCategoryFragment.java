/*
 * Presents the My Works screen as a ViewPager of child fragments linked to a TabLayout, with the
 * root view padded by the host activity's status bar inset. The pager adapter is created in
 * onCreate on the child fragment manager, and onViewCreated later hands it to the pager. Back
 * presses are never consumed here. Reward notifications are forwarded to whichever page the
 * adapter reports as current.
 */
package com.mitadex.book.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.mitadex.book.adapter.MyWorksPagerAdapter;
import com.zhige.game.chpyszts.mmy.R;

import host.HostActivity;

import backpress.BackPressHandler;

import app.common.DeviceUtils;

/**
 * Top-level container for "My Works" tab.
 * Hosts a ViewPager with a TabLayout for the work lists.
 */
public class MyWorksCategoryFragment extends Fragment implements BackPressHandler{

    /**
     * Its offset listener, registered in onViewCreated, reapplies the bar's elevation on every
     * scroll offset change.
     */
    public AppBarLayout appBar;
    public ViewGroup rootView;
    public Activity hostActivity;
    public MyWorksPagerAdapter pagerAdapter;
    public ViewPager pager;
    public TabLayout tabs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                              @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myworks_category, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appBar = view.findViewById(R.id.myworks_appbar);

        // Found before applyStatusBarPadding runs, which pads this root and would fail on a null
        // view.
        rootView = view.findViewById(R.id.my_works_category_root);
        pager = view.findViewById(R.id.myworks_pager);
        tabs = view.findViewById(R.id.myworks_tabs);
        // pagerAdapter is built in onCreate, which the fragment lifecycle runs before
        // onViewCreated, so it is already set here.
        pager.setAdapter(pagerAdapter);

        // Tab labels come from the pager adapter's page titles, so tabs match the adapter's pages
        // one to one.
        tabs.setupWithViewPager(pager);

        // Inject status bar padding into root container
        applyStatusBarPadding();

        // header title
        TextView title = view.findViewById(R.id.common_header_title);
        if (title!=null){
            title.setText(R.string.my_works);
        }

        // set the app bar elevation whenever its offset changes
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                try {
                    // Each offset change sets the same fixed elevation of 4dp in pixels. Any
                    // exception from the conversion or the call is ignored.
                    ViewCompat.setElevation(layout, DeviceUtils.dpToPx(getContext(),4.0f));
                } catch (Exception ignore) {

                }
            }
        });


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity throws ClassCastException here.
        hostActivity = (Activity) context;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.my_works);
        // The child fragment manager keeps the pager's pages nested under this fragment's
        // lifecycle.
        pagerAdapter = new MyWorksPagerAdapter(getContext(),getChildFragmentManager());
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The reward is passed to the pager's current page if it is a BackPressHandler. Returns false
     * when there is no adapter or the page does not take it.
     */
    @Override
    public boolean onRewardEarned() {
        if (pagerAdapter==null){
            return false;
        }
        // A null or non-handler current page fails the instanceof check, so the method returns
        // false.
        Fragment current=pagerAdapter.getCurrentFragment();
        if (current instanceof BackPressHandler){
            return ((BackPressHandler) current).onRewardEarned();
        }
        return false;
    }


    // add the host activity's status bar inset to the root padding
    public final void applyStatusBarPadding() {
        Activity a = getActivity();
        if (!(a instanceof HostActivity)) {
            return;
        }
        // The inset is added to the existing top padding, so each call adds it again. For example,
        // 8px of padding with a 24px inset becomes 32px.
        Rect statusBarRect = ((HostActivity) a).getStatusBarPadding();
        rootView.setPadding(
                rootView.getPaddingLeft(),
                rootView.getPaddingTop() + statusBarRect.top,
                rootView.getPaddingRight(),
                rootView.getPaddingBottom());
    }
}
