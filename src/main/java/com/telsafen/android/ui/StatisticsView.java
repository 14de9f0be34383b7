/*
 * Shows an overlay that dims the screen and draws a rounded panel holding a title, a two-column
 * table of the current game's statistics, an optional mini-banner strip and a bar with a left
 * button, a square centre menu button and a right button. showVictory and showStatistics store the
 * game and storage, set the `victory` mode, pick the title and button labels and build the table.
 * resize then computes font sizes and the panel geometry, which onDraw and getRegion both read;
 * resize does nothing until a game and table are set. A touch is tracked by the region where it
 * went down, and the action runs only when it is released in that same region. After a victory
 * fade-in, an interstitial ad is shown and a delayed VictorySound plays; choices from the centre
 * menu come back through doCommand.
 */
package com.telsafen.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.ads.AdManager;
import com.telsafen.android.ads.AdProvider;
import com.telsafen.android.ads.MiniBanner;
import com.telsafen.android.custom.BaseCustomGameEditor;
import com.telsafen.android.settings.ColorKey;
import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.settings.Flag;
import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.storage.LostGame;
import com.telsafen.android.storage.Statistics;
import com.telsafen.android.storage.Storage;
import com.telsafen.android.ui.options.VictoryStylePage;

import java.util.Vector;

public class StatisticsView extends View implements Command.Listener, AdManager.ReadyListener {
    private GamePlay game;
    /**
     * True after a win and false for the plain statistics screen; it selects the button labels and
     * actions, the extra current-time row, ads and sound, and whether hiding resumes game time.
     */
    private boolean victory;

    private Storage storage;
    private VictorySound sound;

    private String title;
    private String leftButton;
    private String rightButton;
    /**
     * Rows of {label, value} pairs: 7 rows, or 8 when the current time of a won game is included.
     */
    private String[][] table;
    private MiniBanner banner;

    /**
     * Pixel defaults only; resize overwrites them from the activity scale and may shrink each one
     * until its text fits.
     */
    private int titleTextSize = 22;
    private int buttonTextSize = 18;
    private int tableTextSize = 18;
    private int bannerTitleSize = 18;
    private int bannerTextSize = 14;

    /**
     * Panel bounds computed by resize and read by onDraw and getRegion, so drawing and hit-testing
     * always use the same geometry.
     */
    private final RectF panelRect = new RectF();
    private float titleHeight;
    private float buttonsHeight;
    private float rightColumnWidth;
    private float leftColumnWidth;
    /**
     * Height wanted for the table block, including its top padding; onDraw centres the table
     * inside any extra room.
     */
    private float maxTableHeight;
    private float belowTableSpace;
    /**
     * Zero means no banner strip is drawn or hit-tested; resize sets it only when the banner fits.
     */
    private float bannerHeight;

    /**
     * Sizes in density-independent units; each is multiplied by activity.getScale() before use.
     */
    private static final float PADDING = 16;
    private static final float RADIUS = 8;
    private static final float BUTTON_HEIGHT = 48;
    private static final float COMPACT_BUTTON_HEIGHT = 40;
    private static final long ANIMATION = 300;
    private static final float ICON_PADDING = 8;
    private static final float ICON_MAX_HEIGHT = 32;

    private Drawable menuIcon;

    public StatisticsView(Context context) {
        super(context);
    }

    public StatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatisticsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateTable(GamePlay game) {
        Context context = getContext();

        Statistics stat = storage.getStatistics(game.getGameID());

        // Converts the elapsed milliseconds to whole seconds, so 83500 ms gives 83.
        int currentTime = (int) ((game.getCurrentTime()) / 1000L);
        // The array size chosen here must match the rows filled below: five fixed rows, an
        // optional current-time row, then best and average time, giving 8 or 7 rows.
        if (victory && currentTime > 0) {
            table = new String[8][2];
        } else {
            table = new String[7][2];
            // -1 makes the check below skip the current-time row, so a 7-row table is never
            // overfilled.
            currentTime = -1;
        }

        table[0][0] = context.getString(R.string.wins_text);
        table[0][1] = stat.getWins();
        table[1][0] = context.getString(R.string.losses_text);
        table[1][1] = stat.getLosses();
        table[2][0] = context.getString(R.string.total_text);
        table[2][1] = stat.getTotal();
        table[3][0] = context.getString(R.string.current_series);
        table[3][1] = stat.getCurrentSeries();
        table[4][0] = context.getString(R.string.best_series);
        table[4][1] = stat.getBestSeries();

        int i = 5;

        if (currentTime > 0) {
            table[i][0] = context.getString(R.string.current_time_text);
            table[i][1] = Utils.secondsToString(currentTime);
            i++;
        }

        table[i][0] = context.getString(R.string.best_time_text);
        table[i][1] = stat.getBestTime();
        i++;

        table[i][0] = context.getString(R.string.average_time_text);
        table[i][1] = stat.getAverageTime();
    }

