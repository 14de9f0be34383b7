/*
 * Sets up the shared base for the game activities. On creation it installs MultiDex, loads
 * Settings, records the system locale and applies the stored language, then switches to the dark
 * style when UiTheme asks for it. The language comes from Settings.LANGUAGE, falls back to the
 * recorded locale, and is applied again on every configuration change. The class also colors the
 * system bars, posts runnables through the page root view or its own Handler, and resolves game
 * ids against the custom or built-in game list.
 */
package com.telsafen.android.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.multidex.MultiDex;

import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.custom.CustomGameFileList;
import com.telsafen.android.select.BuiltinGameList;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.select.GameProvider;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;

import java.util.Locale;

public abstract class BaseGameActivity extends Activity implements GameProvider {
	public static final String WIDGET_PREF = "widget_pref";
	public static final String WIDGET_GAME_ID = "widget_game_id";
	public static final String WIDGET_GAME_NAME = "widget_game_name";
	
	public Settings settings;
	protected Locale defaultLocale;
	
	private final Handler handler = new Handler();
	private UiTheme uiTheme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MultiDex.install(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		settings = new Settings(this);
		// Captured before updateLocale replaces the JVM default, so it keeps the locale that was
		// in force before the stored language was applied and serves as the fallback.
		defaultLocale = Locale.getDefault();
		updateLocale();
		uiTheme = new UiTheme(settings);
		if (uiTheme.isDarkTheme())
			setTheme(R.style.DarkAppTheme);
	}
	
	public float getScale() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.scaledDensity;    
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The chosen locale is written into the incoming configuration before super sees it.
		// Failures are only printed, so super.onConfigurationChanged is still reached.
		try {
			Locale newLocale = createLocale();
			Locale.setDefault(newLocale);
			newConfig.setLocale(newLocale);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onConfigurationChanged(newConfig);
		updateLocale();
	}

	private Locale createLocale() {
		String locale = null; 
		try {
			locale = settings.getString(Settings.LANGUAGE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A two-character value such as "de" becomes a language-only Locale. Longer values split
		// at the third character, so "pt_BR" gives language "pt" and country "BR". A null value,
		// or a failed read, falls back to defaultLocale.
		if (locale != null) {
			if (locale.length() == 2)
				return new Locale(locale);
			else 
				return new Locale(locale.substring(0, 2), locale.substring(3));
		}	else
			return defaultLocale;
	}
	
	private void updateLocale() {
	    Locale locale = createLocale();
	    Locale.setDefault(locale);
	    
	    // Changes the base context's resources so strings loaded afterwards use the new locale.
	    Resources resources = getBaseContext().getResources();
	    Configuration config = resources.getConfiguration();
	    config.setLocale(locale);
	    resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
	
	public void setStatusBarColor(@SuppressWarnings("SameParameterValue") int color) {
		// Below API M the method returns and changes nothing, because the light-status-bar flag
		// used below does not exist there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		Window window = getWindow();
	    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    window.setStatusBarColor(color);

		View decor = window.getDecorView();
		int flags = decor.getSystemUiVisibility();
		// A color whose grayscale value is under 128 counts as dark, so the light flag is cleared
		// and the icons stay light. For example, 0xff202020 has a gray of about 32, which clears
		// the flag.
		decor.setSystemUiVisibility((Utils.rgbToGrayscale(color) < 128) ? ( flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) :
				(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));

	}
	
	protected void setNavigationBarColor(@SuppressWarnings("SameParameterValue") int color) {
		Window window = getWindow();
	    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	    // The navigation bar is not given the color itself, only its dark or light class: opaque
	    // black for dark colors, 0xfff0f0f0 for the rest.
	    window.setNavigationBarColor(Utils.rgbToGrayscale(color) < 128 ? 0xff000000 : 0xfff0f0f0);
	}

	@Override
	public GameListElement getGameById(int gameID) {
		// Ids at or above CustomGameFile.BASE_ID belong to custom games. Either branch returns
		// null when its list is unavailable.
		if (gameID >= CustomGameFile.BASE_ID) {
			CustomGameFileList customGames = getCustomGames();
			return (customGames != null) ? customGames.getCustomGameById(gameID) : null;
		} else {
			BuiltinGameList builtinGames = getBuiltinGames();
			return (builtinGames != null) ? builtinGames.getGameById(gameID) : null;
		}
	}
	public void post(Runnable runnable) {
		// Uses the PagesRoot view when it exists and falls back to the activity's Handler, so a
		// runnable is queued in either case.
		View view = findViewById(R.id.PagesRoot);
		if (view != null)
			view.post(runnable);
		else
			handler.post(runnable);
	}

	public void postDelayed(Runnable runnable, long delay) {
		View view = findViewById(R.id.PagesRoot);
		if (view != null)
			view.postDelayed(runnable, delay);
		else
			handler.postDelayed(runnable, delay);
	}

	public abstract boolean isFixedFavorites();
	public abstract String getBackupFolderName();
	public abstract void showKeyboard();
	public abstract void hideKeyboard();
	public abstract boolean isGooglePlayServicesAvailable();
	public void loadOnlineCatalogCache() {}
	public void reloadOnlineCatalog() {}

	public UiTheme getUiTheme() {
		return uiTheme;
	}
}
