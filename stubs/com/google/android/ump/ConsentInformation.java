// Stand-in for Google's User Messaging Platform (UMP consent SDK), which no registry serves here: consent is not required, so ads may be requested and no form is shown.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

	public interface ConsentStatus {
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
			OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
		new Handler(Looper.getMainLooper()).post(success::onConsentInfoUpdateSuccess);
	}

	public boolean isConsentFormAvailable() {
		return false;
	}

	public int getConsentStatus() {
		return ConsentStatus.NOT_REQUIRED;
	}
}
