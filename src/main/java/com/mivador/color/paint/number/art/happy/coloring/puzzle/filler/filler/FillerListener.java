package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Callbacks from ColorFiller about fills, hints, taps, saved data, replay and playback, and scale
 * changes.
 */
public interface FillerListener {

    enum TapResult{
        miss,
        noNumberSelected,
        currentNumberAllDone
    }

    enum HintFailReason{
        duplicate,
        noNumberSelected,
        currentNumberAllDone,
        unexpected
    }

    /**
     * Parameter names here are as declared. The adapter's log shows number and progress, so
     * progress is likely a completion fraction.
     */
    void onFillSuccess(int number,int i,float progress,float scale);
    void onHintFailed(HintFailReason reason);
    void onHintSuccess(int number);
    void onWrongFill(int number);
    void onTapResult(TapResult result);
    /**
     * The adapter names the first argument requestId, and the test activity names it time.
     */
    void onData(int time, ArrayList<String> savedData, Bitmap preview, float progress);
    void onError(Throwable error);
    void onSelectNumber(int number);

    void onProgressList(ArrayList<ColorFiller.GroupInfo> numbers, float progress);

    void onReplayStart();

    void onPlaybackStart();

    void onReplayEnd();

    void onPlaybackEnd();
    void onAllDone();

    void onGroupComplete(int number);

    void onGroupChanged();

    void onReset();

    void onScaleChanged(float newScale, float baseScale, boolean forceFit);
}
