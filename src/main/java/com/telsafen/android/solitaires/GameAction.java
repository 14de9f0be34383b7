/*
 * Extends Runnable with a second method, fastRun, which implementers provide alongside run.
 */
package com.telsafen.android.solitaires;

public interface GameAction extends Runnable {
	public void fastRun();
}
