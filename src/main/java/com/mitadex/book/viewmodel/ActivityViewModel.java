/*
 * Joins the billing manager and page repository for activity-level work: purchases, premium status
 * and favorites. The constructor starts the billing connection and keeps the manager's purchase
 * and SKU-detail LiveData. makePurchase reads their current values to decide whether to launch a
 * billing flow, and onCleared destroys the manager.
 */
package com.mitadex.book.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mitadex.book.repository.PageRepository;

import java.util.List;
import java.util.Map;

import data.BillingManager;

import app.common.CrashLogger;

/**
 * 管理App运营相关数据，管理账号状态和支付等
 */
public class ActivityViewModel extends AndroidViewModel {
    /** 日志标签 */
    private static final String TAG = ActivityViewModel.class.getSimpleName();
    /**
     * Both LiveData fields come from the billing manager; this class only reads their current
     * values.
     */
    private MutableLiveData<List<Purchase>> purchases;
    private MutableLiveData<Map<String, SkuDetails>> skusDetails;
    private BillingManager billingManager;
    private PageRepository dataRepository;

    public ActivityViewModel(Application application) {
        super(application);
        billingManager = BillingManager.getInstance(
                application.getApplicationContext());
        dataRepository = PageRepository.getInstance(application.getApplicationContext());
        billingManager.startConnection();
        purchases = billingManager.getPurchases();
        skusDetails = billingManager.getSkuDetailsMap();
    }

    private boolean deviceHasGooglePlayPurchase(List<Purchase> purchases, String sku) {
        return purchaseForSku(purchases, sku) != null;
    }

    /**
     * Returns the first purchase whose first SKU equals sku and whose state is PURCHASED. It
     * returns null for a null or empty list or an empty sku, and skips pending purchases and SKUs
     * held only in a later position.
     */
    private Purchase purchaseForSku(List<Purchase> purchases, String sku) {
        Purchase history;
        if (purchases != null && purchases.size() > 0 && !TextUtils.isEmpty(sku)) {
            for (int i = 0, size = purchases.size(); i < size; i++) {
                history = purchases.get(i);
                if (sku.equals(history.getSkus().get(0))
                        && history.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return history;
                }
            }
        }
        return null;
    }

    public MutableLiveData<Boolean> getPremiumSettingLiveData() {
        return billingManager.getPremiumLiveData();
    }

    public MutableLiveData<List<Purchase>> getPurchaseUpdateEvent() {
        return billingManager.getPurchaseUpdateEvent();
    }

    public void makePurchase(Activity activity, String sku) {
        // An already-owned sku is logged as an error and no billing flow starts.
        if (deviceHasGooglePlayPurchase(purchases.getValue(), sku)) {
            CrashLogger.logError(5,TAG,"user has buy premium",new Exception(
                    " make purchase that is already owned"));
            return;
        }
        // The purchase is dropped without notice while the SKU details map, or its entry for this
        // sku, is not available.
        if (skusDetails == null) {
            
            return;
        }
        if (skusDetails.getValue() == null) {
            
            return;
        }
        SkuDetails skuDetails = skusDetails.getValue().get(sku);
        if (skuDetails == null) {
            
            return;
        }

        // The flow is built from the SkuDetails stored under this sku, so sku must be a key of the
        // billing manager's map.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingManager.launchBillingFlow(activity, billingFlowParams);
    }

    @Override
    public void onCleared() {
        super.onCleared();
        if (billingManager != null) {
            billingManager.destroy();
        }
    }

    public void toggleFavorite(String pageId) {
        dataRepository.getFavoriteStorage().toggleFavorite(pageId);
    }

    /**
     * 检查购买记录，已购买高级版时设置高级状态
     *
     * @param purchases 购买数据记录
     */
    public void updatePurchase(List<Purchase> purchases) {
        // A null or empty list changes nothing; this method only ever sets premium to true, never
        // back to false.
        if (purchases == null || purchases.size() <= 0) {
            return;
        }
        for (Purchase purchase : purchases) {
            
            // Only the first SKU of each purchase is compared, and the loop stops at the first
            // purchased premium entry.
            if ("anc_premium_user".equals(purchase.getSkus().get(0))
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // 已购买高级版
                billingManager.setPremium(true);
                return;
            }
        }
    }
}
