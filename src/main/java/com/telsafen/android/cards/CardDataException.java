/*
 * Checked exception that carries only a text message about card data.
 */
package com.telsafen.android.cards;

class CardDataException extends Exception {
    private static final long serialVersionUID = -7209842523593907895L;

    CardDataException(String details) {
        super(details);
    }
}
