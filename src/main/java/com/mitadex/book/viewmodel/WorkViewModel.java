/*
 * Exposes the saved-works LiveData held by the shared PageRepository's work storage; the view
 * model keeps no state of its own, so every screen using it observes the same list.
 */
package com.mitadex.book.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.mitadex.book.model.Work;
import com.mitadex.book.repository.PageRepository;

import java.util.ArrayList;

/**
 * My Works: the saved works, newest first.
 */
public class WorkViewModel extends AndroidViewModel {
    private final PageRepository dataRepository;

    public WorkViewModel(Application application) {
        super(application);
        dataRepository = PageRepository.getInstance(application);
    }

    public LiveData<ArrayList<Work>> getWorksLiveData() {
        return dataRepository.getWorkStorage().getWorksLiveData();
    }

    public PageRepository getDataRepository() {
        return dataRepository;
    }
}
