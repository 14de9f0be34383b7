/*
 * Shows fullscreen web ads in a dialog and rotates through a list of ad URLs. setFullscreenAds
 * stores the list and posts run, which loads the next non-null URL into the WebView.
 * onPageFinished marks that page loaded, and show opens the dialog only after that. Closing the
 * dialog moves on to the next ad when the list has more than one entry. A load error retries a
 * minute later, and a link tapped in the page closes the dialog and opens the link outside the
 * app.
 */
package com.telsafen.android.ads;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.GameActivity;

import java.util.Vector;

class FullscreenAdPopup extends WebViewClient implements Runnable, DialogInterface.OnDismissListener {
    private final GameActivity activity;
    private final WebView webView;
    private final Dialog dialog;

    private String[] fullscreenAds = null;
    private int currentAdIndex;
    private String currentUrl;

    /**
     * Set only by onPageFinished for currentUrl and cleared before each new load, so show never
     * displays a page that is still loading.
     */
    private boolean loaded = false;

    FullscreenAdPopup(GameActivity activity) {
        this.activity = activity;

        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(activity).inflate(R.layout.fullscreen_ad, null);

        webView = view.findViewById(R.id.FullscreenAdView);
        if (webView != null) {
            webView.setWebViewClient(this);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
        }

        ImageView closeButton = view.findViewById(R.id.FullscreenAdClose);
        if (closeButton != null) {
            Drawable drawable = Utils.loadIcon(activity, R.drawable.ad_close, -1);
            closeButton.setImageDrawable(drawable);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is assigned later in the constructor, but clicks can only arrive
                    // after construction has finished.
                    FullscreenAdPopup.this.dialog.dismiss();
                }
            });
        }

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(this);
    }

    void setFullscreenAds(Vector<String> ads) {
        fullscreenAds = new String[ads.size()];
        if (fullscreenAds.length > 0) {
            ads.toArray(fullscreenAds);
        }

        // Starting at -1 makes the first run pick index 0, and show refuses to display anything
        // until run has picked an entry.
        currentAdIndex = -1;
        activity.post(this);
    }

    @Override
    public void run() {
        if ((fullscreenAds != null) && (webView != null)) {
            int size = fullscreenAds.length;

            // Tries each slot at most once, wrapping around; with three ads and current index 1,
            // it checks 2, then 0, then 1.
            for (int i = 0; i < size; i++) {
                currentAdIndex = (currentAdIndex + 1) % size;

                String url = fullscreenAds[currentAdIndex];
                if (url != null) {
                    // Keeps an already loaded page instead of reloading it, for example when the
                    // same URL comes round again.
                    if ((currentUrl != null) && currentUrl.equals(url) && loaded) {
                        return;
                    }

                    loaded = false;
                    webView.loadUrl(url);
                    currentUrl = url;
                    return;
                }
            }
        }

        // Reached when there is no list, no WebView, or every entry is null.
        currentUrl = null;
        currentAdIndex = 0;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if ((fullscreenAds != null) && (fullscreenAds.length > 1)) {
            run();
        }
    }

    public boolean show() {
        try {
            if ((currentAdIndex != -1) && loaded) {
                dialog.show();
                activity.setAnalyticsUserProperty("show_default_ads", currentUrl);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("FullscreenAdPopup", "start load: " + url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (url.equals(currentUrl)) {
            loaded = true;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (failingUrl.equals(currentUrl)) {
            // Calls run again after 60000 ms, which moves to the next ad, or reloads the same one
            // when the list has a single entry.
            webView.postDelayed(this, 60000);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        dialog.dismiss();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            activity.setAnalyticsUserProperty("click_default_ads", url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true stops the WebView from navigating inside the dialog.
        return true;
    }
}
