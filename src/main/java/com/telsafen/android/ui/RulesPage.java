/*
 * A page that shows one game's rules from a GameListElement: its name as the title, an optional
 * author line and comment, its purpose and the formatted rules body. applyTheme recolours all six
 * text views with the activity theme's text colour.
 */
package com.telsafen.android.ui;

import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.solitairelib.R;

class RulesPage extends BaseActivityPage {
	
	/**
	 * These are the text views recoloured by applyTheme; a new text view on the page must be added
	 * here to follow the theme.
	 */
	private static final int[] TEXT_IDS = {
		R.id.RulesPage_Author, R.id.RulesPage_Comment, 
		R.id.RulesPage_PurposeLabel, R.id.RulesPage_PurposeText,
		R.id.RulesPage_TextLabel, R.id.RulesPage_Text
	};	

	RulesPage(GameActivity activity) {
		super(activity, R.layout.rules_page, "_");
	}
	
	public void setContent(GameListElement gameInfo) {
		setTitle(gameInfo.getName());
		
		View view = getPageView();
		TextView textView = view.findViewById(R.id.RulesPage_Author);
		String text = gameInfo.getAuthor(activity);
		// The author and comment views are hidden when their text is null or empty, and the author
		// gets a localised label prefix.
		if ((text == null) || (text.isEmpty())) {
			textView.setVisibility(View.GONE);
		} else {				
			text = activity.getString(R.string.editor_author) + ": " + text;
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
		
		textView = view.findViewById(R.id.RulesPage_Comment);
		text = gameInfo.getComment(activity);
		if ((text == null) || (text.isEmpty())) {
			textView.setVisibility(View.GONE);
		} else {				
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
		
		text = gameInfo.getPurpose(activity);
		textView = view.findViewById(R.id.RulesPage_PurposeText);
		// Purpose and rules never hide; a null value is shown as empty text instead.
		textView.setText((text == null) ? "" : text);
		
		Spanned body = gameInfo.getRulesText(activity);
		textView = view.findViewById(R.id.RulesPage_Text);
		textView.setText((body == null) ? "" : body);
	}
	
	@Override
	public void applyTheme() {
		super.applyTheme();

		View view = getPageView();
		int textColor = activity.getUiTheme().getTextColor();
		for (int id : TEXT_IDS) {
			((TextView) view.findViewById(id)).setTextColor(textColor);
		}
	}
}
