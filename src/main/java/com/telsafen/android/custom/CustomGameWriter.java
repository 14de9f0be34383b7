/*
 * Builds an indented XML document in memory and returns or writes it as UTF-8. A caller opens a
 * tag, adds attributes while its start tag is still open, then adds text or nested tags, and
 * closes tags in reverse order. A stack holds the open tag names. One flag tracks whether the
 * current start tag still lacks its '>', and another whether the current element got text.
 */
package com.telsafen.android.custom;

import android.content.Context;

import com.telsafen.android.ui.BaseGameActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

class CustomGameWriter {
	private final StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	private final Stack<String> tags = new Stack<>();
	private boolean startTagOpen = false;
	private boolean hasData = false;

	void openTag(String tag) {
		closeStartTag();
		newLine(tags.size());
		builder.append('<').append(tag);
		tags.push(tag);
		startTagOpen = true;
	}

	void setAttribute(String name, int value) {
		setAttribute(name, Integer.toString(value));
	}

	/**
	 * Appends into the current start tag, so it only makes sense right after openTag and before
	 * setData or a child tag.
	 */
	void setAttribute(String name, String value) {
		builder.append(' ').append(name).append("=\"").append(escape(value)).append('"');
	}

	void setData(String data) {
		closeStartTag();
		builder.append(escape(data));
		hasData = true;
	}

	void closeTag() {
		String tag = tags.pop();
		// An element with no text and no children is written self-closing.
		if (startTagOpen) {
			builder.append(" />");
			startTagOpen = false;
		} else {
			// After text the end tag stays on the same line; after children it goes on its own
			// line at the parent's indent. Opening a and b and then closing both gives "<a>",
			// "\t<b />", "</a>" on three lines.
			if (!hasData)
				newLine(tags.size());
			builder.append("</").append(tag).append('>');
		}
		// Reset here so that closing the enclosing element after a child puts its end tag on a new
		// line.
		hasData = false;
	}

	byte[] getData() {
		return builder.toString().getBytes(StandardCharsets.UTF_8);
	}

	boolean commit(BaseGameActivity activity, String fileName) {
		// Writes to app-private storage with MODE_PRIVATE, replacing any existing file. Returns
		// false after printing an IOException.
		try (FileOutputStream stream = activity.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			stream.write(getData());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void closeStartTag() {
		if (startTagOpen) {
			builder.append('>');
			startTagOpen = false;
		}
	}

	private void newLine(int level) {
		builder.append('\n');
		for (int i = 0; i < level; i++)
			builder.append('\t');
	}

	private static String escape(String text) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
