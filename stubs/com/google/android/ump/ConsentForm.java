// Stand-in for Google's User Messaging Platform (UMP consent SDK), which no registry serves here: consent is not required, so ads may be requested and no form is shown.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
	void show(Activity activity, OnConsentFormDismissedListener listener);

	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}
}
