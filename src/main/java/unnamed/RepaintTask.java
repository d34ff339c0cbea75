/*
 * The start timestamp is kept in the ImageViewScreen and reset on every tick, and the screen
 * repaints only when advance reports a change.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Advances the viewed animation by the time since the previous tick.
 */
final class RepaintTask extends TimerTask {

    private final ImageViewScreen screen;

    RepaintTask(ImageViewScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        long now = System.currentTimeMillis();
        boolean needsRepaint = ImageViewScreen.getSource(screen).advance(now - ImageViewScreen.getStartTime(screen));
        ImageViewScreen.setStartTime(screen, now);
        if (needsRepaint) {
            screen.repaint();
        }
    }
}
