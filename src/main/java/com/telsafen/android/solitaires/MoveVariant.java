/*
 * Immutable move option holding a card number, a card count and a kind; the two-argument
 * constructor sets the kind to ONE.
 */
package com.telsafen.android.solitaires;

public final class MoveVariant {
	public final int number;
	public final int count;
	public final Type type;
	
	MoveVariant(Type what, int cardNumber, int cardCount) {
		number = cardNumber;
		count = cardCount;
		type = what;
	}
	
	MoveVariant(int cardNumber, int cardCount) {
		number = cardNumber;
		count = cardCount;
		type = Type.ONE;
	}
	
	public enum Type {ONE, COMPLEX, SEQUENTIALLY}
}
