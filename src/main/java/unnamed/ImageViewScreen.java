/*
 * Shows one SmileIcon full screen until the user goes back to the parent screen. With a
 * SmileEditor parent it draws the icon's Image, centred or, if wider than the screen, left-aligned
 * and scrolled sideways by left/right keys. Otherwise it calls source.draw, and a timer task
 * repaints every 100 ms. Up/down keys are passed to the parent to move its selection and reopen
 * this view, and static accessors let other classes read the source and read or reset startTime.
 */
package unnamed;

import jase.Jase;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewScreen extends BaseScreen {
    private SmileIcon source;
    private int scrollOffset = 0;
    private BaseScreen parentScreen;
    /**
     * Always created, but only scheduled for parents that are not a SmileEditor.
     */
    private Timer timer = new Timer();
    private long startTime;

    public ImageViewScreen(SmileIcon source, BaseScreen parentScreen) {
        super();
        this.source = source;
        this.parentScreen = parentScreen;
        this.startTime = System.currentTimeMillis();

        // Other parents draw through source.draw on each paint, so the task repaints every 100 ms
        // after a 100 ms delay.
        if (!(parentScreen instanceof SmileEditor)) {
            RepaintTask repaintTask = new RepaintTask(this);
            timer.schedule(repaintTask, 100, 100);
        }
    }

    public final void paint(Graphics graphics) {
        Image image = null;
        if (parentScreen instanceof SmileEditor) {
            image = source.getImage();
        }
        int width = getScreenWidth();
        int height = getScreenHeight();
        int x = width / 2;
        int y = height / 2;
        int anchor = Graphics.VCENTER;
        
        if (image != null) {
            int imageHeight = image.getHeight();
            int imageWidth = image.getWidth();

            // A wide image starts at x=0 so that a negative scrollOffset can reveal its right
            // part; narrower images stay centred.
            if (imageWidth > width) {
                x = 0;
                anchor = Graphics.VCENTER | Graphics.LEFT;
            } else {
                anchor = Graphics.HCENTER | Graphics.VCENTER;
            }
        }
        
        graphics.setColor(background);
        graphics.fillRect(0, 0, width, height);
        
        if (image != null) {
            // The translation is undone before the soft keys are drawn, so they do not scroll.
            graphics.translate(scrollOffset, 0);
            graphics.drawImage(image, x, y, anchor);
            graphics.translate(-scrollOffset, 0);
        } else {
            source.draw(graphics, x, y);
        }

        drawSoftKeys(graphics, null, "Назад");
    }

    public final void onKey(int rawKeyCode, int keyCode, int type) {
        if (keyCode == Canvas.RIGHT || keyCode == Canvas.LEFT) {
            if (parentScreen instanceof SmileEditor) {
                int width = getScreenWidth();
                int imageWidth = source.getImage().getWidth();
                
                if (imageWidth > width) {
                    // Example: width 240, image 400; repeated RIGHT presses go 0, -10, … until the
                    // next check clamps at 240-400 = -160.
                    scrollOffset += keyCode == Canvas.LEFT ? 10 : -10;
                }
                
                // For a narrow image this gives a positive offset, which the min below turns back
                // to 0.
                if (imageWidth + scrollOffset < width) {
                    scrollOffset = width - imageWidth;
                }

                scrollOffset = Math.min(scrollOffset, 0);
                repaint();
                return;
            }
        }
        
        if (keyCode == 33554432 && type == 1) {
            // Stopping the timer first keeps the repaint task off this screen once the parent is
            // shown.
            timer.cancel();
            timer = null;
            Jase.setScreen(parentScreen);
            return;
        }
        
        if (keyCode == Canvas.DOWN || keyCode == Canvas.UP) {
            if (parentScreen instanceof SmileEditor) {
                // Down and up are forwarded to the parent as right and left, moving its selection
                // before the details are opened.
                keyCode = keyCode == Canvas.DOWN ? Canvas.RIGHT : Canvas.LEFT;
                parentScreen.onKey(0, keyCode, type);
                ((SmileEditor) parentScreen).openSmileDetails();
            } else if (parentScreen instanceof ScrollableScreen) {
                // Scrollable parents get the key unchanged, then activate their newly selected
                // item.
                parentScreen.onKey(0, keyCode, type);
                ((ScrollableScreen) parentScreen).activateSelected();
            }
        }
    }

    static long getStartTime(ImageViewScreen screen) {
        return screen.startTime;
    }

    static SmileIcon getSource(ImageViewScreen screen) {
        return screen.source;
    }

    static long setStartTime(ImageViewScreen screen, long startTime) {
        screen.startTime = startTime;
        return startTime;
    }
}
