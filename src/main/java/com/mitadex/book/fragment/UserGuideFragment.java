/*
 * Three-page user guide: each page shows a text resource and an animated image loaded with Glide
 * from the app's assets, and the next button steps through the pages. From onActivityCreated to
 * onDestroy, a HostActivity host is asked to hide its bottom navigation. Both close and the final
 * next tap leave through the activity's onBackPressed. currentPage indexes two parallel arrays,
 * which must stay the same length.
 */
package com.mitadex.book.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.zhige.game.chpyszts.mmy.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.request.RequestOptions;

import host.HostActivity;

public class UserGuideFragment extends Fragment {

    public ImageView guideVideo;
    public TextView descText;
    /**
     * Set in onAttach and cleared in onDetach; the cast there throws ClassCastException if the
     * context is not an Activity.
     */
    public Activity hostActivity;

    public TextView nextButton;

    /**
     * Index into both page arrays, from 0 to 2.
     */
    public int currentPage = 0;

    /**
     * Parallel to guideAssetNames: index i gives page i's text, and the other array gives its
     * image.
     */
    public int[] guideDescResIds = {
        R.string.guide_desc_zoom,
            R.string.guide_desc_fill_color,
            R.string.guide_desc_use_hint_tool,
    };

    public String[] guideAssetNames = {
            "guide_1.gif",
            "guide_2.gif",
            "guide_3.gif",
    };

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        hostActivity = (Activity) context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pairs with notifyGuideStopped in onDestroy.
        notifyGuideStarted();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onDestroy runs before onDetach, so hostActivity is still set here.
        notifyGuideStopped();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        hostActivity = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_user_guide, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
    }

    public final void notifyGuideStarted() {
        Activity activity = hostActivity;
        if (activity != null && activity instanceof HostActivity) {
            ((HostActivity) activity).hideBottomNav();
        }
    }

    public final void notifyGuideStopped() {
        Activity activity = hostActivity;
        if (activity != null && activity instanceof HostActivity) {
            ((HostActivity) activity).showBottomNav();
        }
    }

    public final void goBack() {
        Activity activity = hostActivity;
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    public final void setupViews(View contentView) {
        guideVideo = contentView.findViewById(R.id.guideVideo);
        descText = contentView.findViewById(R.id.guideDescTv);

        View closeButton = contentView.findViewById(R.id.closeIb);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        nextButton = contentView.findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 2 is the last page, so a tap there leaves. Otherwise the tap advances, and
                // the label changes to start on reaching page 2. Example: from 0 it goes to 1 with
                // the label unchanged; from 1 it goes to 2 and shows start; the next tap calls
                // goBack.
                if (currentPage == 2) {
                    goBack();
                } else {
                    goToPage(++currentPage);

                    if (currentPage < 2) {
                        return;
                    }

                    // last page
                    nextButton.setText(R.string.start);
                }
            }
        });
        // Shows the page at the current currentPage, which is 0 for a new fragment.
        showCurrentPage();
    }

    public final void showCurrentPage() {
        int descResId = guideDescResIds[currentPage];
        String desc = this.getString(descResId);
        descText.setText(desc);

        String assetName = guideAssetNames[currentPage];
        // Glide.with(this) ties the load to the fragment's lifecycle. The asset URI prefix reads
        // from the APK's assets folder. Caching all variants on disk while skipping the memory
        // cache keeps decoded GIFs out of RAM between pages.
        Glide.with(this)
                .load("file:///android_asset/guide/" + assetName)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true))
                .into(guideVideo);
    }

    /**
     * There is no range check: an index outside 0..2 throws ArrayIndexOutOfBoundsException in
     * showCurrentPage.
     */
    public void goToPage(int pageIndex) {
        this.currentPage = pageIndex;
        showCurrentPage();
    }
}
