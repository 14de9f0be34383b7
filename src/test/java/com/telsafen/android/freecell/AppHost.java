package com.telsafen.android.freecell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.telsafen.android.solitairesingle.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The host's part: starts MainActivity the way Android does and runs its main looper. */
public final class AppHost {
	private AppHost() {}

	/** Creates, starts and resumes MainActivity, and waits until its AppLoader has shown the first page. */
	public static ActivityController<MainActivity> start(Intent intent) {
		forgetFileProviderPaths();
		if (!new File(RuntimeEnvironment.getApplication().getFilesDir(), "freecell.xml").exists())
			keepAdsConfig("<Ads></Ads>");
		ActivityController<MainActivity> controller = intent == null
				? Robolectric.buildActivity(MainActivity.class)
				: Robolectric.buildActivity(MainActivity.class, intent);
		controller.setup();
		MainActivity activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.SplashScreen).getVisibility() != View.VISIBLE);
		return controller;
	}

	/** FileProvider keeps the paths of the first app data folder it saw in a static cache; each test has its own folder. */
	private static void forgetFileProviderPaths() {
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Keeps an ads config as the app does after a download today (AdsConfig), so no test contacts the config host. */
	public static void keepAdsConfig(String xml) {
		Context app = RuntimeEnvironment.getApplication();
		try (FileOutputStream out = app.openFileOutput("freecell.xml", Context.MODE_PRIVATE)) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("ADS_CONFIG_TIME", System.currentTimeMillis()).commit();
	}

	/** Installs Google Play services and the Play Store, signed with the first certificate play-services-basement trusts. */
	public static void installPlayServices() throws ReflectiveOperationException {
		Class<?> certs = Class.forName("com.google.android.gms.common.zzm");
		Field field = certs.getDeclaredField("zza");
		field.setAccessible(true);
		Object cert = ((Object[]) field.get(null))[0];
		Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
		bytes.setAccessible(true);
		Signature signature = new Signature((byte[]) bytes.invoke(cert));
		for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionCode = 250000000;
			info.signatures = new Signature[] {signature};
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			info.applicationInfo.enabled = true;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	/** Runs the main looper (and its clock) until the condition holds, while background threads work. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(50);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle(0);
	}

	/** Lets the main looper run what is due within the next ms milliseconds. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Draws the activity's window into target/NAME.png. */
	public static File screenshot(MainActivity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
