/*
 * A single full-screen Canvas draws whichever BaseScreen was last passed to show and forwards key
 * presses and repeats to it. Painting goes through an off-screen image when the platform does not
 * double-buffer. mapKeyCode normalizes key codes, so a screen receives both the raw code and
 * either a game action or one of the extra codes for soft keys, back and clear.
 */
package unnamed;

import jase.Jase;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenCanvas extends Canvas {

    private static final ScreenCanvas instance = new ScreenCanvas();
    /**
     * The screen that receives paint and key events; only show sets it.
     */
    private static BaseScreen current;
    /**
     * Off-screen image created at the canvas size on the first unbuffered paint, and dropped when
     * the platform buffers by itself.
     */
    private static Image buffer;

    private ScreenCanvas() {
        setFullScreenMode(true);
    }

    public static ScreenCanvas getInstance() {
        return instance;
    }

    protected final void paint(Graphics g) {
        if (isDoubleBuffered()) {
            paintCurrent(g);
            buffer = null;
            return;
        }

        try {
            if (buffer == null) {
                buffer = Image.createImage(getWidth(), getHeight());
            }
            paintCurrent(buffer.getGraphics());
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
            // If the image cannot be made, painting goes straight to the screen.
            paintCurrent(g);
        }
    }

    private static void paintCurrent(Graphics g) {
        if (current != null) {
            try {
                // Exceptions from a screen's paint are dropped, so a frame may be only partly
                // drawn but the canvas keeps running.
                current.paint(g);
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    protected static void repaintIfCurrent(BaseScreen screen) {
        // Repaint requests from a screen that is not current are ignored.
        if (screen.equals(current)) {
            instance.repaint();
        }
    }

    public static void show(BaseScreen scr) {
        // onShow runs before current changes, so a screen can lay itself out before any paint
        // reaches it.
        scr.onShow();

        current = scr;

        // The canvas is put on the display only when it is not already shown, such as after a
        // TextBox.
        if (!instance.isShown()) {
            Jase.getDisplay().setCurrent(instance);
        }
        scr.repaint();
    }

    public static boolean isShowing(BaseScreen scr) {
        if (scr == null) {
            return false;
        } else {
            // True only while this canvas is on the display and scr is its current screen;
            // ScreenRepaintTask uses this to stop.
            return instance.isShown() && scr.equals(current);
        }
    }

    protected final void keyPressed(int key) {
        // Type 1 is a press and type 2 a repeat; releases never reach screens.
        dispatchKey(key, 1);
    }

    protected final void keyRepeated(int key) {
        dispatchKey(key, 2);
    }

    protected final void keyReleased(int key) {
        // Released events are ignored
    }

    private void dispatchKey(int code, int type) {
        if (current != null) {
            current.onKey(code, mapKeyCode(code), type);
        }
    }

    /**
     * Maps a raw keyCode to a normalized action code describing one of the
     * common phone keys. <br>
     * Mapping is performed by analysing the key name, but if it fails, the
     * key code checks are done.
     */
    private int mapKeyCode(int keyCode) {
        String keyName = null;

        try {
            // getKeyName throws IllegalArgumentException for codes the device does not know. The
            // name then stays null and only the numeric checks apply.
            keyName = getKeyName(keyCode);
            if (keyName != null) {
                keyName = keyName.toLowerCase();
            }
        } catch (IllegalArgumentException ignored) {
        }

        // Name checks run first and take priority over the raw-code tables below. 16777216,
        // 33554432 and 67108864 are the left soft, right soft and back codes that ScrollableScreen
        // handles.
        if (keyName != null) {
            if ("up".equals(keyName) || "navi-up".equals(keyName) || "up arrow".equals(keyName)) {
                return UP;
            }
            if ("down".equals(keyName) || "navi-down".equals(keyName) || "down arrow".equals(keyName)) {
                return DOWN;
            }
            if ("left".equals(keyName) || "navi-left".equals(keyName) || "left arrow".equals(keyName)) {
                return LEFT;
            }
            if ("right".equals(keyName) || "navi-right".equals(keyName) || "right arrow".equals(keyName)) {
                return RIGHT;
            }

            if ("soft1".equals(keyName) || "soft 1".equals(keyName) || "soft_1".equals(keyName) || "softkey 1".equals(keyName)) {
                return 16777216;
            }
            if ("soft2".equals(keyName) || "soft 2".equals(keyName) || "soft_2".equals(keyName) || "softkey 4".equals(keyName)) {
                return 33554432;
            }

            if ("sideup".equals(keyName)) {
                return LEFT;
            }
            if ("sidedown".equals(keyName)) {
                return RIGHT;
            }

            if ("on/off".equals(keyName)) {
                return 67108864;
            }
            if ("back".equals(keyName)) {
                return 67108864;
            }

            if ("navi-center".equals(keyName)) {
                return FIRE;
            }

            if ("clear".equals(keyName)) {
                return 134217728;
            }
            if (keyName.startsWith("left soft")) {
                return 16777216;
            }
            if (keyName.startsWith("right soft")) {
                return 33554432;
            }
            if ("select".equals(keyName) || "ok".equals(keyName)) {
                return FIRE;
            }

            if ("send".equals(keyName) || "fire".equals(keyName)) {
                return FIRE;
            }
            if ("enter".equals(keyName)) {
                return FIRE;
            }
        }

        // Мапирование по стандартным кодам для некоторых устройств
        if (keyCode == 'q' || keyCode == (-6) || keyCode == (-21) || keyCode == (-202) || keyCode == 21
                || keyCode == 105 || keyCode == 0xE001 || keyCode == 0xFFBD || keyCode == 113) {
            return 16777216;
        }
        if (keyCode == (-7) || keyCode == (-22) || keyCode == (-203) || keyCode == 22
                || keyCode == 106 || keyCode == 0xE002 || keyCode == 0xFFBB || keyCode == 112) {
            return 33554432;
        }
        if (keyCode == (-8)) {
            return 134217728;
        }
        if (keyCode == (-11)) {
            return 67108864;
        }

        // Используем стандартный метод getGameAction
        try {
            // Only a positive action is used, because getGameAction gives 0 for a key that has
            // none.
            int action = getGameAction(keyCode);
            if (action > 0) {
                return action;
            }
        } catch (Exception ignored) {
        }

        // Если ничего не пошло, возвращаем код, который нам дал телефон
        return keyCode;
    }
}
