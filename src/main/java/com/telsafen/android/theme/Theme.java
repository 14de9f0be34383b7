/*
 * Holds every themable setting as one enum constant that keeps its current value, its default and,
 * for sizes, a min, max and step. Booleans and ARGB colors share intValue, sizes use floatValue
 * and a path uses stringValue, so each constant fills only the slot its constructor sets. The
 * values are mutable static state shared by all callers. ThemeFile resets them with restoreDefault
 * before loading and writes them out in store. isHidden reads OLD_THEME, so changing that flag
 * changes which constants count as visible.
 */
package com.telsafen.android.theme;

public enum Theme {
    /**
     * OLD_THEME has a null group, so the per-group loop in ThemeFile.store never writes it inside
     * a group element; it goes on the root tag instead.
     */
    OLD_THEME(null, ThemeAttribute.OLD_THEME, false),
    HIGHLIGHT_COLOR(ThemeGroup.HIGHLIGHT, ThemeAttribute.COLOR, 0, true),
    HIGHLIGHT_BORDER_COLOR(ThemeGroup.HIGHLIGHT, ThemeAttribute.BORDER_COLOR, 0xff00ff00, true),
    HIGHLIGHT_BORDER(ThemeGroup.HIGHLIGHT, ThemeAttribute.BORDER, 1f, 1f, 8f, 0.2f),
    HIGHLIGHT_RADIUS(ThemeGroup.HIGHLIGHT, ThemeAttribute.RADIUS, 3f, 0f, 16f, 0.2f),
    HIGHLIGHT_TEXT_COLOR(ThemeGroup.HIGHLIGHT, ThemeAttribute.TEXT_COLOR, 0xff00ff00, false),
    POPUP_COLOR(ThemeGroup.POPUP, ThemeAttribute.COLOR, 0xd0202020, true),
    POPUP_TEXT_COLOR(ThemeGroup.POPUP, ThemeAttribute.TEXT_COLOR, 0xfff0f0f0, false),
    /**
     * Marked NEW_THEME_ONLY, so isHidden returns true for it while OLD_THEME is set.
     */
    POPUP_ICON_COLOR(ThemeGroup.POPUP, ThemeAttribute.ICON_COLOR, 0xff10e010, false, Theme.NEW_THEME_ONLY),
    POPUP_DISABLED_TEXT_COLOR(ThemeGroup.POPUP, ThemeAttribute.DISABLED_COLOR, 0xff808080, false),
    POPUP_BORDER(ThemeGroup.POPUP, ThemeAttribute.BORDER, 1f, 1f, 8f, 0.2f),
    POPUP_BORDER_COLOR(ThemeGroup.POPUP, ThemeAttribute.BORDER_COLOR, 0xfff0f0f0, true),
    POPUP_RADIUS(ThemeGroup.POPUP, ThemeAttribute.RADIUS, 4f, 0f, 8f, 0.2f),
    POPUP_PADDING(ThemeGroup.POPUP, ThemeAttribute.PADDING, 12f, 4f, 32f, 1f),
    POPUP_CALLOUT(ThemeGroup.POPUP, ThemeAttribute.CALLOUT, 16f, 8f, 48f, 1f),
    POPUP_SEPARATOR(ThemeGroup.POPUP, ThemeAttribute.SEPARATOR, 0xff707070, false),
    TOOLBAR_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.COLOR, 0xc0303030, true, Theme.NEW_THEME_ONLY),
    /**
     * The two toolbar gradient colors are OLD_THEME_ONLY and hide when OLD_THEME is off, while
     * TOOLBAR_COLOR covers the opposite case.
     */
    TOOLBAR_FIRST_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.FIRST_COLOR, 0xc0808080, true, Theme.OLD_THEME_ONLY),
    TOOLBAR_SECOND_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.SECOND_COLOR, 0xc0000000, true, Theme.OLD_THEME_ONLY),
    TOOLBAR_TEXT_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.TEXT_COLOR, 0xfff0f0f0, false),
    TOOLBAR_ICON_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.ICON_COLOR, 0xff10e010, false, Theme.NEW_THEME_ONLY),
    TOOLBAR_DISABLED_TEXT_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.DISABLED_COLOR, 0xff808080, false),
    /**
     * These int literals widen to float, which selects the six-argument size constructor.
     */
    TOOLBAR_TEXT_SIZE(ThemeGroup.TOOLBAR, ThemeAttribute.TEXT_SIZE, 10, 8, 32, 1),
    CARDS_COLOR(ThemeGroup.CARDS, ThemeAttribute.COLOR, 0xffffffff, false),
    CARDS_HIGHLIGHT(ThemeGroup.CARDS, ThemeAttribute.HIGHLIGHT_COLOR, 0xfffff47f, true),
    CARDS_BORDER_COLOR(ThemeGroup.CARDS, ThemeAttribute.BORDER_COLOR, 0xff0000ff, true),
    CARDS_BORDER(ThemeGroup.CARDS, ThemeAttribute.BORDER, 1f, 1f, 8f, 0.2f),
    ARROW_WIDTH(ThemeGroup.ARROW, ThemeAttribute.LINE_WIDTH, 3f, 1f, 8f, 0.2f),
    ARROW_SIZE(ThemeGroup.ARROW, ThemeAttribute.LINE_END, 24f, 16f, 64f, 1f),
    ARROW_PRIMARY_COLOR(ThemeGroup.ARROW, ThemeAttribute.FIRST_COLOR, 0xffff0000, false),
    ARROW_SECONDARY_COLOR(ThemeGroup.ARROW, ThemeAttribute.SECOND_COLOR, 0xffff00ff, false),
    PACK_LABEL_COLOR(ThemeGroup.PACK_LABEL, ThemeAttribute.COLOR, 0xffffffff, true),
    PACK_LABEL_TEXT_COLOR(ThemeGroup.PACK_LABEL, ThemeAttribute.TEXT_COLOR, 0xff000000, false),
    PACK_LABEL_TEXT_SIZE(ThemeGroup.PACK_LABEL, ThemeAttribute.TEXT_SIZE, 16f, 8f, 32f, 1f),
    PACK_LABEL_BORDER(ThemeGroup.PACK_LABEL, ThemeAttribute.BORDER, 2f, 1f, 8f, 0.2f),
    PACK_LABEL_BORDER_COLOR(ThemeGroup.PACK_LABEL, ThemeAttribute.BORDER_COLOR, 0xff0000ff, true),
    PACK_LABEL_RADIUS(ThemeGroup.PACK_LABEL, ThemeAttribute.RADIUS, 6f, 0f, 16f, 0.2f),
    PACK_LABEL_PADDING(ThemeGroup.PACK_LABEL, ThemeAttribute.PADDING, 3f, 1f, 8f, 0.5f);

    /**
     * Bit flags: ALL_THEMES is 1 | 2 = 3, so it matches either mask in isHidden.
     */
    public static final int NEW_THEME_ONLY = 1;
    public static final int OLD_THEME_ONLY = 2;
    public static final int ALL_THEMES = NEW_THEME_ONLY | OLD_THEME_ONLY;

    public static final float TEXT_SIZE = 18f;

    public final ThemeGroup key;
    public final ThemeAttribute attr;
    private final int themeType;
    private final float defaultFloat;
    private final float min;
    private final float max;
    private final float step;
    private final boolean hasAlpha;
    private final int defaultInt;
    /**
     * Holds a boolean as 0 or 1, or a full ARGB color; a size constant leaves it at 0.
     */
    private int intValue;
    private float floatValue;
    /**
     * Stays null until setPath, and restoreDefault sets it back to null.
     */
    private String stringValue;

    /**
     * Stores the boolean as 1 or 0 in intValue, so getBoolean and store read it through the same
     * int slot.
     */
    Theme(ThemeGroup key, ThemeAttribute attr, boolean defaultValue) {
        this.key = key;
        this.attr = attr;
        this.defaultInt = defaultValue ? 1 : 0;
        this.intValue = this.defaultInt;
        this.defaultFloat = 0;
        this.floatValue = 0;
        this.min = 0;
        this.max = 0;
        this.step = 1;
        this.hasAlpha = false;
        this.themeType = ALL_THEMES;
    }

    /**
     * The default is stored as given and does not pass through setColor, so a default like 0 with
     * hasAlpha true stays fully transparent.
     */
    Theme(ThemeGroup key, ThemeAttribute attr, int defaultValue, boolean hasAlpha) {
        this.key = key;
        this.attr = attr;
        this.defaultInt = defaultValue;
        this.intValue = this.defaultInt;
        this.defaultFloat = 0;
        this.floatValue = 0;
        this.min = 0;
        this.max = 0;
        this.step = 1;
        this.hasAlpha = hasAlpha;
        this.themeType = ALL_THEMES;
    }

    Theme(ThemeGroup key, ThemeAttribute attr, int defaultValue, boolean hasAlpha, int themeType) {
        this.key = key;
        this.attr = attr;
        this.defaultInt = defaultValue;
        this.intValue = this.defaultInt;
        this.defaultFloat = 0;
        this.floatValue = 0;
        this.min = 0;
        this.max = 0;
        this.step = 1;
        this.hasAlpha = hasAlpha;
        this.themeType = themeType;
    }

    /**
     * For size constants the int slot stays 0, so getColor and getBoolean return 0 or false for
     * them.
     */
    Theme(ThemeGroup key, ThemeAttribute attr, float defaultValue, float min, float max, float step) {
        this.key = key;
        this.attr = attr;
        this.defaultInt = 0;
        this.intValue = 0;
        this.defaultFloat = defaultValue;
        this.floatValue = defaultValue;
        this.min = min;
        this.max = max;
        this.step = step;
        this.hasAlpha = false;
        this.themeType = ALL_THEMES;
    }

    public boolean isHidden() {
        // Picks the mask for the active base theme and tests the constant's flags against it.
        // Example: POPUP_ICON_COLOR has flag 1, and with OLD_THEME on the mask is 2, so 1 & 2 = 0
        // and it is hidden.
        return (themeType & (OLD_THEME.getBoolean() ? OLD_THEME_ONLY : NEW_THEME_ONLY)) == 0;
    }

    public boolean getBoolean() {
        return intValue != 0;
    }

    public int getColor() {
        return intValue;
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public String getPath() {
        return stringValue;
    }

    public float getSize() {
        return floatValue;
    }

    public float getStep() {
        return step;
    }

    public boolean isHasAlpha() {
        return hasAlpha;
    }

    /**
     * Resets all three value slots, whichever one the constant actually uses.
     */
    public void restoreDefault() {
        this.intValue = this.defaultInt;
        this.floatValue = this.defaultFloat;
        this.stringValue = null;
    }

    public void setBoolean(int value) {
        // Normalises any nonzero value to 1, e.g. 5 becomes 1, so store writes only '1' or '0'.
        this.intValue = (value != 0) ? 1 : 0;
    }

    public void setBoolean(boolean value) {
        this.intValue = value ? 1 : 0;
    }

    public void setColor(int color) {
        // Without alpha the top byte is forced opaque: 0x00123456 becomes 0xff123456. With alpha
        // the color is stored unchanged.
        this.intValue = (!hasAlpha) ? color | 0xff000000 : color;
    }

    public void setPath(String value) {
        this.stringValue = value;
    }

    public void setSize(float value) {
        // Stores the value as given; min, max and step are not applied here.
        this.floatValue = value;
    }
}
