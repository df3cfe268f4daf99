/*
 * Adds the same spacing to all four sides of every RecyclerView item, so with spacing 8,
 * neighbouring items sit 16 apart while list edges get 8.
 */
package com.mitadex.book.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    public int spacing;

    public SpaceItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        outRect.top = spacing;

        outRect.left = spacing;//item 左间距
        outRect.right = spacing;
        outRect.bottom = spacing;//item 下间距
    }
}
