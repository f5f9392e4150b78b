package com.telnevia.b2s.util;

import android.text.TextUtils;
import android.view.View;

import com.gardenor.afast.view.RecycleImageView;
import com.telnevia.b2s.bean.AppVersionBean;
import com.telnevia.b2s.net.SyncManager;

/**
 * The advert at the foot of a share picture: the picture the last version check named
 * (shareAdPicture, kept by SyncManager) or, when it named none, the share view's default
 * picture (defaultId).
 */
public class AdHelper {

    /**
     * Shows the share advert in adView, or the view defaultId of shareView in its place; returns
     * the stored version answer (its shareAdChannel names the advert's channel).
     */
    public static AppVersionBean loadShareAd(RecycleImageView adView, View shareView, int defaultId) {
        AppVersionBean bean = SyncManager.loadVersionBean();
        boolean hasAd = bean != null && !TextUtils.isEmpty(bean.shareAdPicture);
        View defaultView = shareView == null ? null : shareView.findViewById(defaultId);
        if (adView != null) {
            adView.setVisibility(hasAd ? View.VISIBLE : View.GONE);
            if (hasAd) {
                adView.init(bean.shareAdPicture);
            }
        }
        if (defaultView != null) {
            defaultView.setVisibility(hasAd ? View.GONE : View.VISIBLE);
        }
        return bean;
    }
}