    /**
     * Does nothing for premium users or an uninitialised manager. In background mode it only
     * starts a load when nothing has been requested yet. Otherwise NONE and NO_ADS start a load,
     * LOADING keeps waiting, and any other state returns before the listener and loading indicator
     * are set up.
     */
    private void loadAds(GameActivity activity) {
        if (!activity.isPremium()) {
            AdManager adManager = activity.getAdManager();
            if (adManager.isInitialized()) {
                if (adManager.isLoadAdsInBackground()) {
                    if (adManager.getState() == AdManager.State.NONE)
                        adManager.loadInterstitialAd();
                } else {
                    switch (adManager.getState()) {
                        case NONE:
                        case NO_ADS:
                            adManager.loadInterstitialAd();
                            break;
                        case LOADING:
                            break;
                        default:
                            return;
                    }
                    // Registers this view so onInterstitialAdReady can hide the loading indicator
                    // and show the ad once it arrives.
                    adManager.setReadyListener(this);
                    activity.showAdsLoading();
                }
            }
        }
    }

    /**
     * With withoutDelay the panel appears at once at full opacity, and ad loading, the fade-in and
     * therefore the victory sound are all skipped.
     */
    public void showVictory(GamePlay game, boolean withoutDelay) {
        this.game = game;
        storage = game.getStorage();
        victory = true;

        GameActivity activity = game.getActivity();
        title = activity.getString(R.string.win_message);
        leftButton = getVictoryLeftButtonText(activity);
        rightButton = activity.getString(R.string.start_button);

        // Must come before resize, because resize measures the table rows and returns early while
        // the table is null.
        updateTable(game);

        if (withoutDelay) {
            resize(getWidth(), getHeight());
            setAlpha(1);
            setVisibility(VISIBLE);
        } else {
            loadAds(activity);
            showAnimated(activity);
        }
    }

    /**
     * Must stay in step with the LEFT_BUTTON branch in onTouchEvent, which acts on the same
     * setting.
     */
    private String getVictoryLeftButtonText(GameActivity activity) {
        switch (activity.get(EnumKey.VICTORY_LEFT_BUTTON)) {
            case Settings.VICTORY_LEFT_SELECT:
                return activity.getString(R.string.another_solitaire);

            // When a random solitaire is not allowed, this case falls through to the exit label,
            // matching the fall-through to doExit on release.
            case Settings.VICTORY_LEFT_RANDOM:
                if (activity.allowRandomSolitaire())
                    return activity.getString(R.string.random_solitaire_button);

            default:
                return activity.getString(R.string.exit_button);
        }
    }

    /**
     * Opens the statistics screen, where the left button clears the statistics and the right one
     * closes the panel. Hiding it resumes game time.
     */
    public void showStatistics(GamePlay game) {
        this.game = game;
        storage = game.getStorage();
        victory = false;

        GameActivity activity = game.getActivity();
        title = activity.getString(R.string.statistics);
        leftButton = activity.getString(R.string.clear_button);
        rightButton = activity.getString(R.string.close_button);

        updateTable(game);

        showAnimated(activity);
    }

    private void showAnimated(GameActivity activity)
    {
        // The banner is chosen before resize, because resize sizes the banner strip from it;
        // premium users get none.
        banner = activity.isPremium() ? null : activity.getMiniBanner();
        resize(getWidth(), getHeight());
        setVisibility(VISIBLE);
        // Starts fully transparent and fades to opaque over ANIMATION milliseconds;
        // showAnimationFinish runs when the fade ends.
        setAlpha(0F);
        animate().setDuration(ANIMATION).alpha(1.0F).setListener(showAnimationFinish);
    }

