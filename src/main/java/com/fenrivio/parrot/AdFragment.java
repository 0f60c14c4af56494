/*
 * Shows a MoPub banner: onCreateView inflates the ad layout, gives the banner its ad unit id from
 * string resources, requests an ad and registers this fragment as its listener, and onDestroy
 * destroys the banner before the fragment's own teardown. Every banner callback is empty, so
 * loads, failures and clicks cause no app behaviour.
 */
package com.fenrivio.parrot;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class AdFragment extends Fragment implements MoPubView.BannerAdListener {

    private MoPubView adView = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ad, container, false);

        adView = rootView.findViewById(R.id.adview);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adView.loadAd();
        adView.setBannerAdListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Frees the banner set up in onCreateView, so this relies on that view having been
        // created.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {

    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {

    }

    @Override
    public void onBannerClicked(MoPubView banner) {

    }

    @Override
    public void onBannerExpanded(MoPubView banner) {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {

    }
}
