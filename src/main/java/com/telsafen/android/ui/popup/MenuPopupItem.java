/*
 * Represents one popup menu entry whose command, optional swipe gesture and enabled flag are fixed
 * at construction; its label, command icon and gesture icon are looked up from a Context on first
 * request and cached.
 */
package com.telsafen.android.ui.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.SwipeGesture;

class MenuPopupItem {

    private final SwipeGesture mGesture;
    private final Command mCommand;
    private final boolean mEnabled;

    private String mText = null;
    private Drawable mIcon = null;
    private Drawable mGestureIcon = null;

    MenuPopupItem(Command command, SwipeGesture gesture, boolean enabled) {
        mGesture = gesture;
        mCommand = command;
        mEnabled = enabled;
    }

    public String getText(Context context) {
        // After the first call the cached string is returned, so a later Context is ignored.
        if (mText == null)
            mText = context.getString(mCommand.textId);

        return mText;
    }

    Drawable getIcon(Context context) {
        // With the old theme on, the command chooses its own icon by enabled state; otherwise it
        // is tinted with the icon color, or the disabled text color.
        if (mIcon == null)
            mIcon = Theme.OLD_THEME.getBoolean() ? mCommand.getOldIcon(context, mEnabled) : mCommand.getIcon(context, (mEnabled ? Theme.POPUP_ICON_COLOR : Theme.POPUP_DISABLED_TEXT_COLOR).getColor());

        return mIcon;
    }

    Drawable getGestureIcon(Context context) {
        // With no gesture this stays null on every call.
        if (mGesture != null && mGestureIcon == null)
            mGestureIcon = Utils.loadIcon(context, mGesture.iconId, (mEnabled ? Theme.POPUP_TEXT_COLOR : Theme.POPUP_DISABLED_TEXT_COLOR).getColor());
        return mGestureIcon;
    }

    public Command getCommand() {
        return mCommand;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
