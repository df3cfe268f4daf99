/*
 * Lays out a status TextView, then a GC button and a dump button, in a LinearLayout. The GC button
 * frees app-held memory through MemoryReleaser and Glide's memory cache, then asks the runtime to
 * collect garbage. Pending handler messages are cleared when the view leaves its window.
 */
package com.mitadex.book.view.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mitadex.book.activity.MainActivity;

import java.util.ArrayList;

import memory.MemoryReleaser;

public class MemoryMonitor extends LinearLayout {
    /**
     * Main-thread handler whose pending callbacks and messages are all removed in
     * onDetachedFromWindow.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public MemoryMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        new ArrayList<>();
        addControls();
    }

    public MemoryMonitor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new ArrayList<>();
        addControls();
    }

    /**
     * Each new view is appended after the earlier ones, in the layout's orientation.
     */
    public final void addButton(String text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        addView(button);
    }

    public final TextView addStatusView() {
        TextView status = new TextView(getContext());
        addView(status);
        return status;
    }

    public final void addControls() {
        addStatusView();

        addButton("GC", new OnClickListener() {
            @Override
            public void onClick(View v) {
                MemoryReleaser.release();
                // Glide requires clearMemory on the main thread, and click callbacks run there.
                Glide.get(getContext().getApplicationContext()).clearMemory();
                // gc only requests a collection, and the runtime may delay or skip it.
                Runtime.getRuntime().gc();
            }
        });
        addButton("dump", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof MainActivity) {
                }
            }
        });

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }
}
