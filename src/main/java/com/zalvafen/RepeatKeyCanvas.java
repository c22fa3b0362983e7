/*
 * Turns key press and release events into short-press, long-press and auto-repeat callbacks,
 * driven by a timer that calls tick every 250 ms and also gives subclasses onTick. keyPressed
 * records the key and press time, tick raises onLongPress after 500 ms of holding and onRepeat on
 * later ticks, and keyReleased raises onShortPress only if no long press came first. Callbacks
 * from tick run on the timer thread.
 */
package com.zalvafen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public abstract class RepeatKeyCanvas extends Canvas {
    private Timer repeatTimer = new Timer();

    private long tickCount = 0;

    private int heldKey = 0;

    private long pressTime = 0;

    private boolean keyHeld = false;

    private boolean repeatStarted = false;

    public long lastTickTime = System.currentTimeMillis();

    protected abstract void onTick();

    protected abstract void onShortPress(int key);

    protected abstract void onRepeat(int key);

    protected abstract void onLongPress(int key);

    public RepeatKeyCanvas() {
        setFullScreenMode(true);

        repeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 250, 250);
    }

    /**
     * A cancelled java.util.Timer accepts no new tasks, so a fresh one is built.
     */
    private void restartTimer() {
        try {
            repeatTimer.cancel();
        } catch (Exception e) {
        }

        repeatTimer = new Timer();

        repeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 250, 250);
    }

    final protected void keyPressed(int key) {
        // no tick for over a second means the timer has stalled
        if ((System.currentTimeMillis() - lastTickTime) > 1000) {
            restartTimer();

            repaint();
        }

        heldKey = key;

        pressTime = System.currentTimeMillis();

        keyHeld = true;

        repeatStarted = false;
    }

    final protected void keyReleased(int key) {
        if (keyHeld &&!repeatStarted) onShortPress(heldKey);

        heldKey = 0;

        keyHeld = false;

        repeatStarted = false;
    }

    final protected void tick() {
        lastTickTime = System.currentTimeMillis();

        tickCount++;

        // Ticks are 250 ms apart, so the long press comes 500 to 750 ms after the press. Pressed
        // at t=1 just after a tick, elapsed is 249, then 499, then 749 ms, which fires. Repeats
        // then follow every 250 ms.
        if (heldKey != 0 && (System.currentTimeMillis() - pressTime) >= 500) {
            if (!repeatStarted) {
                onLongPress(heldKey);

                repeatStarted = true;
            } else
                onRepeat(heldKey);
        }

        onTick();
    }

    final public long getTickCount() {
        return tickCount;
    }
}
