/*
 * Backs one library category tab by exposing the state of that category's PageList, taken from the
 * shared PageRepository, along with the premium flag from the shared BillingManager. setCateId
 * must run before any getter or refresh, since pageList and pages stay null until then.
 */
package com.mitadex.book.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.repository.PageList;
import com.mitadex.book.repository.PageRepository;

import java.util.ArrayList;

import data.BillingManager;

/**
 * One category tab of the library: its page list, loading and error states, and the premium flag.
 */
public class LibraryViewModel extends AndroidViewModel {
    private final PageRepository dataRepository;
    private final BillingManager billingManager;
    private PageList pageList;
    private LiveData<ArrayList<RemotePageItem>> pages;

    public LibraryViewModel(Application application) {
        super(application);
        dataRepository = PageRepository.getInstance(application);
        billingManager = BillingManager.getInstance(application);
    }

    public void setCateId(String categoryId) {
        // Calling this again with another id switches later getters to that category; LiveData
        // already handed out still belongs to the previous list.
        pageList = dataRepository.getOrCreateLoader(categoryId);
        pages = pageList.getPageListLiveData();
    }

    public PageRepository getDataRepository() {
        return dataRepository;
    }

    public LiveData<ArrayList<RemotePageItem>> getPageList() {
        return pages;
    }

    public LiveData<Boolean> getIsRefreshing() {
        return pageList.getLoadingLiveData();
    }

    public LiveData<String> getErrorMessage() {
        return pageList.getErrorLiveData();
    }

    public LiveData<Boolean> getIsPremium() {
        return billingManager.getPremiumLiveData();
    }

    public void refresh() {
        pageList.refresh();
    }
}
