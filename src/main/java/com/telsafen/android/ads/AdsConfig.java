/*
 * Downloads an ad configuration XML file at most once a day, keeps it as a private app file, and
 * parses it on a background thread. `load` creates an instance and starts `run` on a new thread.
 * `run` refreshes the cached file when it is stale or missing, then reads the primary provider,
 * the provider order, the disabled providers, the fullscreen ad URLs and the mini-banners,
 * preferring values localized to the device language. The outcome reaches the Listener from that
 * worker thread, through `onAdsConfigLoaded` or `onAdsConfigFail`. The getters expose the parsed
 * state afterwards.
 */
package com.telsafen.android.ads;

import android.content.Context;
import android.util.Log;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.XmlFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

public class AdsConfig implements Runnable {
    /**
     * Settings key holding the wall-clock time, in epoch milliseconds, of the last successful
     * download. The value 0 means no download has succeeded yet.
     */
    private static final String CONFIG_TIME_KEY = "ADS_CONFIG_TIME";

    private static final String ADS_URL = "https://ads-config.example/rk/";

    private static final String ADS_TAG = "Ads";
    private static final String PRIMARY_ATTR = "primary";
    private static final String ORDER_ATTR = "order";
    private static final String DISABLE_ATTR = "disable";
    private static final String FULLSCREEN_TAG = "Fullscreen";
    private static final String TITLE_ATTR = "title";
    private static final String SUBTITLE_ATTR = "subtitle";
    private static final String ICON_ATTR = "icon";
    private static final String URL_ATTR = "url";
    private static final String BANNER_TAG = "MiniBanner";

    private final GameActivity activity;
    private final String filename;
    private final Listener listener;

    /**
     * Stays null when the root has no primary attribute.
     */
    private String primary;
    /**
     * Starts as an empty array, so the getters return an empty array and not null when the
     * attribute is absent.
     */
    private String[] order = new String[0];
    private String[] disable = new String[0];
    /**
     * Filled by `run` on the worker thread and copied out by `getFullscreenAds`.
     */
    private final Vector<String> fullscreenAds = new Vector<>();

    private final Vector<Banner> banners = new Vector<>();

    private AdsConfig(GameActivity activity, Listener listener) {
        this.activity = activity;
        filename = activity.getAdsConfigFile();
        this.listener = listener;
    }

