/*
 * Callbacks for a ColorFiller, attached through setListener. They cover fill, hint and tap
 * outcomes, number selection, progress lists, the start and end of replay and playback,
 * completion, groups, reset, scale changes, errors and save data with a preview.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler;

import android.graphics.Bitmap;

import java.util.ArrayList;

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

    void onFillSuccess(int number,int areaCount,float progress,float totalProgress);
    void onHintFailed(HintFailReason reason);
    void onHintSuccess(int number);
    void onWrongFill(int number);
    void onTapResult(TapResult result);
    /**
     * In SurfaceTestActivity, savedData is stored as JSON and passed back as the existing fills on
     * the next load.
     */
    void onData(int saveType, ArrayList<String> savedData, Bitmap preview, float progress);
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
