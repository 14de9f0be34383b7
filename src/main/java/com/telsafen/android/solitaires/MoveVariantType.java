package com.telsafen.android.solitaires;

public enum MoveVariantType {
	ONE,
	COMPLEX,
	SEQUENTIALLY
}
