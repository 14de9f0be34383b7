/*
 * Menu popup anchored to one toolbar button. After the base menu layout, it moves the anchor to
 * that button's center and then chooses the callout side from the orientation and the landscape
 * toolbar setting.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Point;

import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.SwipeGesture;
import com.telsafen.android.ui.Toolbar;

import java.util.HashMap;

public class ToolbarMenuPopup extends MenuPopup {

	private final int mButtonNumber;
	private final Point pos = new Point();

	public ToolbarMenuPopup(GameActivity activity, int buttonNumber, Command.Listener listener, HashMap<SwipeGesture, Command> gestures) {
		super(activity, listener, gestures);
		mButtonNumber = buttonNumber;
	}

	@Override
	public void resize(int minWidth, int maxWidth, int maxHeight) {

		super.resize(minWidth, maxWidth, maxHeight);

		activity.getPlayPage().getToolbarButtonCenter(mButtonNumber, pos);

		anchorX = pos.x;
		anchorY = pos.y;

		PopupLayer layer = activity.popupLayer;
		Toolbar toolbar = activity.getPlayPage().getToolbar();

		// Moves the anchor into the toolbar by the callout size less the border, so the callout
		// tip overlaps the toolbar edge.
		int border = layer.getCalloutSize() - (int) layer.getBorderWidth();

		// A layer taller than wide puts the toolbar at the bottom; otherwise the setting decides
		// the side, and a value of 0 puts the toolbar along the left edge.
		if (activity.popupLayer.getWidth() < activity.popupLayer.getHeight()) {
			callout = BOTTOM_CALLOUT;
			anchorY = layer.getHeight() - toolbar.getHeight() + border;
		} else if (activity.get(EnumKey.LANDSCAPE_TOOLBAR) == 0) {
			callout = LEFT_CALLOUT;
			anchorX = toolbar.getWidth() - border;
		} else {
			callout = RIGHT_CALLOUT;
			anchorX = layer.getWidth() - toolbar.getWidth() + border;
		}
	}
}
