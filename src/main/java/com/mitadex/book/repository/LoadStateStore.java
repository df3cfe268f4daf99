/*
 * Keeps one LiveData of load status per string tag in a process-wide singleton, so screens can
 * observe a tag's state while loaders update it. Observers and setters share the same entry, which
 * is created on first use with status EMPTY and reason -1.
 */
package com.mitadex.book.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;

public class LoadStateStore {

    public static final LoadStateStore INSTANCE = new LoadStateStore();

    public HashMap<String, MutableLiveData<LoadState>> states = new HashMap<>();

    public static LoadStateStore getInstance() {
        return INSTANCE;
    }

    public LiveData<LoadState> observe(String tag) {
        return getOrCreate(tag);
    }

    public void setStatus(String tag, LoadState.Status status) {
        setStatusWithReason(tag, status, -1);
    }

    public void setStatusWithReason(String tag, LoadState.Status status, int reason) {
        MutableLiveData<LoadState> stateMutableLiveData = getOrCreate(tag);
        LoadState loadState = stateMutableLiveData.getValue();
        // The existing LoadState object is changed in place and posted again, so observers receive
        // the same instance each time.
        loadState.setStatus(status);
        loadState.setReason(reason);
        stateMutableLiveData.postValue(loadState);
    }

    /**
     * Entries are never removed, so the map grows by one for each distinct tag.
     */
    public final MutableLiveData<LoadState> getOrCreate(String tag) {
        MutableLiveData<LoadState> result = states.get(tag);
        if (result == null) {
            result = new MutableLiveData<>(new LoadState());
            states.put(tag, result);
        }
        return result;
    }

    public static class LoadState {
        public enum Status {
            EMPTY, LOADING, READY, FAIL
        }

        public Status status = Status.EMPTY;
        public int reason = -1;

        public void setReason(int reason) {
            this.reason = reason;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        @Override
        public String toString() {
            // The reason is printed only for FAIL, for example "FAIL,reason=3"; other statuses
            // print just their name.
            if (status == Status.FAIL) {
                return status + ",reason=" + reason;
            } else {
                return status + "";
            }
        }
    }

}
