/*
 * Menu popup offering start, restart and redeal that points at the toolbar's last button. After
 * the base class sizes it, resize anchors it horizontally at that button's center and vertically
 * just inside the toolbar's top edge.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Point;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.Toolbar;

public class ToolbarMenuPreviewPopup extends MenuPopup {
	private final Toolbar mToolbar;
	private final PopupLayer mPopupLayer;
	private final Point pos = new Point();

	public ToolbarMenuPreviewPopup(GameActivity activity, Toolbar toolbar, PopupLayer popupLayer) {
		super(activity, null, null);
		mToolbar = toolbar;
		mPopupLayer = popupLayer;
		addItem(Command.START);
		addItem(Command.RESTART);
		addItem(Command.REDEAL, false);

		setTitle(R.string.game_menu_item);
		setCurrent(0);
	}

	@Override
	public void resize(int minWidth, int maxWidth, int maxHeight) {
		super.resize(minWidth, maxWidth, maxHeight);

		// The button center is shifted by the toolbar's left and top offsets to place it in layer
		// coordinates.
		mToolbar.getButtonCenter(mToolbar.getButtonCount()-1, pos);
		pos.x += mToolbar.getLeft();
		pos.y += mToolbar.getTop();
		anchorX = pos.x;
		anchorY = pos.y;

		final int border = mPopupLayer.getCalloutSize() - (int) mPopupLayer.getBorderWidth();
		callout = BOTTOM_CALLOUT;
		// Replaces the y set above, e.g. layer height 800, toolbar 100, border 10 gives 710.
		anchorY = mPopupLayer.getHeight() - mToolbar.getHeight() + border;
	}
}
