/*
 * Empty implementation of every FillerListener method, so a listener can extend it and override
 * only what it needs, as SurfaceTestActivity does for onData, onAllDone and onWrongFill. Each new
 * FillerListener method needs a matching empty override here; the class is not abstract, so it
 * won't compile without one.
 */
package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class FillerListenerAdapter implements FillerListener{
    /**
     * A subclass must override this to see errors; the empty body discards the Throwable.
     */
    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onData(int saveType, ArrayList<String> savedData, Bitmap preview, float progress) {
    }

    @Override
    public void onHintFailed(HintFailReason reason) {
    }

    @Override
    public void onHintSuccess(int number) {
    }

    @Override
    public void onFillSuccess(int number,int areaCount, float progress,float totalProgress) {
    }

    @Override
    public void onSelectNumber(int number) {
    }

    @Override
    public void onProgressList(ArrayList<ColorFiller.GroupInfo> list, float progress) {
    }

    @Override
    public void onReplayStart() {}

    @Override
    public void onPlaybackStart() {}

    @Override
    public void onReplayEnd() {}

    @Override
    public void onPlaybackEnd() {}

    @Override
    public void onAllDone() {}

    @Override
    public void onGroupComplete(int number) {}

    @Override
    public void onGroupChanged() {}

    @Override
    public void onReset() {

    }

    @Override
    public void onScaleChanged(float newScale, float baseScale, boolean forceFit) {

    }

    @Override
    public void onWrongFill(int number) {

    }

    @Override
    public void onTapResult(TapResult result) {

    }
}
