/*
 * Base class for timed card animations. `start` derives a duration from the distance a subclass
 * reports, relative to the larger screen side, and scales it by the animation-speed setting. It
 * then calls `prepare` and records the start and end times. Each `draw(Canvas)` call renders an
 * interpolated frame and requests another redraw. Once the clock leaves the time window, it calls
 * `finish`, draws the final frame and posts the next action. `fastFinish` skips the frames
 * entirely.
 */
package com.telsafen.android.solitaires.animation;

import android.graphics.Canvas;

import com.telsafen.android.settings.EnumKey;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GameAction;

public abstract class CardAnimation {
    protected final Game game;

    private final GameAction nextAction;

    CardAnimation(Game game, GameAction next) {
        this.game = game;
        nextAction = next;
    }

    private long startTime;
    private long endTime;

    public void start() {
        long duration;

        game.playMoveSound();

        long max = Math.max(game.screen.width(), game.screen.height());
        // With a longest screen side of 1000 and a distance of 400, the base duration is 250 * 400
        // / 1000 = 100 ms. A full-screen trip takes 250 ms, and short trips are raised to the 50
        // ms floor.
        if (max > 0)
            duration = 250L * getDistance() / max;
        else duration = 250;

        if (duration < 50)
            duration = 50;

        // Values 1 to 4 double the duration once per step, so value 2 turns 100 ms into 400 ms.
        // Any other value keeps the base duration.
        switch (game.getSettings().get(EnumKey.ANIMATION_SPEED)) {
            case 1:
                duration *= 2;
                break;
            case 2:
                duration *= 4;
                break;
            case 3:
                duration *= 8;
                break;
            case 4:
                duration *= 16;
                break;
        }
        prepare();
        endTime = duration + (startTime = System.currentTimeMillis());
        game.postRedraw();
    }

    /**
     * Does not call `finish`. It asks the game to correct the layout and runs the follow-up
     * action's fast path instead of posting it.
     */
    public void fastFinish() {
        game.needCorrect();
        if (nextAction != null)
            nextAction.fastRun();
    }

    public boolean draw(Canvas canvas) {
        long current = System.currentTimeMillis();
        int duration = (int) (endTime - startTime);

        // A clock reading before `startTime` also lands in the finishing branch, so the animation
        // ends rather than drawing a negative time.
        if ((current >= startTime) && (current <= endTime)) {
            draw(canvas, (int) (current - startTime), duration);
            game.postRedraw();

            return false;
        } else {
            // This branch draws the frame at `time == duration`, so cards rest at their end
            // points, and returns true to report completion.
            finish();

            draw(canvas, duration, duration);
            game.postRedraw();
            if (nextAction != null)
                game.post(nextAction);

            return true;
        }
    }

    abstract int getDistance();

    abstract void prepare();

    abstract void draw(Canvas canvas, int time, int duration);

    abstract void finish();

    public abstract void resize();

    public static class Exception extends java.lang.Exception {
        Exception(String message) {
            super(message);
        }
    }
}
