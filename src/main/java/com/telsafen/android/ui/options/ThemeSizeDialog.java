/*
 * Shows a dialog with a slider and a live preview for changing one numeric size value of a theme.
 * show builds the view, hides preview layers according to the theme key, and maps the value range
 * onto integer slider positions. The dialog object then serves as both the slider listener and the
 * close listener. Each user move writes the new size to the theme at once and refreshes the
 * preview. On close, only a changed size redraws the tree and stores the themes.
 */
package com.telsafen.android.ui.options;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telsafen.android.cards.CardDataImages;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.theme.ThemePreview;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

class ThemeSizeDialog implements SeekBar.OnSeekBarChangeListener,
		Dialog.OnCloseListener {

	private final GameActivity activity;
	private final Theme theme;
	private final ThemePreview preview;
	private final TextView textView;
	private final ExpandableListView treeView;
	private final float startSize;

	public static void show(GameActivity activity, Theme theme,
							CardDataImages cardImages, ExpandableListView treeView) {
		float size = theme.getSize();

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.theme_value, null);

		TextView textView = view.findViewById(R.id.ThemeValue_Text);
		// One decimal when the step is fractional, so step 0.5 and size 2.5 show "2.5"; otherwise
		// a whole number.
		textView.setText(String.format((theme.getStep() < 1) ? "%.1f" : "%.0f", size));
		textView.setTextColor(activity.getUiTheme().getTextColor());

		ThemePreview preview = view.findViewById(R.id.ThemeValue_Preview);

		preview.setCardDataImages(cardImages);
		// HIGHLIGHT and POPUP keep every preview layer, TOOLBAR hides only the popup layer, and
		// any other key hides title, toolbar and popup.
		if (theme.key != null) {
			switch (theme.key) {
				case HIGHLIGHT:
				case POPUP:
					break;
				case TOOLBAR:
					preview.hidePopupLayer();
					break;
				default:
					preview.hideTitle();
					preview.hideToolbar();
					preview.hidePopupLayer();
					break;
			}
		}

		ThemeSizeDialog dialog = new ThemeSizeDialog(activity, theme, preview, textView, treeView);

		SeekBar seekBar = view.findViewById(R.id.ThemeValue_SeekBar);
		seekBar.setOnSeekBarChangeListener(dialog);
		// Positions count steps from the minimum: min 10, max 30, step 2 give max 10, and size 16
		// gives progress 3; both casts truncate.
		seekBar.setMax((int) ((theme.getMax() - theme.getMin()) / theme.getStep()));
		seekBar.setProgress((int) ((size - theme.getMin()) / theme.getStep()));

		Dialog.showView(activity, theme.attr.TITLE_ID, view, dialog);
	}

	private ThemeSizeDialog(GameActivity activity, Theme theme,
							ThemePreview preview, TextView textView, ExpandableListView treeView) {
		this.activity = activity;
		this.theme = theme;
		this.preview = preview;
		this.textView = textView;
		this.treeView = treeView;

		// Kept to tell on close whether the size changed.
		startSize = theme.getSize();
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Skips the call made by setProgress in show, which is not from the user.
		if (fromUser) {
			float step = theme.getStep();

			// Inverse of the mapping in show: progress 3 with min 10 and step 2 gives size 16.
			float size = theme.getMin() + progress * step;
			theme.setSize(size);

			textView.setText(String.format((step < 1) ? "%.1f" : "%.0f", size));

			preview.update(false);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onDialogClosed() {
		// Exact float compare, so moving the slider back to the start value stores nothing.
		if (startSize != theme.getSize()) {
			treeView.invalidateViews();
			activity.themeManager.store();
		}
	}
}
