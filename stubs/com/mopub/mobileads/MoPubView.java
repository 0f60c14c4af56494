// A stand-in for MoPub's ad SDK, which no registry here serves: it requests and shows no ads and
// touches no network.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MoPubView extends View {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId = null;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {

    }

    /**
     * The listener is dropped, so no banner callback ever fires, unlike MoPub's view, which keeps
     * and calls it.
     */
    public void setBannerAdListener(BannerAdListener listener) {

    }

    public void destroy() {

    }
}
