/*
 * Runs a busy indicator: a panel whose progress bar keeps looping. show resets the bar, makes the
 * panel visible and schedules run on the panel's queue. run steps the bar modulo PROGRESS_MAX
 * every TIME_STEP milliseconds and reschedules itself only while the panel is visible, so hide
 * ends the loop.
 */
package com.telsafen.android.ui;

import android.view.View;
import android.widget.ProgressBar;

import com.telsafen.android.solitairelib.R;

public class WaitPanel implements Runnable {
    private final static int PROGRESS_MAX = 20;
    private final static int TIME_STEP = 100;

    private final View panel;
    private final ProgressBar progress;

    WaitPanel(GameActivity parent) {
        panel = parent.findViewById(R.id.WaitPanel);
        progress = panel.findViewById(R.id.Wait_Progress);
        progress.setMax(PROGRESS_MAX);
    }

    public void show() {
        progress.setProgress(0);
        panel.setVisibility(View.VISIBLE);
        // Dropping any pending run keeps repeated show calls from starting a second loop.
        panel.removeCallbacks(this);
        panel.postDelayed(this, TIME_STEP);
    }

    public void hide() {
        panel.post(() -> panel.setVisibility(View.INVISIBLE));
    }

    @Override
    public void run() {
        if (panel.getVisibility() == View.VISIBLE) {
            progress.setProgress((progress.getProgress() + 1) % PROGRESS_MAX);
            progress.invalidate();
            panel.postDelayed(this, TIME_STEP);
        }
    }
}
