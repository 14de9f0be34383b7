/*
 * Sets up the shared single-game activity for the FreeCell variant by overriding hooks of
 * SingleGameActivity. It supplies the game from the FreeCell type factory, two ad providers,
 * premium billing, default favorite ids and the backup folder name.
 */
package com.telsafen.android.freecell;

import android.content.Intent;

import com.telsafen.android.ads.AdProvider;
import com.telsafen.android.ads.Admob;
import com.telsafen.android.ads.YandexAds;
import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameType;
import com.telsafen.android.inapp.GooglePlayBilling;
import com.telsafen.android.ui.SingleGameActivity;

import java.util.Locale;

public class MainActivity extends SingleGameActivity {

    @Override
    public CustomGame newCustomGame() {
        return CustomGameType.FREECELL_TYPE.factory.create(this);
    }

    @Override
    public AdProvider[] createAdProviders() {
       return new AdProvider[] {
                new Admob(this,"YOUR_ADMOB_AD_UNIT_ID"),
                new YandexAds(this, "YOUR_YANDEX_AD_UNIT_ID") };
    }
    
	@Override
	public void restart() {
		// Resets the default locale to the stored one before relaunching, so the new instance
		// starts with it.
		Locale.setDefault(defaultLocale);
		
		// Starts a fresh instance and then finishes this one, so the activity is rebuilt from
		// scratch.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean createBilling() {
		// The billing object is not kept here. It hands itself to the activity through
		// onBillingCreated once its connection succeeds. True only means creation began.
		if (isGooglePlayServicesAvailable()) {
			new GooglePlayBilling(this, "freecell_premium");
			return true;
		}
		return false;
	}

	@Override
	public int[] getDefaultFavoritesIds() {
		return new int[]{1282, 1288, 1290, 1291, 1292, 1294, 1541, 1542, 1303, 1305};
	}

	@Override
	public String getBackupFolderName() {
		return "Freecell";
	}
}
