/*
 * Hosts every page of the solitaire app inside one activity and one page container. On start, a
 * worker thread loads fonts, games, cards, theme and background behind a splash screen, handles a
 * launch intent, sets up billing or ads, and then posts the first pages to the UI thread. showPage
 * keeps a stack of pages it replaced, and pageBack pops that stack; both slide the old and new
 * views horizontally, mirrored for right-to-left layouts. Demos and game plays are built on worker
 * threads that show a wait panel and post the page change back. Premium state, ads rotation and
 * system bar styling live here too, while subclasses supply the select page, ad providers, billing
 * and app-specific details.
 */
package com.telsafen.android.ui;

import android.app.ActionBar;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telsafen.android.ads.AdManager;
import com.telsafen.android.ads.AdProvider;
import com.telsafen.android.ads.ConsentInfo;
import com.telsafen.android.ads.MiniBanner;
import com.telsafen.android.cards.BuiltinCards;
import com.telsafen.android.cards.CardDataResources;
import com.telsafen.android.cards.RankFontManager;
import com.telsafen.android.custom.CustomGame;
import com.telsafen.android.custom.CustomGameException;
import com.telsafen.android.custom.CustomGameFile;
import com.telsafen.android.custom.CustomGameFileList;
import com.telsafen.android.custom.CustomGameLoader;
import com.telsafen.android.custom.CustomGameManager;
import com.telsafen.android.custom.GameTypePage;
import com.telsafen.android.inapp.Billing;
import com.telsafen.android.select.BaseSelectPage;
import com.telsafen.android.select.BuiltinGameInfo;
import com.telsafen.android.select.BuiltinGameList;
import com.telsafen.android.select.BuiltinGameManager;
import com.telsafen.android.select.Favorites;
import com.telsafen.android.select.FavoritesList;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.select.SelectMenu;
import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.IntKey;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Demo;
import com.telsafen.android.solitaires.DemoPage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.PlayPage;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.storage.Backup;
import com.telsafen.android.storage.LocalStorage;
import com.telsafen.android.storage.Storage;
import com.telsafen.android.theme.Background;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.theme.ThemeManager;
import com.telsafen.android.ui.options.ImageSelectListener;
import com.telsafen.android.ui.options.OptionsMainPage;
import com.telsafen.android.ui.popup.PopupLayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

public abstract class GameActivity extends BaseGameActivity {

    /**
     * Intent action that makes AppLoader read the game id saved for the sending widget and start
     * that game automatically.
     */
    public static final String AUTO_START_ACTION = "com.telsafen.android.AUTO_START";
    /**
     * Request code sent by startGallery; onActivityResult matches it to deliver the picked image
     * to the stored listener.
     */
    public static final int GALLERY_REQUEST = 1002;
    /**
     * Settings key under which setPremium stores the purchase details and noPurchases removes
     * them.
     */
    private static final String PREMIUM_INFO_KEY = "PREMIUM_INFO";
    public static final String[] TEST_DEVICES = {"4758F5298C42122495C57E5B6F0DE34D", "632055756BEFF602EA1978977B902B9B",
            "66DE2B6D43D4C710E0678D423DB1EAED", "B760846DB5E59B91292F95C69DE45B48", "D966BB473700558397F9C7917D95237A",
            "65F2B9883B29B6009AC24614D1C560AF", "F9D22E8D2193ED87C06DAE50B2A922E0"};

    /**
     * Length in milliseconds of each slide animation in showPage, replacePage and pageBack.
     */
    public static final int ANIMATION_DURATION = 500;

    public final Background background = new Background();
    public final CustomGameManager customGames = new CustomGameManager();
    public final Favorites favorites = new Favorites();
    /**
     * Maps swipe gestures to commands; onCreate fills it from saved settings, or from each
     * gesture's default command when nothing could be loaded.
     */
    public final HashMap<SwipeGesture, Command> gestures = new HashMap<>();
    /**
     * Seeded from the current time plus one, so each launch gets a different sequence.
     */
    public final Random random = new Random(System.currentTimeMillis() + 1L);
    /**
     * games, rankFonts and the card resources stay null until AppLoader has filled them; onResume
     * checks for null to decide whether loading must run again.
     */
    public BuiltinGameManager games;
    public PopupLayer popupLayer;
    public ThemeManager themeManager;
    public RankFontManager rankFonts;
    public MoveSound moveSound;
    /**
     * One play page is shared by every game start; it is created by AppLoader or on the first
     * startGame call.
     */
    public PlayPage playPage;
    /**
     * While a dialog is set, onBackPressed passes the back key only to it.
     */
    public Dialog dialog;

