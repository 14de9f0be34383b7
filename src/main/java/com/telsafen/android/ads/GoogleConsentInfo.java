/*
 * Runs the Google User Messaging Platform consent flow for the game activity, and the one object
 * serves as every UMP callback. `requestConsentInfoUpdate` fetches the consent status. On success,
 * a consent form is loaded when one is available. A loaded form is shown only when consent is
 * REQUIRED. On dismissal, OBTAINED consent is logged and reported to the activity through
 * `adsSettingsUpdated`; any other status reloads the form, so it keeps reappearing until consent
 * is obtained. The other outcomes only log the stored IAB TCF values.
 */
package com.telsafen.android.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.telsafen.android.ui.GameActivity;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class GoogleConsentInfo implements ConsentInfo,
        ConsentInformation.OnConsentInfoUpdateSuccessListener,
        ConsentInformation.OnConsentInfoUpdateFailureListener,
        UserMessagingPlatform.OnConsentFormLoadSuccessListener,
        UserMessagingPlatform.OnConsentFormLoadFailureListener,
        ConsentForm.OnConsentFormDismissedListener {

    private final GameActivity activity;
    private final ConsentInformation consentInformation;

    public GoogleConsentInfo(GameActivity activity) {
        this.activity = activity;

        // Consent state is looked up once per instance and reused by every callback.
        consentInformation = UserMessagingPlatform.getConsentInformation(
                activity);
    }

    @Override
    public void requestConsentInfoUpdate() {
        // No options are set, so the request uses the builder's defaults.
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();

        consentInformation.requestConsentInfoUpdate(
                activity,
                builder.build(),
                this,
                this);
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        // Without an available form nothing can be shown, so only the current values are logged.
        if (consentInformation.isConsentFormAvailable()) {
            loadForm();
        } else {
            logConsentStatus(activity);
        }
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError e) {
        Log.e("GoogleConsentInfo", e.getMessage());
        logConsentStatus(activity);
    }

    private void loadForm() {
        // Form loading is deferred through `activity.post`, and both load outcomes come back to
        // this object.
        activity.post(() -> UserMessagingPlatform.loadConsentForm(activity, this, this));
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm form) {
        // A form that loads when consent is not REQUIRED is not shown.
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            form.show(activity, this);
        } else {
            logConsentStatus(activity);
        }
    }

    @Override
    public void onConsentFormLoadFailure(FormError e) {
        // A load failure is only logged: there is no retry and no status log.
        Log.e("GoogleConsentInfo", e.getMessage());
    }

    @Override
    public void onConsentFormDismissed(FormError e) {
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
            logConsentStatus(activity);
            activity.adsSettingsUpdated();
        } else {
            // A normal dismissal passes a null error, so a message is logged only for a real
            // error.
            if (e != null) {
                Log.e("GoogleConsentInfo", e.getMessage());
            }
            // Consent is still not OBTAINED, so the form is loaded again.
            loadForm();
        }
    }

    /* Logs the IAB TCF values (IABTCF_TCString, IABTCF_gdprApplies)
     * stored in the default shared preferences.
     */
    public static void logConsentStatus(Activity activity) {
        // A missing key logs as an empty string or 0.
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String TCString =
                defaultSharedPreferences.getString("IABTCF_TCString", "");
        int gdprApplies =
                defaultSharedPreferences.getInt("IABTCF_gdprApplies", 0);

        Log.d("ConsentStatus", "IABTCF_TCString = " + TCString);
        Log.d("ConsentStatus", "IABTCF_gdprApplies = " + gdprApplies);
    }
}