    /**
     * Runs once the fade-in ends. Only in victory mode does it show the interstitial for
     * non-premium users and post the sound 200 ms later.
     */
    private final AnimatorListenerAdapter showAnimationFinish = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (victory) {
                GameActivity activity = game.getActivity();
                if (!activity.isPremium())
                    activity.getAdManager().showInterstitialAd();
                // The posted instance is kept in `sound`, so that a stopPlayer call before the
                // delay ends makes run see `sound != this` and return without playing.
                activity.postDelayed(sound = new VictorySound(), 200);
            }
        }
    };

    public void hide(boolean animated) {
        // The sound is stopped even when the view is already hidden, so a pending or playing
        // victory sound never outlives the panel.
        stopPlayer();

        if (getVisibility() != VISIBLE)
            return;

        if (animated) {
            animate()
                 .setDuration(ANIMATION)
                 .alpha(0F)
                 .setListener(new AnimatorListenerAdapter() {
                     @Override
                     public void onAnimationEnd(Animator animation) {
                         super.onAnimationEnd(animation);
                         setVisibility(INVISIBLE);
                         // Restores full opacity after the fade-out, so the view is not left with
                         // an alpha of 0.
                         setAlpha(1F);
                         // Only the statistics screen resumes game time; after a victory the game
                         // stays finished.
                         if (!victory && (game != null))
                             game.resumeTime();
                     }
                 });
        } else {
            setVisibility(INVISIBLE);
            if (!victory && (game != null))
                game.resumeTime();
        }
    }

    /**
     * A null font name falls back to the default bold typeface. Title and table text share the
     * victory text font setting, while buttons use their own setting.
     */
    private void setTitleTypeface(GameActivity activity, Paint paint) {
        String fontName = activity.settings.getString(Settings.VICTORY_TEXT_FONT_KEY);
        paint.setTypeface((fontName != null) ? Typeface.create(fontName,
                Typeface.BOLD) : Typeface.DEFAULT_BOLD);
    }

    private void setTextTypeface(GameActivity activity, Paint paint) {
        String fontName = activity.settings.getString(Settings.VICTORY_TEXT_FONT_KEY);
        paint.setTypeface((fontName != null) ? Typeface.create(fontName,
                Typeface.NORMAL) : Typeface.DEFAULT);
    }

    private void setButtonTypeface(GameActivity activity, Paint paint) {
        String fontName = activity.settings.getString(Settings.VICTORY_BUTTON_FONT_KEY);
        paint.setTypeface((fontName != null) ? Typeface.create(fontName,
                Typeface.NORMAL) : Typeface.DEFAULT);
    }

    /**
     * Drawing objects reused by onDraw and resize to avoid allocating on every frame; each of them
     * resets the paint before use.
     */
    private final Paint paint = new Paint();
    private final RectF rectF = new RectF();
    private final Rect rect = new Rect();
    private final Path path = new Path();

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a show method has set both the game and the table.
        if ((game == null) || (table == null))
            return;

        GameActivity activity = game.getActivity();
        UiTheme uiTheme = activity.getUiTheme();

        float scale = activity.getScale();
        float radius = RADIUS * scale;

        paint.reset();
        paint.setAntiAlias(true);
        // Half-transparent black fills the whole view to dim what lies behind the panel.
        paint.setColor(0x80000000);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        paint.setColor(activity.get(ColorKey.VICTORY_BACKGROUND));
        canvas.drawRoundRect(panelRect, radius, radius, paint);

        // Paints a highlight under the pressed button. A pushed banner reaches the default case
        // and gets no highlight.
        if (isPushed) {
            // dx is the width of each side button, because the centre button is a square
            // buttonsHeight wide. For a 400 px panel with 48 px buttons, dx = 176 and the centre
            // button spans 176 to 224.
            float dx = Math.round((panelRect.width() - buttonsHeight) / 2.0F);
            float y = panelRect.bottom - buttonsHeight;

            path.reset();
            switch (capture) {
                case LEFT_BUTTON:
                    float left_limit = panelRect.left + dx;
                    // The outline follows the panel's rounded bottom-left corner with a 90°–180°
                    // arc, so the highlight stays inside the rounded panel.
                    path.moveTo(panelRect.left, y);
                    path.lineTo(left_limit, y);
                    path.lineTo(left_limit, panelRect.bottom);
                    path.lineTo(panelRect.left + radius, panelRect.bottom);
                    rectF.left = panelRect.left;
                    rectF.right = rectF.left + radius * 2.0F;
                    rectF.bottom = panelRect.bottom;
                    rectF.top = rectF.bottom - radius * 2.0F;
                    path.addArc(rectF,90, 90);
                    path.lineTo(panelRect.left, y);
                    path.close();
                    paint.setColor(uiTheme.isDarkTheme() ? 0xFF808080 : 0xFFB0B0B0);
                    canvas.drawPath(path, paint);
                    break;

                case CENTER_BUTTON:
                    // The centre highlight is a plain rectangle, because it touches no rounded
                    // corner.
                    float right_limit = panelRect.right - dx;
                    left_limit = panelRect.left + dx;
                    path.moveTo(right_limit, y);
                    path.lineTo(left_limit, y);
                    path.lineTo(left_limit, panelRect.bottom);
                    path.lineTo(right_limit, panelRect.bottom);
                    path.close();
                    paint.setColor(uiTheme.isDarkTheme() ? 0xFF808080 : 0xFFB0B0B0);
                    canvas.drawPath(path, paint);
                    break;

                case RIGHT_BUTTON:
                    right_limit = panelRect.right - dx;
                    // Mirrors the left case, using a 0°–90° arc for the rounded bottom-right
                    // corner.
                    path.moveTo(right_limit, panelRect.bottom);
                    path.lineTo(right_limit, y);
                    path.lineTo(panelRect.right, y);
                    path.lineTo(panelRect.right, panelRect.bottom - radius);
                    rectF.left = panelRect.right - radius * 2.0F;
                    rectF.right = panelRect.right;
                    rectF.bottom = panelRect.bottom;
                    rectF.top = rectF.bottom - radius * 2.0F;
                    path.addArc(rectF, 0,90);
                    path.lineTo(right_limit, panelRect.bottom);
                    path.close();
                    paint.setColor(uiTheme.isDarkTheme() ? 0xFF808080 : 0xFFB0B0B0);
                    canvas.drawPath(path, paint);
                    break;

                default:
                    break;
            }
        }

        paint.setColor(activity.get(ColorKey.VICTORY_TEXT));
        paint.setStrokeWidth(1);

        // The banner strip is drawn only when resize reserved room for it; a line separates it
        // from the table.
        if ((bannerHeight > 0F) && (banner != null)) {
            float y2 = panelRect.top + bannerHeight;
            canvas.drawLine(panelRect.left, y2, panelRect.right, y2, paint);
            float textX = panelRect.left + PADDING * scale;
            if (banner.icon != null) {
                int iconHeight = (int) (ICON_MAX_HEIGHT * scale);
                int oldHeight = banner.icon.getIntrinsicHeight();
                int oldWidth = banner.icon.getIntrinsicWidth();
                int intrinsicHeight = oldHeight;
                // Scales an oversized icon down to ICON_MAX_HEIGHT and keeps its aspect ratio with
                // integer math. At scale 2 the limit is 64, so a 96×128 (w×h) icon becomes 48×64.
                if (oldHeight > iconHeight) {
                    oldHeight = iconHeight;
                    oldWidth = oldWidth * iconHeight / intrinsicHeight;
                }
                int left = (int) (panelRect.left + radius);
                int top = (int) (panelRect.top + Math.round((bannerHeight - oldHeight) / 2.0F));
                banner.icon.setBounds(left, top, left + oldWidth, top + oldHeight);
                banner.icon.draw(canvas);
                // Banner text starts just after the icon.
                textX += oldWidth;
            }

            String title = (banner.title == null) || banner.title.isEmpty() ? null : banner.title;
            String info = (banner.info == null) || banner.info.isEmpty() ? null : banner.info;

            paint.setTypeface(Typeface.DEFAULT);
            if ((title != null) && (info != null)) {
                paint.setTextSize(bannerTextSize);
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                float infoHeight = fontMetrics.descent - fontMetrics.ascent;

                paint.setTextSize(bannerTitleSize);
                fontMetrics = paint.getFontMetrics();
                float titleHeight = fontMetrics.descent - fontMetrics.ascent;

                // Splits the spare height into three equal gaps: above the title, between the
                // lines and below the info. With a 90 px strip, a 20 px info line and a 25 px
                // title line, delta = 15.
                float delta = Math.round((bannerHeight - infoHeight - titleHeight) / 3F);
                float y1 = panelRect.top + delta;
                canvas.drawText(title,
                        textX,
                        y1 - Math.round(fontMetrics.ascent),
                        paint);

                paint.setTextSize(bannerTextSize);
                fontMetrics = paint.getFontMetrics();
                canvas.drawText(info,
                        textX,
                        Math.round(y1 + delta + titleHeight - Math.round(fontMetrics.ascent)),
                        paint);
            } else if (title != null) {
                paint.setTextSize(bannerTitleSize);
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                canvas.drawText(title,
                        textX,
                        panelRect.top + Math.round((bannerHeight - fontMetrics.ascent - fontMetrics.descent) / 2F),
                        paint);
            } else if (info != null) {
                paint.setTextSize(bannerTextSize);
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                canvas.drawText(info,
                        textX,
                        panelRect.top + Math.round((bannerHeight - fontMetrics.ascent - fontMetrics.descent) / 2F),
                        paint);
            }
        }

        float y = panelRect.bottom - buttonsHeight;
        canvas.drawLine(panelRect.left, y, panelRect.right, y, paint);
        // dx is the left edge of the square centre button, and adding buttonsHeight gives its
        // right edge; these two vertical lines separate the three buttons.
        float dx = (panelRect.left + panelRect.right - buttonsHeight) / 2.0F;
        canvas.drawLine(dx, y, dx, panelRect.bottom, paint);
        dx += buttonsHeight;
        canvas.drawLine(dx, y, dx, panelRect.bottom, paint);

        float availableHeight = panelRect.height() - bannerHeight - buttonsHeight;
        float tableTop = panelRect.top + bannerHeight;
        // By default the rows share whatever height is left after the banner, title, buttons and
        // gap below the table.
        float rowHeight = Math.round((panelRect.height() - bannerHeight - titleHeight - buttonsHeight - belowTableSpace) / table.length);
        // When there is more room than needed, the title and table block is centred vertically and
        // rows use maxTableHeight evenly. With 600 px available, a 60 px title and a 400 px table,
        // the top moves down 70 px and each of 7 rows is about 57 px.
        if (availableHeight > titleHeight + maxTableHeight) {
            tableTop += (availableHeight - titleHeight - maxTableHeight) / 2.0F;
            rowHeight = maxTableHeight / table.length;
        }

        paint.setTextSize(titleTextSize);
        setTitleTypeface(activity, paint);

        paint.getTextBounds(title, 0, title.length(), rect);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Centres the title's text bounds within titleHeight and converts to a baseline by
        // subtracting the ascent.
        float textY = tableTop + (titleHeight - rect.height()) / 2.0F - fontMetrics.ascent;
        canvas.drawText(title, (panelRect.left + panelRect.right - rect.width()) / 2F, textY, paint);

        paint.setTextSize(tableTextSize);
        setTextTypeface(activity, paint);
        fontMetrics = paint.getFontMetrics();
        textY = tableTop + titleHeight + Math.round((rowHeight - fontMetrics.ascent - fontMetrics.descent) / 2.0F);
        // The width left over after both columns is split into three equal gaps: before, between
        // and after the columns.
        float space = Math.round((panelRect.width() - leftColumnWidth - rightColumnWidth) / 3.0F);
        // In right-to-left layouts labels are right-aligned to the right gap, and values are
        // right-aligned at the end of a value column of width rightColumnWidth on the left.
        if (Utils.isRTL(getContext())) {

            float right = panelRect.right - space;
            float left = panelRect.left + space + rightColumnWidth;
            for (String[] row : table) {
                canvas.drawText(row[0], right - paint.measureText(row[0]), textY, paint);
                canvas.drawText(row[1], left - paint.measureText(row[1]), textY, paint);
                textY += rowHeight;
            }
        } else {
            float right = panelRect.right - space;
            float left = panelRect.left + space;
            for (String[] row : table) {
                canvas.drawText(row[0], left, textY, paint);
                // Values are left-aligned in a column that ends one gap before the right edge, so
                // the widest value just fills it.
                canvas.drawText(row[1], right - rightColumnWidth, textY, paint);
                textY += rowHeight;
            }
        }

        paint.setTextSize(buttonTextSize);
        setButtonTypeface(activity, paint);
        fontMetrics = paint.getFontMetrics();
        y = panelRect.bottom - buttonsHeight;
        textY = y + (buttonsHeight - fontMetrics.ascent - fontMetrics.descent) / 2.0F;
        // Width of each side button, matching dx in the highlight code.
        int width = (int) (panelRect.width() - buttonsHeight) / 2;

        paint.setColor(activity.get(ColorKey.VICTORY_BUTTON));
        // The menu icon is centred in the square button; without it, a text glyph is drawn centred
        // in its place.
        if (menuIcon != null) {
            float yy = panelRect.bottom - (buttonsHeight + menuIcon.getIntrinsicHeight()) / 2F;
            float xx = Math.round((panelRect.left + panelRect.right - menuIcon.getIntrinsicWidth()) / 2F);
            Utils.drawIcon(canvas, menuIcon, (int) xx, (int) yy);
        } else {
            paint.getTextBounds("\u205D", 0, 1, rect);
            canvas.drawText("\u205D", (panelRect.left + panelRect.right - rect.width()) / 2F, textY, paint);
        }
        paint.getTextBounds(leftButton, 0, leftButton.length(), rect);
        // Centres each label in its half; the division is on ints, so any half pixel is dropped.
        float x = panelRect.left + (width - rect.width()) / 2;
        canvas.drawText(leftButton, x, textY, paint);
        paint.getTextBounds(rightButton, 0, rightButton.length(), rect);
        x = panelRect.right - width + (width - rect.width()) / 2;
        canvas.drawText(rightButton, x, textY, paint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Recomputes the layout for the new size; this is a no-op until a show method has run.
        resize(width, height);
    }

    private void resize(int width, int height) {
        if ((game == null) || (table == null))
            return;

        GameActivity activity = game.getActivity();

        // Loaded once and kept, tinted with the button colour in effect at that time.
        if (menuIcon == null)
            menuIcon = Utils.loadIcon(activity, R.drawable.tab_icon_more,
                        activity.get(ColorKey.VICTORY_BUTTON));

        float scale = activity.getScale();
        float padding2 = 2F * PADDING * scale;

        // Sizes restart from the scaled defaults on every call, so shrinking starts again rather
        // than from a previous smaller size.
        titleTextSize = tableTextSize = buttonTextSize = (int) (18 * scale);
        titleTextSize = (int) (22 * scale);

        paint.reset();
        paint.setAntiAlias(true);

        paint.setTextSize(titleTextSize);
        setTitleTypeface(activity, paint);
        float totalWidth = paint.measureText(title);
        float totalHeight;

        totalWidth = (float) Math.ceil(totalWidth + padding2);
        // Shrinks the title one pixel at a time until the title plus padding on both sides fits
        // the view width.
        while (totalWidth > width) {
            titleTextSize--;
            paint.setTextSize(titleTextSize);
            totalWidth = (float) Math.ceil(paint.measureText(title) + padding2);
        }

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // The title band includes padding above and below the text.
        titleHeight = (float) Math.ceil(fontMetrics.descent - fontMetrics.ascent + padding2);
        totalHeight = titleHeight;

        paint.setTextSize(buttonTextSize);
        setButtonTypeface(activity, paint);
        buttonsHeight = (float) Math.ceil(BUTTON_HEIGHT * scale);
        // Each side button gets half the width left after the square centre button.
        float buttonWidth = (float) Math.ceil((width - buttonsHeight) / 2F);
        float measuredWidth = (float) Math.ceil(Math.max(paint.measureText(rightButton), paint.measureText(leftButton)) + padding2);
        // Shrinks the button text until the longer of the two labels, plus padding, fits one side
        // button.
        while (measuredWidth > buttonWidth) {
            buttonTextSize--;
            paint.setTextSize(buttonTextSize);
            measuredWidth = (float) Math.ceil(Math.max(paint.measureText(rightButton), paint.measureText(leftButton)) + padding2);
        }

        paint.setTextSize(tableTextSize);
        setTextTypeface(activity, paint);
        rightColumnWidth = 0;
        leftColumnWidth = 0;
        for (String[] row : table) {
            leftColumnWidth = Math.max(leftColumnWidth, paint.measureText(row[0]));
            rightColumnWidth = Math.max(rightColumnWidth, paint.measureText(row[1]));
        }

        // The three paddings match the three gaps that onDraw puts around and between the columns.
        float tableWidth = (float) Math.ceil(leftColumnWidth) + (float) Math.ceil(rightColumnWidth) + (float) Math.ceil(3F * PADDING * scale);
        while (tableWidth > width) {
            tableTextSize--;
            paint.setTextSize(tableTextSize);
            rightColumnWidth = 0;
            leftColumnWidth = 0;
            for (String[] row : table) {
                leftColumnWidth = Math.max(leftColumnWidth, paint.measureText(row[0]));
                rightColumnWidth = Math.max(rightColumnWidth, paint.measureText(row[1]));
            }
            tableWidth = (float) Math.ceil(leftColumnWidth) + (float) Math.ceil(rightColumnWidth) + (float) Math.ceil(3F * PADDING * scale);
        }

        fontMetrics = paint.getFontMetrics();
        float rowHeight = (float) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        belowTableSpace = PADDING * scale;
        float space = height - titleHeight - buttonsHeight - belowTableSpace;
        boolean showBanner = banner != null;
        // Allows 1.5 line heights per row plus one padding. For 24 px lines, 7 rows and scale 1
        // that is 16 + 252 = 268 px.
        maxTableHeight = PADDING * scale + rowHeight * 1.5F * table.length;
        // If the table does not fit, this first drops the gap below it and switches to compact
        // buttons. If it still does not fit, the table is capped to the remaining space and the
        // banner is dropped.
        if (maxTableHeight > space) {
            belowTableSpace = 0;
            buttonsHeight = (float) Math.ceil(COMPACT_BUTTON_HEIGHT * scale);
            space = height - titleHeight - buttonsHeight;
            maxTableHeight = rowHeight * 1.5F * table.length + PADDING * scale;
            if (maxTableHeight > space) {
                maxTableHeight = space;
                showBanner = false;
            }
        }

        // In fullscreen mode the panel fills the whole view, and the width and banner calculations
        // below are skipped.
        if (activity.get(Flag.VICTORY_FULLSCREEN)) {
            panelRect.left = 0;
            panelRect.right = width;
            panelRect.top = 0;
            panelRect.bottom = height;
            return;
        }

        // From here `space` holds the panel width: the widest of the title, the table and two side
        // buttons plus the centre button.
        space = Math.max(totalWidth, Math.max(tableWidth, 2F * measuredWidth + buttonsHeight));
        totalHeight += maxTableHeight + buttonsHeight;

        bannerHeight = 0F;
        if (showBanner) {
            // Banner text starts after a double padding, plus ICON_PADDING and the scaled icon
            // width when there is an icon.
            int textX = (int) padding2;

            int bannerIconHeight = 0;
            int bannerIconWidth = textX;
            if (banner.icon != null) {
                int padding = (int) (ICON_PADDING * scale);
                int iconHeight = (int) (ICON_MAX_HEIGHT * scale);
                int height1 = banner.icon.getIntrinsicHeight();
                int width1 = banner.icon.getIntrinsicWidth();
                if (height1 > iconHeight) {
                    width1 = width1 * iconHeight / height1;
                    height1 = iconHeight;
                }
                // The strip is at least as tall as the icon with ICON_PADDING above and below it.
                bannerIconHeight = height1 + 2 * padding;
                bannerIconWidth = textX + padding + width1;
            }

            textX = bannerIconWidth;
            bannerHeight = bannerIconHeight;
            bannerTitleSize = (int) (18 * scale);
            bannerTextSize = (int) (14 * scale);
            paint.setTypeface(Typeface.DEFAULT);
            int maxWidth = textX;
            int maxHeight = 0;
            if ((banner.title != null) && !banner.title.isEmpty()) {
                paint.setTextSize(bannerTitleSize);
                measuredWidth = paint.measureText(banner.title);
                // Shrinks the banner title until it fits beside the icon within the view width;
                // the info line below is shrunk the same way.
                while (textX + measuredWidth > width) {
                    bannerTitleSize--;
                    paint.setTextSize(bannerTitleSize);
                    measuredWidth = paint.measureText(banner.title);
                }
                fontMetrics = paint.getFontMetrics();

                // Each banner line reserves 1.2 times its font height; title and info heights are
                // added together.
                maxHeight = (int) (1.2 * (fontMetrics.descent - fontMetrics.ascent));
                maxWidth = (int) (textX + measuredWidth);
            }
            if ((banner.info != null) && !banner.info.isEmpty()) {
                paint.setTextSize(bannerTextSize);
                measuredWidth = paint.measureText(banner.info);
                while (textX + measuredWidth > width) {
                    bannerTextSize--;
                    paint.setTextSize(bannerTextSize);
                    measuredWidth = paint.measureText(banner.info);
                }
                fontMetrics = paint.getFontMetrics();

                maxHeight += (int) (1.2 * (fontMetrics.descent - fontMetrics.ascent));
                maxWidth = Math.max(maxWidth, textX + (int) measuredWidth);
            }
            if (bannerHeight < maxHeight)
                bannerHeight = maxHeight;
            if (space < maxWidth)
                space = maxWidth;

            // The banner is kept only if the whole panel still fits the view height; otherwise
            // bannerHeight stays 0 and the strip is neither drawn nor touchable.
            if (totalHeight + bannerHeight <= height) {
                totalHeight += bannerHeight;
            } else {
                bannerHeight = 0;
            }
        }

        // Adds a margin of three paddings to the width, but only when the result is still narrower
        // than the view.
        measuredWidth = ((float) Math.ceil(3F * PADDING * scale)) + space;
        if (measuredWidth < width)
            space = measuredWidth;

        // Keeps the panel at least three quarters as wide as it is tall, within the view width; a
        // 480 px tall panel is at least 360 px wide.
        measuredWidth = 3F * totalHeight / 4F;
        if (space < measuredWidth)
            space = Math.min(width, measuredWidth);

        // Centres the panel in the view, truncating left and top to whole pixels.
        panelRect.left = (int) ((width - space) / 2F);
        panelRect.right = panelRect.left + space;
        panelRect.top = (int) ((height - totalHeight) / 2F);
        panelRect.bottom = panelRect.top + totalHeight;
    }

    private enum Region
    { OUTSIDE, INSIDE, LEFT_BUTTON, RIGHT_BUTTON, CENTER_BUTTON, BANNER }

    /**
     * Region where the current touch went down; a release counts only in this same region, and it
     * is reset to OUTSIDE after UP or CANCEL.
     */
    private Region capture;
    private boolean isPushed = false;

    /**
     * The banner strip is tested before the button bar. In the bar, a point exactly on a side
     * button's inner edge counts as CENTER_BUTTON.
     */
    private Region getRegion(float x, float y) {
        if (!panelRect.contains(x, y))
            return Region.OUTSIDE;

        if ((bannerHeight > 0F) && (y <= panelRect.top + bannerHeight))
            return Region.BANNER;

        if (y >= panelRect.bottom - buttonsHeight) {
            float dx = (panelRect.width() - buttonsHeight) / 2F;
            if (x < panelRect.left + dx)
                return Region.LEFT_BUTTON;

            if (x > panelRect.right - dx)
                return Region.RIGHT_BUTTON;

            return Region.CENTER_BUTTON;
        }

        return Region.INSIDE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a game the view just hides itself. Every event is consumed (true is returned),
        // so touches never reach the views behind the overlay.
        if (game == null) {
            if (getVisibility() == VISIBLE)
                setVisibility(INVISIBLE);

            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                capture = getRegion(event.getX(), event.getY());

                // Only buttons and the banner can be pushed; touches on the table or outside the
                // panel do nothing.
                isPushed = false;
                switch (capture) {
                    case LEFT_BUTTON:
                    case RIGHT_BUTTON:
                    case CENTER_BUTTON:
                    case BANNER:
                        isPushed = true;
                        invalidate();
                        break;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                switch (capture) {
                    case LEFT_BUTTON:
                    case RIGHT_BUTTON:
                    case CENTER_BUTTON:
                    case BANNER:
                        // Dragging out of the pressed region removes the highlight, and dragging
                        // back restores it, invalidating only when the state changes.
                        if (capture != getRegion(event.getX(), event.getY())) {
                            if (isPushed) {
                                isPushed = false;
                                invalidate();
                            }
                        } else if (!isPushed) {
                            isPushed = true;
                            invalidate();
                        }
                        break;

                    default:
                        break;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (isPushed) {
                    isPushed = false;
                    invalidate();
                }
                capture = Region.OUTSIDE;
                break;

            case MotionEvent.ACTION_UP:
                isPushed = false;
                invalidate();

                // The action runs only when the finger is lifted in the same region where it went
                // down.
                if (capture == getRegion(event.getX(), event.getY())) {
                    GameActivity activity = game.getActivity();
                    switch (capture) {
                        case LEFT_BUTTON:
                            if (victory) {
                                switch (activity.get(EnumKey.VICTORY_LEFT_BUTTON)) {
                                    case Settings.VICTORY_LEFT_SELECT:
                                        // Clears the saved current game before returning to the
                                        // selection page.
                                        activity.settings.deleteCurrentGameId();
                                        activity.backToSelectPage();
                                        break;

                                    // Without random games allowed, this falls through to the exit
                                    // action, as the label from getVictoryLeftButtonText shows.
                                    case Settings.VICTORY_LEFT_RANDOM:
                                        if (activity.allowRandomSolitaire()) {
                                            activity.startRandomGame();
                                            break;
                                        }

                                    default:
                                        doExit(activity);
                                        break;
                                }
                            } else {
                                // On the statistics screen the left button clears this game's
                                // statistics after confirmation, then rebuilds the table and
                                // redraws.
                                Dialog.showQuestion(activity,R.string.clear_question,
                                        which -> {
                                            if (which == Dialog.POSITIVE_BUTTON) {
                                                storage.clear(game.getGameID());
                                                updateTable(game);
                                                invalidate();
                                            }
                                        });
                            }
                            break;

                        case CENTER_BUTTON:
                            StatisticsViewMenu.show(activity, getMoreCommands(activity), this);
                            break;

                        case RIGHT_BUTTON:
                            // After a victory the right button starts a new game; on the
                            // statistics screen it fades the panel out.
                            if (victory)
                                game.start();
                            else
                                hide(true);
                            break;

                        case BANNER:
                            if (banner != null)
                                banner.onClick(activity);
                            break;

                        default:
                            break;
                    }
                }
                capture = Region.OUTSIDE;
                break;
        }

        return true;
    }

    /**
     * Returns to the previous page when it is a custom game editor; otherwise it marks the victory
     * state to be stored and finishes the activity.
     */
    private void doExit(GameActivity activity) {
        if (activity.getPreviousPage() instanceof BaseCustomGameEditor)
            activity.pageBack();
        else {
            if (game != null)
                game.setStoreVictoryState(true);

            activity.finish();
        }
    }

    /**
     * Builds the centre-menu list with rate always first and customize always last. After a
     * victory it adds the destinations the left button does not already offer; with EXIT on the
     * left and random allowed, that is START_RANDOM and SELECT_GAME.
     */
    private Command[] getMoreCommands(GameActivity activity) {
        int leftButton = activity.get(EnumKey.VICTORY_LEFT_BUTTON);
        Vector<Command> result = new Vector<>();

        result.add(Command.RATE_APP);

        if (victory) {
            if (activity.allowRandomSolitaire()) {
                switch (leftButton) {
                    default:
                    case Settings.VICTORY_LEFT_SELECT:
                        result.add(Command.START_RANDOM);
                        result.add(Command.EXIT);
                        break;

                    case Settings.VICTORY_LEFT_EXIT:
                        result.add(Command.START_RANDOM);
                        result.add(Command.SELECT_GAME);
                        break;

                    case Settings.VICTORY_LEFT_RANDOM:
                        result.add(Command.SELECT_GAME);
                        result.add(Command.EXIT);
                        break;
                }
            } else {
                // Without random games, the menu offers exit when the left button selects a game,
                // and otherwise offers game selection, because the left button then exits.
                result.add(leftButton == Settings.VICTORY_LEFT_SELECT ? Command.EXIT : Command.SELECT_GAME);
            }

            // Offers a chooser when two or more lost games are stored, and a direct restart of the
            // last one otherwise.
            if ((game != null) && storage.hasLost(game.getGameID())) {
                if (LostGame.isTwoOrMore(activity, game.getGameID()))
                    result.add(Command.RESTART_LOST);
                else
                    result.add(Command.RESTART_LAST_LOST);
            }
        }
        result.add(Command.CUSTOMIZE_POPUP);

        Command[] array = new Command[result.size()];
        result.toArray(array);
        return array;
    }

    public void stopPlayer() {
        if (sound != null)
            sound.stop();
    }

    /**
     * Posted after the victory fade-in. It creates a MediaPlayer, prepares it asynchronously,
     * starts it when prepared and releases it on completion or error.
     */
    private class VictorySound implements Runnable,
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {

        private MediaPlayer player;

        /**
         * Synchronized so that stop calls from hide and from player callbacks do not release the
         * same player twice.
         */
        synchronized void stop() {
            if (player != null) {
                try {
                    // stop throws IllegalStateException when the player is not in a stoppable
                    // state, such as while it is still preparing; catching it lets reset and
                    // release still run.
                    player.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                player.reset();
                player.release();
                player = null;
            }

            // Clears the outer reference only if it still points to this instance, so a newer
            // sound is not lost.
            if (sound == this)
                sound = null;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            stop();
            // Returning false makes MediaPlayer call onCompletion as well; that second stop finds
            // player null and only re-checks `sound`.
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            stop();
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
        }

        @Override
        public void run() {
            // Bails out when the view has no game, or when this sound was stopped or replaced
            // during the 200 ms delay.
            if ((game == null) || (sound != this))
                return;

            GameActivity activity = game.getActivity();
            String path = activity.settings.getVictorySound();
            if (activity.get(Flag.VICTORY_SOUND) && (path != null)) {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                // Plays only in normal ringer mode, staying quiet in silent and vibrate modes.
                if ((audioManager != null) && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
                    MediaPlayer mp = null;
                    try {
                        mp = new MediaPlayer();
                        // An empty path selects the bundled applause resource; any other path is
                        // used as the data source directly.
                        if (path.isEmpty())
                            mp.setDataSource(activity, Uri.parse("android.resource://" +
                                            activity.getPackageName() + "/" + R.raw.applause));
                        else
                            mp.setDataSource(path);
                        mp.setOnPreparedListener(this);
                        mp.setOnCompletionListener(this);
                        mp.setOnErrorListener(this);
                        mp.prepareAsync();
                        // Stored only after prepareAsync was called successfully; on an exception
                        // the partly set-up player is released instead.
                        player = mp;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mp != null)
                            mp.release();
                    }
                }
            }
        }
    }

    @Override
    public void doCommand(Command command, Object param) {
        // Menu choices arrive here from StatisticsViewMenu and are ignored when no game is set.
        if (game != null) {
            GameActivity activity = game.getActivity();
            switch (command) {
                case RATE_APP:
                    activity.rateApp();
                    break;

                case CUSTOMIZE_POPUP:
                    activity.showPage(new VictoryStylePage(activity), true);
                    break;

                case EXIT:
                    doExit(activity);
                    break;

                case START_RANDOM:
                    activity.startRandomGame();
                    break;

                case SELECT_GAME:
                    activity.settings.deleteCurrentGameId();
                    // Unlike the left-button path, this also stores a null state for the game
                    // before going to the selection page.
                    storage.storeState(game.getGameID(), null);
                    activity.backToSelectPage();
                    break;

                case RESTART_LOST:
                    // Opens a chooser of lost games, while RESTART_LAST_LOST below restarts the
                    // most recent one directly.
                    SelectLostGame.show(game);
                    break;

                case RESTART_LAST_LOST:
                    game.restartLastLostGame();
                    break;
            }
        }
    }

    @Override
    public void onInterstitialAdReady(AdProvider service) {
        // The view's context is taken to be the GameActivity. The listener is removed so the ad is
        // shown once per loadAds registration, and premium status is checked again before showing
        // it.
        GameActivity activity = (GameActivity) getContext();
        activity.hideAdsLoading();
        AdManager adManager = activity.getAdManager();
        adManager.setReadyListener(null);
        if (!activity.isPremium())
            adManager.showInterstitialAd();
    }

    /**
     * Lets callers tell whether the overlay is the victory screen or the statistics screen.
     */
    public boolean isVictory() {
        return victory;
    }
}
