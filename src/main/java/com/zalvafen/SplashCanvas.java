/*
 * Shows a full-screen splash with an optional centred image and centred caption lines along the
 * top and bottom, then switches the display to the next screen. show loads the image, makes this
 * canvas current and arms a timer that calls dismiss after splashDelay milliseconds. With
 * dismissOnKey set, releasing a key pressed during the splash also dismisses it. splashPath and
 * splashDelay take effect only if set before show.
 */
package com.zalvafen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SplashCanvas extends Canvas {
    private Display display;
    private Displayable nextDisplayable;
    private Timer timer = new Timer();
    private Image splashImage;
    public String splashPath = "/res/splash.png";
    public int splashDelay = 2500;
    public boolean dismissOnKey = false;
    private boolean keyDown = false;
    public int backgroundColor = 0xffffff;
    public int textColor = 0;
    public String[] topLines = new String[0];
    public String[] bottomLines = new String[0];

    public SplashCanvas(Display display, Displayable nextDisplayable) {
        setFullScreenMode(true);

        this.display = display;
        this.nextDisplayable = nextDisplayable;
    }

    final public void show() {
        try {
            splashImage = Image.createImage(splashPath);
        } catch (Exception e) {
            // Without an image only the background and captions are drawn.
            splashImage = null;
        }
        display.setCurrent(this);
        // The huge period makes the task effectively one-shot, and dismiss cancels the timer on
        // its first run.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                dismiss();
            }
        }, splashDelay, Integer.MAX_VALUE);
    }

    final protected void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (splashImage != null) {
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        g.setColor(textColor);

        // Starts one line above the top, so the first top line lands at y = 0.
        int currentY = -g.getFont().getHeight();
        for (int i = 0; i < topLines.length; i++) {
            currentY += g.getFont().getHeight();
            g.drawString(topLines[i], (getWidth() - g
                    .getFont().stringWidth(topLines[i]))
                    / 2, currentY, Graphics.TOP | Graphics.LEFT);
        }

        // Bottom lines go upward from the last one. With height 320 and a 16-pixel font, two lines
        // sit at y 288 and 304, the last touching the bottom edge.
        currentY = getHeight();
        for (int i = bottomLines.length - 1; i > -1; i--) {
            currentY -= g.getFont().getHeight();
            g.drawString(bottomLines[i], (getWidth() - g.getFont()
                    .stringWidth(bottomLines[i])) / 2, currentY, Graphics.TOP | Graphics.LEFT);
        }
    }

    final protected void dismiss() {
        timer.cancel();
        display.setCurrent(nextDisplayable);
    }

    // the release of the key that opened the splash doesn't dismiss it
    final protected void keyPressed(int key) {
        keyDown = true;
    }

    final protected void keyReleased(int key) {
        if (dismissOnKey && keyDown) dismiss();
    }
}
