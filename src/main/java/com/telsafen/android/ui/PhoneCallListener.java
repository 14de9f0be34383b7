/*
 * Relays phone call state broadcasts to a GameActivity: onReceive logs the action, then maps the
 * telephony state extra to the activity's ringing, off-hook or idle callback.
 */
package com.telsafen.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Objects;

public class PhoneCallListener extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// requireNonNull throws a NullPointerException when the intent carries no action.
		Log.d("PhoneCallListener", Objects.requireNonNull(intent.getAction()));
        // Nothing happens unless the receiving context is a GameActivity.
        if (ctx instanceof GameActivity) {
        	GameActivity activity = (GameActivity)ctx;
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // A missing state, or any value other than the three handled, triggers no callback.
            if (state != null) {
	            switch (state) {
		            case TelephonyManager.EXTRA_STATE_RINGING:
			            activity.phoneRinging();
			            break;
		            case TelephonyManager.EXTRA_STATE_OFFHOOK:
			            activity.phoneOffHook();
			            break;
		            case TelephonyManager.EXTRA_STATE_IDLE:
			            activity.phoneIdle();
			            break;
	            }
            }
        }
	}
}
