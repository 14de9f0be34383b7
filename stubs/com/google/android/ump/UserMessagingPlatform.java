// Stand-in for Google's User Messaging Platform (UMP consent SDK), which no registry serves here: consent is not required, so ads may be requested and no form is shown.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
	private static final ConsentInformation consentInformation = new ConsentInformation();

	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError error);
	}

	public static ConsentInformation getConsentInformation(Context context) {
		return consentInformation;
	}

	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
			OnConsentFormLoadFailureListener failure) {
		new Handler(Looper.getMainLooper()).post(() ->
				failure.onConsentFormLoadFailure(new FormError("No consent form: consent is not required")));
	}
}
