/*
 * Asks a yes/no question, optionally with a "don't ask again" checkbox whose state is written to
 * the given flag. When HIDE_DONT_ASK_CHECKBOX is set, a plain question dialog is shown instead.
 * Otherwise a custom layout is used, with its text and checkbox colored by the theme and the
 * caller's listener bound to the Yes and No buttons.
 */
package com.telsafen.android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.solitairelib.R;

public class Question implements CompoundButton.OnCheckedChangeListener {
	private final GameActivity activity;	
	private final Flag dontShowKey;
	
	private Question(GameActivity activity, Flag dontShowKey) {
		this.activity = activity;
		this.dontShowKey = dontShowKey;
	}
	
	public static void show(GameActivity activity, int question, Flag dontShowKey, Dialog.OnButtonClickListener listener) {
		if (activity.get(Flag.HIDE_DONT_ASK_CHECKBOX))
			Dialog.showQuestion(activity, question, listener);
		else {
		    View view = LayoutInflater.from(activity).inflate(R.layout.question, null);
		    int textColor = activity.getUiTheme().getTextColor();
		    
		    TextView textView = view.findViewById(R.id.Question_Text);
		    if (textView != null) {
		    	textView.setText(question);
		    	textView.setTextColor(textColor);
		    }
		    
		    CheckBox checkBox = view.findViewById(R.id.Question_CheckBox);
		    if (checkBox != null) {
		    	// Each dialog gets its own listener, bound to the flag it should update.
		    	checkBox.setOnCheckedChangeListener(new Question(activity,dontShowKey));		    	
		    	checkBox.setTextColor(textColor);
		    }

		    Dialog dialog = new Dialog(activity, true);
		    dialog.setView(view);
		    dialog.setButtons(R.string.yes, R.string.no, listener);
		    dialog.show();
	    }			
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every toggle is saved at once, whichever button the user presses afterwards.
		activity.settings.set(dontShowKey, isChecked);
	}
}
