/*
 * Holds a small in-app banner made of an icon, a title, an info line and a target. It is built
 * either from string resources with a local drawable, or from an AdsConfig.Banner whose icon is
 * fetched from its URL. `onClick` either starts the rate-this-app flow or opens the target with an
 * ACTION_VIEW intent.
 */
package com.telsafen.android.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.GameActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class MiniBanner {
    /**
     * A special target value that marks the rate-this-app banner instead of a link.
     */
    public static final String RATE_APP_URL = "rateApp";
    /**
     * A target starting with this prefix ends in an app package id.
     */
    private static final String MARKET_URL = "https://play.google.com/store/apps/details?id=";

    public final Drawable icon;
    public final String title;
    public final String info;
    private final String url;

    public MiniBanner(@NonNull Context context,
               @Nullable Drawable icon,
               @StringRes int titleRes,
               @StringRes int infoRes,
               @NonNull String url) {

        this.icon = icon;
        // A resource id of 0 means no text, which gives null instead of a resource lookup.
        title = (titleRes == 0) ? null : context.getString(titleRes);
        info = (infoRes == 0) ? null : context.getString(infoRes);
        this.url = url;
    }

    public MiniBanner(@NonNull Context context,
               @Nullable Drawable icon,
               @StringRes int titleRes,
               @NonNull String url) {

        this.icon = icon;
        title = (titleRes == 0) ? null : context.getString(titleRes);
        info = null;
        this.url = url;
    }

    MiniBanner(@NonNull Resources resources, @NonNull AdsConfig.Banner banner) {
        title = banner.title;
        info = banner.subtitle;
        url = banner.url;

        Bitmap bitmap = null;
        if (banner.iconUrl != null) {
            try {
                // A malformed icon URL is only printed and leaves the bitmap null.
                bitmap = Utils.loadBitmap(new URL(banner.iconUrl));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // A drawable is built even from a null bitmap, so `icon` is never null for config banners.
        icon = new BitmapDrawable(resources, bitmap);
    }

    /**
     * For example, MARKET_URL + "com.example.game" returns "com.example.game". Any other target
     * returns null.
     */
    public String getAppPackage() {
        if (url.startsWith(MARKET_URL)) {
            return url.substring(MARKET_URL.length());
        }
        return null;
    }

    public void onClick(GameActivity activity) {
        if (url.equals(RATE_APP_URL)) {
            // The flag is set before `rateApp` is called, so it is recorded even if rating is not
            // completed.
            activity.settings.set(Flag.RATE_APP_SHOWN, true);
            activity.rateApp();
        } else {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