    private boolean _premium;
    private String premiumInfo;
    private Backup backup;
    /**
     * Non-null only while a billing connection exists; setPremium and the disconnect and failure
     * callbacks clear it, which makes isBillingAvailable false.
     */
    private Billing billing;
    private AdManager adManager;
    private BaseSelectPage selectPage;
    private DemoPage demoPage;
    private OptionsMainPage optionsPage;
    private RulesPage rulesPage;
    private Storage storage;
    private WaitPanel waitPanel;
    private CardDataResources cardResources;
    /**
     * Index into BuiltinCards.values() for the card set in use; it is also saved as
     * IntKey.CARDS_NUMBER.
     */
    private int cardResourcesId;
    private BaseActivityPage currentPage;
    /**
     * Pages covered by showPage, newest on top; pageBack pops them and backToSelectPage seeds the
     * stack when it is empty.
     */
    private final Stack<BaseActivityPage> backPage = new Stack<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Storage, ads and theme managers are created before the loader thread starts, because
        // that thread loads the theme file and may start the ad manager.
        setContentView(R.layout.main);

        storage = new LocalStorage(this);
        adManager = new AdManager(this);
        themeManager = new ThemeManager(this);

        popupLayer = findViewById(R.id.Main_PopupLayer);
        waitPanel = new WaitPanel(this);

        // When no saved gestures can be loaded, only gestures that have a default command are
        // mapped, so the others do nothing.
        if (!settings.loadGestures(this)) {
            gestures.clear();
            for (SwipeGesture gesture : SwipeGesture.values()) {
                if (gesture.defaultCommand != null)
                    gestures.put(gesture, gesture.defaultCommand);
            }
        }

        // The loader runs on its own thread; while appLoader is non-null, onResume does not start
        // a second one.
        appLoader = new AppLoader(findViewById(R.id.SplashScreen));
        new Thread(appLoader, "App loader").start();

