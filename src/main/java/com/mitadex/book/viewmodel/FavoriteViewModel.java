/*
 * Builds the user's favorites list by matching favorite ids from the page repository against the
 * pages of the "latest" loader. A forever observer on that loader's page list rebuilds and posts
 * the favorites on each change, and onCleared removes it. getPageListLiveData exposes the result,
 * and getIsPremium exposes premium status from billing.
 */
package com.mitadex.book.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.repository.PageList;
import com.mitadex.book.repository.PageRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import data.BillingManager;

/**
 * 处理收藏和最新的页面数据，管理账号状态
 */
public class FavoriteViewModel extends AndroidViewModel {
    /** 日志标签 */
    private static final String TAG = FavoriteViewModel.class.getSimpleName();
    private PageRepository dataRepository;
    private BillingManager billingRepository;
    private PageList latestPageList;
    private MutableLiveData<ArrayList<RemotePageItem>> favoriteListLiveData =
            new MutableLiveData<>();

    /** 关注的图片列表ID */
    private LiveData<LinkedHashSet<String>> favoriteIdsLiveData;
    /** 最新图片列表主体 */
    private LiveData<ArrayList<RemotePageItem>> pageListLiveData;
    /**
     * 观察列表改动
     */
    private Observer<ArrayList<RemotePageItem>> latestPageObserver =
            new Observer<ArrayList<RemotePageItem>>() {
                @Override
                public void onChanged(ArrayList<RemotePageItem> pageItems) {
                    // Favorite ids are read at the moment the page list changes; if they have not
                    // loaded yet, nothing is posted.
                    Set<String> favoriteIds = favoriteIdsLiveData.getValue();
                    if (favoriteIds == null) {
                        return;
                    }

                    ArrayList<RemotePageItem> favoritePageList = new ArrayList<>();
                    // 用户喜欢的列表 需要按照喜欢的时间排序
                    List<String> favoriteIdList = new ArrayList<>(favoriteIds);
                    Collections.reverse(favoriteIdList);
                    for (String favoriteId : favoriteIdList) {
                        if (latestPageList.getPage(favoriteId) != null) {
                            favoritePageList.add(latestPageList.getPage(favoriteId));
                        }
                    }
                    // postValue delivers the list on the main thread, whatever thread this change
                    // ran on.
                    favoriteListLiveData.postValue(favoritePageList);
                }
            };

    public FavoriteViewModel(Application application) {
        super(application);
        dataRepository = PageRepository.getInstance(application);
        billingRepository = BillingManager.getInstance(application);
        favoriteIdsLiveData = dataRepository.getFavoriteStorage().getFavoritesLive();
        latestPageList = dataRepository.getOrCreateLoader("latest");
        pageListLiveData = latestPageList.getPageListLiveData();
        // observeForever has no lifecycle owner, so this observer stays registered until onCleared
        // removes it.
        pageListLiveData.observeForever(latestPageObserver);
    }

    public PageRepository getDataRepository() {
        return dataRepository;
    }

    public LiveData<Boolean> getIsPremium() {
        return billingRepository.getPremiumLiveData();
    }

    public LiveData<ArrayList<RemotePageItem>> getPageListLiveData() {
        // Returns the favorites list, not the loader's raw page list.
        if (favoriteListLiveData == null) {
            favoriteListLiveData = new MutableLiveData<>();
        }
        return favoriteListLiveData;
    }

    @Override
    public void onCleared() {
        pageListLiveData.removeObserver(latestPageObserver);
        super.onCleared();
    }
}
