/*
 * Builds rules text as HTML from string resource ids and turns it into styled text; callers open a
 * section, add bullet items, close it with endSection, then call getText.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

public class RulesTextBuilder {
	private final StringBuilder builder = new StringBuilder();
	private final Context context;
	
	public RulesTextBuilder(Context context) {
		this.context = context;
	}
	
	/**
	 * Writes the bold heading as "Title (Subtitle)", then opens the paragraph that holds the
	 * items.
	 */
	public void startSection(int title, int subtitle) {
		builder.append("<p><b>");
		builder.append(context.getString(title));
		builder.append(" (");
		builder.append(context.getString(subtitle));
		builder.append(")</b></p>");
		builder.append("<p>");
	}

	public void startSection(int title) {
		builder.append("<p><b>");
		builder.append(context.getString(title));
		builder.append("</b></p>");
		builder.append("<p>");
	}
	
	public void endSection() {
		builder.append("</p>");
	}
	
	public void addItem(int item) {
		builder.append("• ");
		builder.append(context.getString(item));
		builder.append("<br />");
	}
	
	/**
	 * The builder is never cleared, so each call returns everything appended so far.
	 */
	public Spanned getText() {
		return Html.fromHtml(builder.toString());
	}
}
