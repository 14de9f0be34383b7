/*
 * Wraps Google Play services for a GameActivity: it sets Firebase Analytics user properties,
 * checks whether Play services are usable on the device, and starts the in-app review flow. The
 * analytics instance is fetched once in the constructor and reused for every property call.
 * rateApp first asks the review API for a ReviewInfo, and only when that request fails does it
 * open the app's store page instead.
 */
package com.telsafen.android.ui;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleServices {
    private final GameActivity activity;

    private final FirebaseAnalytics firebaseAnalytics;

    public GoogleServices(GameActivity activity) {
        this.activity = activity;
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public void setAnalyticsUserProperty(String name, String value) {
        // Forwards the property only when an analytics instance was obtained.
        if (firebaseAnalytics != null)
            firebaseAnalytics.setUserProperty(name, value);
    }

    public void onDestroy() {}

    public boolean isAvailable() {
        // True only for SUCCESS, so any other ConnectionResult code counts as unavailable.
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public void rateApp() {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            // A successful request launches the review flow with the ReviewInfo it returned.
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    /* The flow has finished; the result is ignored. */
                });
            } else {
                // If the ReviewInfo request fails, this falls back to the market details URI built
                // from this app's package name.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        });
    }
}