    /**
     * A null or empty response leaves the existing cached file untouched. Any exception is only
     * printed and the timestamp is not updated, so the next `run` tries the download again.
     */
    private void loadRemoteConfigFile() {
        try {
            URL url = new URL(ADS_URL + filename);
            byte[] data = Utils.readURL(url);
            if ((data == null) || (data.length == 0))
                return;

            // The old copy is removed only once replacement data is in hand.
            activity.deleteFile(filename);

            try (FileOutputStream os = activity.openFileOutput(filename, Context.MODE_PRIVATE)) {
                os.write(data);
                os.flush();
            }

            // The timestamp is written only after the file has been written out.
            activity.settings.setLong(CONFIG_TIME_KEY, System.currentTimeMillis());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; all the work, including network access, happens on the new thread.
     */
    static void load(GameActivity activity, Listener listener) {
        AdsConfig config = new AdsConfig(activity, listener);
        new Thread(config).start();
    }

    @Override
    public void run() {
        long lastTime = activity.settings.getLong(CONFIG_TIME_KEY, 0);
        long currentTime = System.currentTimeMillis();

        // The limit is 86,400,000 ms. For example, a last download at 10:00 yesterday and a run at
        // 11:00 today gives 25 hours, so the file is fetched again. A run at 09:00 keeps the
        // cache.
        if ((lastTime == 0) || (currentTime - lastTime > (24 * 60 * 60 * 1000))) {
            loadRemoteConfigFile();
        }

        FileInputStream is;
        try {
            is = activity.openFileInput(filename);
        } catch (FileNotFoundException e) {
            // No cached file yet, for example because the first download failed, so one more
            // download is tried before giving up.
            loadRemoteConfigFile();
            try {
                is = activity.openFileInput(filename);
            } catch (Exception ex) {
                ex.printStackTrace();
                if (listener != null) {
                    listener.onAdsConfigFail();
                }
                return;
            }
        }

        try {
            // The do-while(false) lets `break` leave the success path after reporting a failure,
            // while the finally block still closes the stream.
            do {
                XmlFile.Node node = XmlFile.load(is);
                if ((node == null) || (!node.Tag.equals(ADS_TAG))) {
                    // The cached file does not start with an Ads root, so a fresh download is
                    // attempted to replace it for the next run.
                    loadRemoteConfigFile();
                    if (listener != null) {
                        listener.onAdsConfigFail();
                    }
                    break;
                }

                primary = node.getAttribute(PRIMARY_ATTR);

                String strOrder = node.getAttribute(ORDER_ATTR);
                if (strOrder != null) {
                    // Splits on single spaces after trimming the ends. " p1 p2 " gives
                    // ["p1","p2"], but "p1  p2" gives ["p1","","p2"], and an empty attribute gives
                    // one empty string.
                    order = strOrder.trim().split(" ");
                }

                String strDisable = node.getAttribute(DISABLE_ATTR);
                if (strDisable != null) {
                    disable = strDisable.trim().split(" ");
                }

                // The language code names an optional child element of each item that carries
                // localized overrides.
                String language = Locale.getDefault().getLanguage();

                for (XmlFile.Node item : node.getNodes()) {
                    switch (item.Tag) {
                        case FULLSCREEN_TAG: {
                            String url = item.getAttribute(URL_ATTR);
                            XmlFile.Node localizeNode = item.getNode(language);
                            if (localizeNode != null) {
                                // The localized url wins, and the item's own url is passed as the
                                // fallback.
                                url = localizeNode.getAttribute(URL_ATTR, url);
                            }

                            if (url != null) {
                                fullscreenAds.add(url);
                            }
                            break;
                        }

                        case BANNER_TAG: {
                            String title = item.getAttribute(TITLE_ATTR);
                            String subtitle = item.getAttribute(SUBTITLE_ATTR);
                            String icon = item.getAttribute(ICON_ATTR);
                            String url = item.getAttribute(URL_ATTR);

                            XmlFile.Node localizeNode = item.getNode(language);
                            if (localizeNode != null) {
                                title = localizeNode.getAttribute(TITLE_ATTR, title);
                                subtitle = localizeNode.getAttribute(SUBTITLE_ATTR, subtitle);
                                icon = localizeNode.getAttribute(ICON_ATTR, icon);
                                url = localizeNode.getAttribute(URL_ATTR, url);
                            }

                            // A banner is kept only when it has a target url and at least one
                            // thing to show.
                            if ((url != null) && ((title != null) || (subtitle != null) || (icon != null))) {
                                banners.add(new Banner(url, title, subtitle, icon));
                            }

                            break;
                        }
                    }
                }

                if (listener != null) {
                    listener.onAdsConfigLoaded(this);
                }

                Log.d("AdsConfig", "Success loaded");
            } while (false);
        } catch (IOException | XmlFile.InvalidFormat e) {
            loadRemoteConfigFile();
            e.printStackTrace();
            if (listener != null) {
                listener.onAdsConfigFail();
            }
        } finally {
            // Reached on every path once the stream is open.
            try {
                is.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    interface Listener {
        void onAdsConfigLoaded(AdsConfig config);

        void onAdsConfigFail();
    }

    /**
     * When only a subtitle is given, it is promoted to the title. For example, (null, "Sub")
     * becomes title "Sub" and subtitle null.
     */
    static class Banner {
        final String url;
        final String title;
        final String subtitle;
        final String iconUrl;

        Banner(String url, String title, String subtitle, String iconUrl) {
            this.url = url;
            this.iconUrl = iconUrl;

            if ((title == null) && (subtitle != null)) {
                this.title = subtitle;
                this.subtitle = null;
            } else {
                this.title = title;
                this.subtitle = subtitle;
            }
        }
    }

    /**
     * Returns a new array sized to the current list; with no ads it is zero-length and not null.
     */
    String[] getFullscreenAds() {
        String[] result = new String[fullscreenAds.size()];
        if (result.length > 0) {
            fullscreenAds.toArray(result);
        }
        return result;
    }

    Banner[] getBanners() {
        Banner[] result = new Banner[banners.size()];
        if (result.length > 0) {
            banners.toArray(result);
        }
        return result;
    }

    /**
     * Returns the field itself, which is an empty array unless the root had a disable attribute.
     */
    String[] getDisabledProviders() {
        return disable;
    }

    String[] getOrderOfProvider() {
        return order;
    }

    String getPrimaryProvider() {
        return primary;
    }
}
