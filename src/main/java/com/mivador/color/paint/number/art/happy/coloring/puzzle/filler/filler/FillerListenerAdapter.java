package com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * No-op base so listeners override only the callbacks they need. The StringBuilder lines build log
 * text that is never emitted.
 */
public class FillerListenerAdapter implements FillerListener{
    @Override
    public void onError(Throwable e) {
        new StringBuilder().append("onError: ").append(e);
    }

    @Override
    public void onData(int requestId, ArrayList<String> savedData, Bitmap preview, float progress) {
        new StringBuilder().append("onData: requestId=").append(requestId);
    }

    @Override
    public void onHintFailed(HintFailReason reason) {
        new StringBuilder().append("onHintFailed: reason=").append(reason);
    }

    @Override
    public void onHintSuccess(int number) {
        new StringBuilder().append("onHintSuccess: number=").append(number);
    }

    @Override
    public void onFillSuccess(int number,int i, float progress,float s) {
        new StringBuilder().append("onFillSuccess: number=").append(number).append(" ,progress=").append(progress);
    }

    @Override
    public void onSelectNumber(int number) {
        new StringBuilder().append("onSelectNumber: number=").append(number);
    }

    @Override
    public void onProgressList(ArrayList<ColorFiller.GroupInfo> list, float progress) {
        new StringBuilder().append("onProgressList: ").append(list);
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
