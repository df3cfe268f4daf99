/*
 * Text view whose background drawable marks a percentage band: red up to 25, orange up to 50,
 * yellow below 100, and green at 100 or above.
 */
package com.mitadex.book.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zhige.game.chpyszts.mmy.R;

public class MyProgressView extends TextView {
    public MyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgress(int percent) {
        // Zero leaves the current background unchanged; negative values fall into the red band,
        // and, for example, 50 gives orange while 51 gives yellow.
        if (percent == 0) {
            return;
        }
        int id = -1;
        if (percent <= 25) {
            id = R.drawable.ic_progress_red_big;
        } else if (percent <= 50) {
            id = R.drawable.ic_progress_orange_big;
        } else if (percent < 100) {
            id = R.drawable.ic_progress_yellow_big;
        } else {
            id = R.drawable.ic_progress_green_big;
        }

        if (id != -1) {
            setBackgroundResource(id);
        }
    }
}
