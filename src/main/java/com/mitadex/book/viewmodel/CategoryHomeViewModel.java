/*
 * Supplies the category list from the page repository and chooses which category tab opens first.
 * Recently installed users are sent to the category tagged data_good.
 */
package com.mitadex.book.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.mitadex.book.model.CategoryModel;
import com.mitadex.book.repository.PageRepository;

import java.util.ArrayList;

import app.common.RemoteConfigManager;

public class CategoryHomeViewModel extends AndroidViewModel {

    private static final String TAG = CategoryHomeViewModel.class.getSimpleName();

    private PageRepository dataRepository;

    public CategoryHomeViewModel(Application application) {
        super(application);
        dataRepository = PageRepository.getInstance(application.getApplicationContext());
    }

    /**
     * Linear search by tag that returns the first matching position, or -1 for a null or empty
     * list or no match; tag must not be null.
     */
    private int getCategoryIndexByTag(String tag,
                                      ArrayList<CategoryModel> categories) {
        if (categories == null || categories.size() == 0) {
            return -1;
        }
        for (int i = 0, size = categories.size(); i < size; i++) {
            CategoryModel category = categories.get(i);
            if (tag.equals(category.getTag())) {
                return i;
            }
        }
        return -1;
    }

    public LiveData<ArrayList<CategoryModel>> getCategories() {
        return dataRepository.getCategories();
    }

    /**
     * 获取默认展示的分类位置
     */
    public int getDefaultCategoryIndex(ArrayList<CategoryModel> categories) {
        // With zero or one category there is nothing to choose, so position 0 is used.
        if (categories == null || categories.size() <=1){
            return 0;
        }
        // A user counts as new while days since install is below the remote-config threshold; with
        // a threshold of 3, an install 1 day old and categories [new, data_good], the result is 1.
        if (dataRepository.daysSinceInstall() < RemoteConfigManager.getInstance().getNewUserJumpDays()) {
            // new user jump to good
            int goodDataIndex = getCategoryIndexByTag("data_good", categories);
            if (goodDataIndex != -1) {
                return goodDataIndex;
            }
        }
        return 0;
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }
}