        final View quickMovesPage = findViewById(R.id.QuickMovesPage);
        // The quick moves overlay is hidden again by tapping anywhere on it; startQuickUndoRedo
        // makes it visible.
        quickMovesPage.setOnClickListener(v -> quickMovesPage.setVisibility(View.INVISIBLE));
    }

    /**
     * Set only between startGallery and the matching activity result.
     */
    private ImageSelectListener imageSelectListener = null;

    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == GALLERY_REQUEST) {
            // The listener is cleared for every gallery result, including a cancel, so a later
            // unrelated result can never reach it; other request codes go to the base class.
            if ((resultCode == RESULT_OK) && (imageReturnedIntent != null) && (imageSelectListener != null)) {
                imageSelectListener.onImageSelected(imageReturnedIntent.getData());
            }
            imageSelectListener = null;
        } else
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getUiTheme().update(newConfig);
        super.onConfigurationChanged(newConfig);

        // The fullscreen state is applied again from the current page, posted so it runs after the
        // configuration change has been handled.
        post(() -> {
            boolean fullscreen = (currentPage != null) && currentPage.isFullscreen();
            setFullscreen(fullscreen);
        });
    }

    public void startGallery(ImageSelectListener listener) {
        imageSelectListener = listener;

        // Asks any app that provides content for an image file; the chosen Uri comes back through
        // onActivityResult.
        Intent photoPicker = new Intent(Intent.ACTION_GET_CONTENT);
        photoPicker.setType("image/*");
        startActivityForResult(photoPicker, GALLERY_REQUEST);
    }

    private AppLoader appLoader = null;

    /**
     * Turns a Uri into a stored custom game. For a file: Uri the file is read from its path; for a
     * content: Uri it is read through the content resolver. An entry with the same content is
     * reused so the same file is not stored twice; otherwise the game is parsed, saved as new and
     * looked up again by its file name. Returns null for a missing file, a directory, an
     * unopenable stream, a parse error, a failed save or any other scheme.
     */
    private CustomGameFile getCustomGameFile(Uri uri) {
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if ((path != null) && "file".equals(scheme)) {
            File f = new File(path);
            if (!f.exists() || f.isDirectory())
                return null;

            // Reusing an entry with identical content means opening the same file again does not
            // create a duplicate custom game.
            CustomGameFile file = customGames.getCustomGameByContent(f);
            if (file != null)
                return file;

            try {
                CustomGame game = CustomGameLoader.load(this, f);
                // If saving fails, the method falls through to the final null.
                if (game.saveAsNew(customGames)) {
                    return customGames.getCustomGameByFileName(game.getFileName());
                }
            } catch (CustomGameException e) {
                e.printStackTrace();
            }
        } else if ("content".equals(scheme)) {
            InputStream in;

            try {
                in = getContentResolver().openInputStream(uri);
                if (in == null)
                    return null;
            } catch (FileNotFoundException | SecurityException e) {
                e.printStackTrace();
                return null;
            }

            try {
                // available() is taken as the whole size. If it reports 0, or read returns fewer
                // bytes (say 2048 of 4096), nothing is loaded and null is returned.
                int size = in.available();
                if (size > 0) {
                    byte[] data = new byte[size];
                    if (in.read(data) == size) {
                        CustomGameFile file = customGames.getCustomGameByContent(data);
                        if (file != null) {
                            return file;
                        }

                        try {
                            CustomGame game = CustomGameLoader.load(this, data);
                            if (game.saveAsNew(customGames)) {
                                return customGames.getCustomGameByFileName(game.getFileName());
                            }
                        } catch (CustomGameException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException | OutOfMemoryError e) {
                e.printStackTrace();
            }
            finally {
                // The stream is closed on every path once it has been opened, including after a
                // parse failure.
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        // onStop destroys and clears moveSound, so each start creates a new one.
        super.onStart();

        if (moveSound == null) {
            moveSound = MoveSound.create(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (appLoader == null) {
            if (settings == null)
                settings = new Settings(this);

            if ((games == null) || (rankFonts == null) || (cardResources == null)) {
                appLoader = new AppLoader(findViewById(R.id.SplashScreen));
                new Thread(appLoader, "App loader").start();
            }
            else if (currentPage == null) {
                selectPage = createSelectPage();
                showPage(selectPage, true);
            } else {
                currentPage.onVisible();
                int visibility = currentPage.getPageView().getVisibility();
                if (visibility != View.VISIBLE) {
                    currentPage.getPageView().setVisibility(View.VISIBLE);
                }
            }
        }

        adManager.onResume();
    }

    @Override
    protected void onPause() {
        // The page is told it is hidden before the activity itself pauses.
        if (currentPage != null)
            currentPage.onInvisible();

        super.onPause();

        adManager.onPause();
    }

    @Override
    protected void onStop() {
        // The current page gets its stop callback before the sound is released.
        if (currentPage != null)
            currentPage.onStop();

        moveSound.destroy();
        moveSound = null;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        adManager.destroy();
        currentPage = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (dialog != null) {
            dialog.onBackKey();
            return;
        }
        if ((popupLayer != null) && popupLayer.onBackKey())
            return;
        if ((currentPage != null) && currentPage.onBackKey())
            return;
        if (pageBack())
            return;
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (currentPage != null) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                currentPage.showMenu();
                return true;
            } else if (currentPage.onKeyDown(keyCode, event))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds the page view to the container only once and brings it to the front so it draws above
     * older pages. When the select page is the one being left, its keyboard is hidden first.
     */
    private void addPage(BaseActivityPage page) {
        if ((selectPage != null) && (currentPage == selectPage))
            hideKeyboard();

        FrameLayout parent = findViewById(R.id.Main_PageContainer);
        if (parent != null) {
            View view = page.getPageView();
            if (parent.indexOfChild(view) < 0) {
                parent.addView(view);
                parent.requestLayout();
            }
            parent.bringChildToFront(view);
        }

        page.setVisibility(View.VISIBLE);
    }

    /**
     * The status bar and navigation bar both take the page's system bar color, and the window
     * fullscreen state follows the page.
     */
    private void setCurrentPage(BaseActivityPage page) {
        currentPage = page;
        if (page != null) {
            int color = page.getSystemBarColor();
            setStatusBarColor(color);
            setNavigationBarColor(color);
            setFullscreen(page.isFullscreen());
         }
    }

    /**
     * Last applied fullscreen state, so setFullscreen touches the window only when the value
     * really changes.
     */
    private boolean isFullscreen = false;

    /**
     * Hides or shows the status bar through system UI flags and toggles the action bar. A relayout
     * of the current page is posted so it measures again with the new window size.
     */
    public void setFullscreen(boolean fullscreen) {
        if (isFullscreen != fullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0);

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                if (fullscreen)
                    actionBar.hide();
                else
                    actionBar.show();
            }

            isFullscreen = fullscreen;
            post(() -> {
                if (currentPage != null)
                    currentPage.getPageView().requestLayout();
            });
        }
    }

    /**
     * Calling it with the page that is already current only repeats onVisible. Otherwise the old
     * page is pushed on the back stack. With animation in a left-to-right layout, the old view
     * slides from 0 to -1 of its own width and the new one from +1 to 0; in a right-to-left layout
     * the signs flip. Listeners then hide the old page and call onVisible on the new one when the
     * slides end.
     */
    public void showPage(BaseActivityPage page, boolean animate) {
        if (currentPage == page) {
            page.onVisible();
            return;
        }

        page.applyTheme();
        addPage(page);

        if (currentPage != null) {
            backPage.push(currentPage);
            currentPage.onInvisible();
            if (animate) {
                boolean rtl = Utils.isRTL(this);
                TranslateAnimation back = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, rtl ? 1.0f : -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                back.setDuration(ANIMATION_DURATION);
                back.setAnimationListener(new InvisiblePageAfterAnimation(currentPage));
                currentPage.getPageView().setAnimation(back);

                TranslateAnimation forward = new TranslateAnimation(Animation.RELATIVE_TO_SELF, rtl ? -1.0f : 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                forward.setDuration(ANIMATION_DURATION);
                forward.setAnimationListener(new PageOnVisibleAfterAnimation(page));
                page.getPageView().setAnimation(forward);

                currentPage.getPageView().startAnimation(back);
                page.getPageView().startAnimation(forward);
            } else {
                currentPage.setVisibility(View.INVISIBLE);
                page.setVisibility(View.VISIBLE);
                page.onVisible();
            }
        } else {
            page.setVisibility(View.VISIBLE);
            page.onVisible();
        }
        setCurrentPage(page);
    }

    public BaseActivityPage getPreviousPage() {
        return !backPage.isEmpty() ? backPage.peek() : null;
    }

    /**
     * Unlike showPage, the current page is not pushed on the back stack, so back skips it. It is
     * hidden at once, and only the new page slides in from the trailing side.
     */
    public void replacePage(BaseActivityPage page, boolean animate) {
        addPage(page);

        if (currentPage != null) {
            currentPage.onInvisible();
            currentPage.setVisibility(View.INVISIBLE);
            if (animate) {
                float start = Utils.isRTL(this) ? -1 : 1;
                TranslateAnimation forward = new TranslateAnimation(Animation.RELATIVE_TO_SELF, start,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                forward.setDuration(ANIMATION_DURATION);
                forward.setAnimationListener(new PageOnVisibleAfterAnimation(page));
                page.getPageView().setAnimation(forward);
                page.getPageView().startAnimation(forward);
            } else {
                page.setVisibility(View.VISIBLE);
                page.onVisible();
            }
        }
        setCurrentPage(page);
    }

    /**
     * Reverses showPage: the current page slides out to +1 (or -1 in a right-to-left layout) while
     * the popped page slides in from the other side. Returns false on an empty stack, which lets
     * onBackPressed fall through to the default behaviour.
     */
    public boolean pageBack() {
        if (!backPage.isEmpty()) {
            BaseActivityPage prev = backPage.pop();
            prev.applyTheme();
            prev.setVisibility(View.VISIBLE);

            boolean rtl = Utils.isRTL(this);
            TranslateAnimation back = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, rtl ? -1.0f : 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            back.setDuration(ANIMATION_DURATION);
            back.setAnimationListener(new InvisiblePageAfterAnimation(currentPage));
            currentPage.getPageView().setAnimation(back);

            TranslateAnimation forward = new TranslateAnimation(Animation.RELATIVE_TO_SELF, rtl ? 1.0f : -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            forward.setDuration(ANIMATION_DURATION);
            forward.setAnimationListener(new PageOnVisibleAfterAnimation(prev));
            prev.getPageView().setAnimation(forward);

            currentPage.getPageView().startAnimation(back);
            prev.getPageView().startAnimation(forward);

            setCurrentPage(prev);
            return true;
        }
        return false;
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * An index outside BuiltinCards is ignored. A valid one replaces the card images, is saved to
     * settings and is applied to the play and demo pages.
     */
    public void setBuiltinCardResources(int number) {
        if ((number >= 0) && (number < BuiltinCards.values().length)) {
            cardResources = new CardDataResources(this, BuiltinCards.values()[number]);
            cardResourcesId = number;
            settings.set(IntKey.CARDS_NUMBER, number);
            updateCards();
        }
    }

    public CardDataResources getCardResources() {
        return cardResources;
    }

    public int getCardResourcesId() {
        return cardResourcesId;
    }

    /**
     * Startup loader run on a worker thread. Every view change is posted to the UI thread. When it
     * ends it clears appLoader, which lets onResume start loading again later.
     */
    private class AppLoader implements Runnable {
        private int mProgress = 0;
        private final View mSplashScreen;
        private final TextView mProgressText;
        private final ProgressBar mProgressBar;
        private GameListElement mStartGame = null;
        private GamePlay mGamePlay = null;

        AppLoader(View splashScreen) {
            mSplashScreen = splashScreen;
            mProgressText = splashScreen.findViewById(R.id.SplashScreen_ProgressText);
            mProgressBar = splashScreen.findViewById(R.id.SplashScreen_ProgressBar);
            TextView copyrightView = splashScreen.findViewById(R.id.SplashScreen_Copyright);
            copyrightView.setText(Utils.getCopyright(GameActivity.this));

            TextView versionView = splashScreen.findViewById(R.id.SplashScreen_Version);
            versionView.setText(getString(R.string.version_text) + " " + Utils.getAppVersion(GameActivity.this));
        }

        /**
         * Each call posts a text change and a bar update, and the counter goes up after the bar is
         * drawn. The seven stages therefore show 0, 1, 2, 3, 4, 5 and 6 of 6; the counter stops at
         * 6.
         */
        private void setProgress(final int textID) {
            post(() -> {
                if (mProgressText != null)
                    mProgressText.setText(textID);
                if (mProgressBar != null) {
                    mProgressBar.setMax(6);
                    mProgressBar.setProgress(mProgress);
                }
                if (mProgress < 6)
                    mProgress++;
            });
        }

        @Override
        public void run() {
            setProgress(R.string.load_fonts);
            rankFonts = new RankFontManager(GameActivity.this);

            setProgress(R.string.load_games);
            // Without the built-in game list the activity is finished, and nothing further is
            // posted, so the splash screen stays until the activity closes.
            try {
                games = new BuiltinGameManager(GameActivity.this);
            } catch (IOException e) {
                e.printStackTrace();
                finish();
                appLoader = null;
                return;
            }

            // True only when the launch intent named a game to open.
            boolean autoStart = false;
            try {
                customGames.init(GameActivity.this);
                favorites.init(GameActivity.this);

                setProgress(R.string.load_cards);
                cardResourcesId = settings.get(IntKey.CARDS_NUMBER);
                cardResources = new CardDataResources(GameActivity.this, BuiltinCards.values()[cardResourcesId]);

                setProgress(R.string.load_theme);
                themeManager.loadThemeFile();

                setProgress(R.string.load_background);

                background.load(GameActivity.this);

                Uri backupFile = null;

                Intent intent = getIntent();
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            // Backup files are only remembered here; they are restored at the end,
                            // after the game play has been prepared.
                            case Intent.ACTION_VIEW: {
                                Uri uri = intent.getData();
                                if (uri != null) {
                                    String path = uri.getPath();
                                    // backup files are restored, any other file is opened as a custom game
                                    if ((path == null) || !path.endsWith(".250bak")) {
                                        mStartGame = getCustomGameFile(uri);
                                    } else
                                        backupFile = uri;
                                }
                            } break;
                            // Widgets store their game id in private preferences under
                            // WIDGET_GAME_ID followed by the widget id, so widget 7 reads that
                            // prefix plus "7". A missing entry reads as -1, and then no game is
                            // started.
                            case AUTO_START_ACTION: {
                                int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                        AppWidgetManager.INVALID_APPWIDGET_ID);
                                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                                    SharedPreferences sp = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE);
                                    int id = sp.getInt(WIDGET_GAME_ID + widgetId, -1);
                                    if (id >= 0) {
                                        mStartGame = getGameById(id);
                                    }
                                }
                            } break;
                        }
                    }
                }

                setProgress(R.string.load_billing);

                // When no billing is created, ads start at once. Otherwise the billing callbacks
                // decide: a setup failure or no purchases start ads, while premium does not.
                if (!createBilling())
                    initAdManager();

                setProgress(R.string.load_finish);

                // A game from the intent takes priority and starts automatically; otherwise the
                // last current built-in game is reopened without auto start.
                if (mStartGame != null) {
                    playPage = new PlayPage(GameActivity.this);
                    mGamePlay = mStartGame.createGamePlay(playPage);
                    autoStart = true;
                } else {
                    try {
                        int id = settings.getCurrentGameId();
                        if (id >= 0) {
                            BuiltinGameInfo game = games.getGameById(id);
                            if (game != null) {
                                playPage = new PlayPage(GameActivity.this);
                                mGamePlay = game.createGamePlay(playPage);
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                if (backupFile != null) {
                    getBackup().restore(backupFile);
                }
            } finally {
                final boolean finalAutoStart = autoStart;
                post(() -> {
                    setOrientation();
                    selectPage = createSelectPage();
                    showPage(selectPage, false);

                    GamePlay gamePlay = mGamePlay;
                    if (gamePlay != null)
                        startGame(gamePlay, false, finalAutoStart, false);

                    mSplashScreen.setVisibility(View.INVISIBLE);
                });
                // Cleared on the loader thread, possibly before the posted UI work has run.
                appLoader = null;
            }
        }
    }

    /**
     * Shows the wait panel as soon as it is constructed, builds the demo on a worker thread and
     * then posts the switch to the demo page. If no demo could be built, nothing is shown after
     * the panel hides.
     */
    private class DemoLoader implements Runnable {
        private final GameListElement mElement;

        DemoLoader(GameListElement element) {
            mElement = element;
            if (waitPanel != null)
                waitPanel.show();
        }

        @Override
        public void run() {
            final Demo demo = mElement.createDemo(demoPage);
            if (waitPanel != null)
                waitPanel.hide();

            if (demo != null) {
                post(() -> {
                    demoPage.setGame(demo);
                    showPage(demoPage, true);
                });
            }
        }
    }

    /**
     * If the play page already holds this game, its existing GamePlay is shown again without
     * loading, with auto start set. Otherwise the game play is built on a worker thread by
     * GamePlayLoader.
     */
    public void startGame(GameListElement game, boolean animate, boolean startNewGame) {
        if (playPage == null)
            playPage = new PlayPage(this);
        else if (game.getID() == playPage.getGameId()) {
            startGame((GamePlay)playPage.getGame(), animate, true, startNewGame);
            return;
        }

        new Thread(new GamePlayLoader(game, animate, startNewGame)).start();
    }

    /**
     * Builds a GamePlay on a worker thread behind the wait panel and posts the private startGame
     * with auto start; a null result only hides the panel.
     */
    private class GamePlayLoader implements Runnable {
        private final GameListElement mElement;
        private final boolean mAnimated;
        private final boolean mStartNewGame;

        GamePlayLoader(GameListElement element, boolean animated, boolean startNewGame) {
            mElement = element;
            mAnimated = animated;
            mStartNewGame = startNewGame;
            if (waitPanel != null)
                waitPanel.show();
        }

        @Override
        public void run() {
            final GamePlay play = mElement.createGamePlay(playPage);
            if (waitPanel != null)
                waitPanel.hide();

            if (play != null)
                post(() -> startGame(play, mAnimated, true, mStartNewGame));
        }
    }

    /**
     * Away from the play page this is an ordinary animated start. On the play page, the game is
     * swapped in place, drawing again while the id equals the current game but only if the
     * subclass allows it, so otherwise the same game can come up again. The repeat counter is
     * reset to 1, and the lists are refreshed without updating favorites.
     */
    public void startRandomGame() {
        GameListElement info = games.getRandomGame();
        if (currentPage != playPage) {
            startGame(info, true, false);
            return;
        }

        while ((info.getID() == playPage.getGameId()) && allowRandomSolitaire())
            info = games.getRandomGame();

        GamePlay play = info.createGamePlay(playPage);
        if (play != null) {
            playPage.setGame(play);
            playPage.setAutoStart();
            settings.setLastGameId(info.getID());
            settings.setLastGameCounter(1);
            settings.setCurrentGameId(info.getID());

            if (selectPage != null)
                selectPage.updateGamesLists(false);
            playPage.onVisible();
        }
    }

    /**
     * Counts how many times in a row the same game is started. For example, with last id 5 and
     * counter 9, starting game 5 makes 10 and tries to add it to favorites. Each later start of
     * game 5 tries again, but the favorites list is refreshed only when addAndStore returns true.
     * Starting a different game resets the counter to 1 and always refreshes favorites. The
     * current game id is then saved and the play page shown.
     */
    private void startGame(final GamePlay game, final boolean animate, boolean autoStart, boolean startNewGame) {
        final GameListElement info = game.getGameInfo();
        playPage.setGame(game);
        if (autoStart)
            playPage.setAutoStart();

        if (startNewGame)
            playPage.setStartNewGame();

        // Local copy of the settings field for the counter updates below.
        Settings settings = this.settings;
        int lastGameID = settings.getLastGameId();
        int lastGameCounter = settings.getLastGameCounter();

        boolean updateFavorites = false;
        if (lastGameID == info.getID()) {
            if (++lastGameCounter >= 10) {
                if (favorites.addAndStore(info, false)) {
                    updateFavorites = true;
                }
            }
        } else {
            settings.setLastGameId(info.getID());
            lastGameCounter = 1;
            updateFavorites = true;
        }

        settings.setLastGameCounter(lastGameCounter);

        if (updateFavorites)
            onFavoritesChanged();

        settings.setCurrentGameId(info.getID());

        showPage(playPage, animate);
    }

    public void startDemo(GameListElement info) {
        // The demo page is created once and reused; the demo itself is built by DemoLoader off the
        // UI thread.
        if (demoPage == null)
            demoPage = new DemoPage(this);
        new Thread(new DemoLoader(info)).start();
    }

    public void showRules(GameListElement info) {
        // The rules page is created once; only its content changes for each game.
        if (rulesPage == null)
            rulesPage = new RulesPage(this);

        rulesPage.setContent(info);
        showPage(rulesPage, true);
    }

    public void updateCards() {
        if (playPage != null)
            playPage.updateCards();

        if (demoPage != null)
            demoPage.updateCards();
    }

    /**
     * The background is reloaded first, so the play and demo pages lay out and redraw their cards
     * against the new background.
     */
    public void updatePlayPageLayout() {
        background.reload();
        if (playPage != null) {
            playPage.updateLayout();
            playPage.updateCards();
        }
        if (demoPage != null) {
            demoPage.updateLayout();
            demoPage.updateCards();
        }
    }

    /**
     * Theme sizes are given unscaled and multiplied here by the activity's display scale.
     */
    public float getSize(Theme style) {
        return style.getSize() * getScale();
    }

    public void showOptionsPage() {
        if (optionsPage == null) {
            optionsPage = new OptionsMainPage(this);
        }

        showPage(optionsPage, true);
    }

    /**
     * Called by AppLoader, onResume and backToSelectPage to build the game selection page.
     */
    public abstract BaseSelectPage createSelectPage();

    /**
     * Subclasses may return an options page for the select screen; the base has none.
     */
    public BaseActivityPage createSelectOptionsPage() {
        return null;
    }

    /**
     * When true, startRandomGame keeps drawing until it gets a game other than the one on the play
     * page.
     */
    public abstract boolean allowRandomSolitaire();

    public abstract boolean allowPublishGame();

    public abstract String getDeveloper();

    public abstract String getHomePage();

    public abstract AdProvider[] createAdProviders();

    public abstract void restart();

    public abstract String getAdsConfigFile();

    public abstract int[] getDefaultFavoritesIds();

    public abstract void initDefaultFullscreenAds(Vector<String> ads);

    public abstract void initMiniBanners(Vector<MiniBanner> banners);

    public AdManager getAdManager() {
        return adManager;
    }

    public void showAboutPage() {
        showPage(new AboutPage(this), true);
    }

    /**
     * The positive button opens the page "/translation.html" under the subclass home page in a
     * viewer; cancel only closes the dialog.
     */
    void showTranslationMessage() {
        Dialog dialog = new Dialog(this, true);

        dialog.setMessage(R.string.translate_message);
        dialog.setButtons(R.string.translate, android.R.string.cancel, buttonNumber -> {
            if (buttonNumber == Dialog.POSITIVE_BUTTON) {
                Uri uri = Uri.parse(getHomePage() + "/translation.html");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        dialog.show();
    }

    /**
     * Setting values 1, 2 and 3 select portrait, landscape and sensor orientation; any other value
     * leaves the choice to the system. The request is made only when it differs from the current
     * one, and errors are logged and ignored.
     */
    public void setOrientation() {
        try {
            int orientation;
            switch (settings.get(EnumKey.ORIENTATION)) {
                case 1: orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
                case 2: orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
                case 3: orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR; break;
                default: orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; break;
            }
            if (getRequestedOrientation() != orientation)
                setRequestedOrientation(orientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createCustomSolitaire() {
        showPage(new GameTypePage(this), true);
    }

    public void updateGamesLists() {
        if (selectPage != null)
            selectPage.updateGamesLists(false);
    }

    public void onFavoritesChanged() {
        if (selectPage != null)
            selectPage.updateGamesLists(true);
    }

    /**
     * Ids from CustomGameFile.BASE_ID upward belong to custom games and are ignored here; only
     * built-in games take a customization.
     */
    public void setCustomization(int id, int customId) {
        if (id < CustomGameFile.BASE_ID)
            games.setCustomization(id, customId);
    }

    public void resetGameData(GameListElement element) {
        if (playPage != null)
            playPage.resetGameData(element);
    }

    public PlayPage getPlayPage() {
        return playPage;
    }

    /**
     * The id range picks the source: custom games from BASE_ID upward, built-in games below it.
     */
    public GameListElement getGameElement(int id) {
        return (id >= CustomGameFile.BASE_ID) ? customGames.getCustomGameById(id) : games.getGameById(id);
    }

    /**
     * The manager that owns the element also acts as the listener for its menu commands; an
     * unknown id shows nothing.
     */
    public void showGameElementMenu(int id) {
        GameListElement element;
        Command.Listener listener;
        if (id >= CustomGameFile.BASE_ID) {
            element = customGames.getCustomGameById(id);
            listener = customGames;
        } else {
            element = games.getGameById(id);
            listener = games;
        }

        if (element != null)
            SelectMenu.show(this, element, listener);
    }

    /**
     * An interstitial is requested at once only while the play page is showing and background
     * loading is on. The banner list is read again and the rotation reset, so the next
     * getMiniBanner starts at index 0.
     */
    public void adsSettingsUpdated() {
        if ((playPage != null) && (currentPage == playPage) && adManager.isLoadAdsInBackground())
            adManager.loadInterstitialAd();

        miniBanners = adManager.getMiniBanners();
        miniBannerCounter = -1;
    }

    public void doCommand(Command command) {
        if (currentPage != null)
            currentPage.doCommand(command, null);
    }

    public boolean isBillingAvailable() {
        return billing != null;
    }

    /**
     * Returns whether billing was set up; on false, AppLoader starts the ad manager at once.
     */
    protected abstract boolean createBilling();

    public abstract URL getPrivatePolicy() throws MalformedURLException;

    public abstract String getSupportEMail();

    public boolean isPremium() {
        return _premium;
    }

    public String getPurchaseDetails() {
        return premiumInfo;
    }

    public void onBillingDisconnected() {
        billing = null;
    }

    public void onBillingCreated(Billing b) {
        billing = b;
    }

    /**
     * With no billing available, ads are started.
     */
    public void onBillingSetupFail() {
        billing = null;
        initAdManager();
    }

    /**
     * Clears premium in memory and in saved settings, then starts ads.
     */
    public void noPurchases() {
        _premium = false;
        premiumInfo = null;

        settings.set(Flag.PREMIUM, false);
        settings.remove(PREMIUM_INFO_KEY);

        initAdManager();
    }

    /**
     * The billing reference is dropped once premium is known, so isBillingAvailable reports false
     * and buy or restore calls do nothing. Ads are not started on this path.
     */
    public void setPremium(String details) {
        billing = null;
        _premium = true;
        premiumInfo = details;

        settings.set(Flag.PREMIUM, true);
        settings.setString(PREMIUM_INFO_KEY, details);
    }

    public void restorePurchasesAgain() {
        if (billing != null)
            billing.queryPurchases();
    }

    public void buyPremium() {
        if (billing != null)
            billing.buyPremium();
    }

    /**
     * The game is given to the undo and redo panel before the overlay is shown; tapping the
     * overlay hides it again.
     */
    public void startQuickUndoRedo(GamePlay game) {
        QuickUndoRedoPanel undoRedo = findViewById(R.id.QuickUndoRedoPanel);
        if (undoRedo != null)
            undoRedo.setGame(game);
        findViewById(R.id.QuickMovesPage).setVisibility(View.VISIBLE);
    }

    public boolean isBackPageAvailable() {
        return !backPage.isEmpty();
    }

    /**
     * With an empty stack, the select page is pushed first, and created if needed, so pageBack
     * always has a page to return to.
     */
    public void backToSelectPage() {
        if (backPage.isEmpty()) {
            if (selectPage == null)
                selectPage = createSelectPage();
            backPage.push(selectPage);
        }
        pageBack();
    }

    @Override
    public BuiltinGameList getBuiltinGames() {
        return games;
    }

    @Override
    public CustomGameFileList getCustomGames() {
        return customGames;
    }

    @Override
    public FavoritesList getFavorites() {
        return favorites;
    }

    @Override
    public void hideKeyboard() {
        if (selectPage != null)
            selectPage.hideKeyboard();
    }

    @Override
    public void showKeyboard() {
        if (selectPage != null)
            selectPage.showKeyboard();
    }

    /**
     * Initialization runs on its own thread and is skipped once the ad manager reports it is
     * initialized; AppLoader and both billing outcomes that start ads call it.
     */
    private void initAdManager() {
        if (!adManager.isInitialized()) {
            new Thread(() -> adManager.init()).start();
        }
    }

    public abstract void setAnalyticsUserProperty(String id, String value);

    /**
     * Round-robin banner pick. Each call checks every banner at most once, starting after the last
     * one returned, and skips banners whose app package is already installed. With three banners
     * and the counter at 0, it checks 1, 2 and then 0. Returns null when ads are not initialized
     * or every banner was skipped.
     */
    public MiniBanner getMiniBanner() {
        if (!adManager.isInitialized())
            return null;
        if (miniBanners == null)
            miniBanners = adManager.getMiniBanners();

        for (int i = miniBanners.length; i > 0; i--) {
            if (++miniBannerCounter >= miniBanners.length)
                miniBannerCounter = 0;

            MiniBanner mb = miniBanners[miniBannerCounter];

            String pack = mb.getAppPackage();
            if ((pack == null) || !Utils.isAppInstalled(this, pack))
                return mb;
        }

        return null;
    }

    /**
     * Rotation state; a counter of -1 makes the next pick start at index 0.
     */
    private MiniBanner[] miniBanners = null;
    private int miniBannerCounter = -1;

    public abstract ConsentInfo getConsentInfo();

    /**
     * Created on first use and kept for the life of the activity.
     */
    public Backup getBackup() {
        if (backup == null)
            backup = new Backup(this);
        return backup;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each permission is sent to the current page separately; entries beyond the shorter of
        // the two arrays are ignored.
        int l = Math.min(permissions.length, grantResults.length);

        for (int i = 0; i < l; i++)
            currentPage.onPermissionResult(requestCode, permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void setNavigationBarColor(int color) {
        // From API 26 the bar takes the color, and the light navigation bar flag follows its
        // brightness: a grayscale value below 128, such as black at 0, clears the flag for light
        // icons, while white at 255 sets it. Older versions keep a black navigation bar whatever
        // color is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.setNavigationBarColor(color);
            int vis = findViewById(R.id.PagesRoot).getSystemUiVisibility();
            if (Utils.rgbToGrayscale(color) < 128)
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            findViewById(R.id.PagesRoot).setSystemUiVisibility(vis);
        } else {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    public void rateApp() {
        String app = getPackageName();
        // Opens a market: URI with this app's package name; the system picks the handling app.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        // The keep-screen-on flag is added unless keepScreenOn is true and the KEEP_SCREEN_ON
        // setting is off, in which case nothing changes.
        if (!keepScreenOn || settings.get(Flag.KEEP_SCREEN_ON))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void resetKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void showAdsLoading() {
        TextView loading = findViewById(R.id.LoadingAds);
        if (loading != null) {
            // The loading notice uses the current UI theme colors so it matches the page behind
            // it.
            UiTheme uiTheme = getUiTheme();
            loading.setBackgroundColor(uiTheme.getBackgroundColor());
            loading.setTextColor(uiTheme.getTextColor());
            loading.setVisibility(View.VISIBLE);
        }
    }

    public void hideAdsLoading() {
        View loading = findViewById(R.id.LoadingAds);
        if (loading != null)
            loading.setVisibility(View.INVISIBLE);
    }

    /**
     * Shortcut accessors that read the shared settings directly.
     */
    public boolean get(Flag flag) {
        return settings.get(flag);
    }

    public int get(ColorKey key) {
        return settings.get(key);
    }

    public int get(EnumKey key) {
        return settings.get(key);
    }

    public int get(IntKey key) {
        return settings.get(key);
    }
}
