/*
 * Checked exception, without a message, thrown by ParseUtil for malformed colours.
 */
package com.telsafen.android.cards;

class ManifestParseException extends Exception {

	private static final long serialVersionUID = 1L;

}
