/*
 * Wraps an AlertDialog.Builder, themed dark or light from the activity's UI theme, and turns the
 * platform's button, list-item, show and dismiss callbacks into calls on its own small listener
 * interfaces. Callers configure the builder through the setters, then call show(), which creates
 * the AlertDialog, applies the outside-touch rule and attaches the dismiss and show listeners that
 * are set at that moment. dismiss() works only after show() has created the dialog. Static helpers
 * build, configure and show common dialogs in one call.
 */
package com.telsafen.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListAdapter;

import com.telsafen.android.solitairelib.R;

public class Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnClickListener,
		DialogInterface.OnShowListener, View.OnClickListener {
	/**
	 * Button codes handed to OnButtonClickListener in place of the platform's negative
	 * DialogInterface.BUTTON_* values.
	 */
	public static final int POSITIVE_BUTTON = 0;
	public static final int NEGATIVE_BUTTON = 1;
	private static final int NEUTRAL_BUTTON = 2;

	public interface OnCloseListener {
		void onDialogClosed();
	}

	public interface OnButtonClickListener {
		void onDialogButtonClicked(int button);
	}

	public interface OnItemClickListener {
		void onDialogItemClicked(int item);
	}

	private final boolean isCancelable;

	private OnItemClickListener onItemClickListener;
	private OnButtonClickListener onButtonClickListener;
	private OnCloseListener onCloseListener;
	private final GameActivity activity;
	private final AlertDialog.Builder builder;
	/**
	 * Set whenever buttons are added; while true, neither outside touches nor onClick(View) close
	 * the dialog.
	 */
	private boolean isHasButton = false;
	/**
	 * Null until show() runs, so dismiss() does nothing before then.
	 */
	private AlertDialog dialog;
	
	public Dialog(GameActivity newActivity, boolean cancelable) {
		activity = newActivity;
		isCancelable = cancelable;
		boolean isDarkTheme = activity.getUiTheme().isDarkTheme();
		// From API 23 the builder takes an alert theme directly; older versions wrap the activity
		// in a ContextThemeWrapper with the plain dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			builder = new AlertDialog.Builder(newActivity, isDarkTheme ?
					android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		else
			builder = new AlertDialog.Builder(new ContextThemeWrapper(newActivity,
					isDarkTheme ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Light_Dialog));
		builder.setCancelable(cancelable);
	}

	@Override
	public void onClick(View v) {
		// Closes only a cancelable dialog without buttons, matching the outside-touch rule in
		// show().
		if (isCancelable && !isHasButton)
			dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (onCloseListener != null)
			onCloseListener.onDialogClosed();
	}
	
	/**
	 * Package-private callback, run through onShow once the dialog appears.
	 */
	interface OnShowListener {
		void onDialogShown();
	}

	@Override
	public void onShow(DialogInterface dialog) {
		if (onShowListener != null)
			onShowListener.onDialogShown();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Platform buttons arrive as negative constants and list items as indexes from 0; for
		// example which = -1 (BUTTON_POSITIVE) is passed on as POSITIVE_BUTTON, 0.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (onButtonClickListener != null)
				onButtonClickListener.onDialogButtonClicked(POSITIVE_BUTTON);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			if (onButtonClickListener != null)
				onButtonClickListener.onDialogButtonClicked(NEGATIVE_BUTTON);
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			if (onButtonClickListener != null)
				onButtonClickListener.onDialogButtonClicked(NEUTRAL_BUTTON);
			break;
		default:
			// A non-negative which is an item index; the dialog is closed after the item listener
			// runs, and stays open when no item listener is set.
			if (which >= 0) {
				if (onItemClickListener != null) {
					onItemClickListener.onDialogItemClicked(which);
					dismiss();
				}
			}
		}
	}

	/**
	 * Lets the host forward a back key press; non-cancelable dialogs ignore it.
	 */
	public void onBackKey() {
		if (isCancelable)
			dismiss();
	}

	public void setTitle(int titleID) {
		builder.setTitle(activity.getString(titleID));
	}

	public void setView(View view) {
		builder.setView(view);
	}

	public void setAdapter(ListAdapter adapter, OnItemClickListener listener) {
		onItemClickListener = listener;
		builder.setAdapter(adapter, this);
	}

	public void setMessage(int messageID) {
		builder.setMessage(activity.getString(messageID));
	}

	/**
	 * Two-button form, Dialog's own positive and negative buttons with no neutral one.
	 */
	void setButtons(int positiveID, @SuppressWarnings("SameParameterValue") int negativeId, OnButtonClickListener listener) {
		builder.setPositiveButton(positiveID, this);
		builder.setNegativeButton(negativeId, this);
		onButtonClickListener = listener;
		isHasButton = true;
	}

	public void setButtons(int positiveID,
						   int negativeId,
						   int neutralId, OnButtonClickListener listener) {
		builder.setPositiveButton(positiveID, this);
		builder.setNeutralButton(neutralId, this);
		// A negativeId of 0 or less leaves out the negative button, giving a positive and neutral
		// pair.
		if (negativeId > 0)
			builder.setNegativeButton(negativeId, this);
		onButtonClickListener = listener;
		isHasButton = true;
	}

	private void setSingleChoiceItems(CharSequence[] items, int checked, OnItemClickListener listener) {
		// The dialog itself is the click handler, so a pick reaches the item listener and then
		// closes the dialog.
		builder.setSingleChoiceItems(items, checked, this);
		onItemClickListener = listener;
	}

	private void setItems(CharSequence[] items, OnItemClickListener listener) {
		builder.setItems(items, this);
		onItemClickListener = listener;
	}

	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}

	public void show() {
		// A new AlertDialog is built from the builder's state on each call, so all setters must
		// run first.
		dialog = builder.create();
		// Outside touches close only a cancelable dialog with no buttons, so a dialog that waits
		// for a button answer is not lost to a stray tap.
		dialog.setCanceledOnTouchOutside(isCancelable && !isHasButton);
		// Listeners are attached only if set before show(); setting them later has no effect on
		// this dialog.
		if (onCloseListener != null)
			dialog.setOnDismissListener(this);
		if (onShowListener != null)
			dialog.setOnShowListener(this);
		dialog.show();
	}
	
	public static void showSingleChoiceItems(GameActivity activity, int titleId, CharSequence[] items, int checked, OnItemClickListener listener) {
		Dialog dialog = new Dialog(activity, true);
		// A titleId of 0 or less means no title.
		if (titleId > 0)
			dialog.setTitle(titleId);
		dialog.setSingleChoiceItems(items, checked, listener);
		dialog.show();
	}
	
	public static void showSingleChoiceItems(GameActivity activity, String title, CharSequence[] items, int checked, OnItemClickListener listener) {
		Dialog dialog = new Dialog(activity, true);
		if (title != null)
			dialog.builder.setTitle(title);
		dialog.setSingleChoiceItems(items, checked, listener);
		dialog.show();
	}

	/**
	 * Returns the dialog so the caller can dismiss it later.
	 */
	public static Dialog showList(GameActivity activity, String title, ListAdapter adapter, OnItemClickListener listener) {
		Dialog dialog = new Dialog(activity, true);
		if (title != null)
			dialog.builder.setTitle(title);
		dialog.setAdapter(adapter, listener);
		dialog.show();
		return dialog;
	}

	public static void showList(GameActivity activity, String title, CharSequence[] items, OnItemClickListener listener) {
		Dialog dialog = new Dialog(activity, true);
		if (title != null)
			dialog.builder.setTitle(title);
		dialog.setItems(items, listener);
		dialog.show();
	}

	public static void showMessage(GameActivity activity, String message) {
		Dialog dialog = new Dialog(activity, true);
		dialog.builder.setMessage(message);
		// The dialog is the click handler but no button listener is set, so OK only closes the
		// dialog.
		dialog.builder.setPositiveButton(android.R.string.ok, dialog);
		// Set directly because the button goes on the builder without setButtons; it stops outside
		// touches from closing the message.
		dialog.isHasButton = true;
		dialog.show();
	}

	public static void showMessage(GameActivity activity, int messageID) {
		showMessage(activity, activity.getString(messageID));
	}
	
	public static void showMessage(GameActivity activity, int messageID, String param) {
		showMessage(activity, activity.getString(messageID, param));
	}

	public static void showQuestion(GameActivity activity, int messageId, OnButtonClickListener listener) {
		Dialog dialog = new Dialog(activity, true);
		dialog.setMessage(messageId);
		// In the listener Yes arrives as POSITIVE_BUTTON and No as NEGATIVE_BUTTON.
		dialog.setButtons(R.string.yes, R.string.no, listener);
		dialog.show();
	}
	
	public static void showQuestion(GameActivity activity, int messageId, String param, OnButtonClickListener listener) {
		Dialog dialog = new Dialog(activity, true);
		dialog.builder.setMessage(activity.getString(messageId, param));
		dialog.setButtons(R.string.yes, R.string.no, listener);
		dialog.show();
	}

	public static void showViewWithOkCancel(GameActivity activity, int titleId, View view, OnButtonClickListener listener) {
		Dialog dialog = new Dialog(activity, true);
		if (titleId > 0)
			dialog.setTitle(titleId);
		dialog.setView(view);
		// OK arrives as POSITIVE_BUTTON and Cancel as NEGATIVE_BUTTON; the view's contents are
		// left for the listener to read.
		dialog.setButtons(android.R.string.ok, android.R.string.cancel, listener);
		dialog.show();
	}

	public static Dialog showView(GameActivity activity, String title, View view, OnCloseListener listener) {
		Dialog dialog = new Dialog(activity, true);
		if (title != null)
			dialog.builder.setTitle(title);
		dialog.setView(view);
		// Set before show() so the close listener is attached and runs however the dialog is
		// dismissed.
		dialog.setOnCloseListener(listener);
		dialog.show();
		return dialog;
	}

	public static Dialog showView(GameActivity activity, int titleId, View view, OnCloseListener listener) {
		return showView(activity, activity.getString(titleId), view, listener);
	}

	/**
	 * Takes effect only if called before show().
	 */
	void setOnCloseListener(OnCloseListener listener) {
		onCloseListener = listener;
	}

	private OnShowListener onShowListener;
	void setOnShowListener(OnShowListener listener) {
		onShowListener = listener;
	}
}
