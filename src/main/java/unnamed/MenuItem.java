/*
 * Holds one menu entry's label and kind byte and caches its measured size, so ScrollableScreen
 * measures each item only once.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final class MenuItem {

    private String label;
    private byte kind;

    /**
     * -1 marks a size that has not been measured yet; the first call computes it with the given
     * font, and later calls return that value.
     */
    private int cachedHeight = -1;
    private int cachedWidth = -1;

    MenuItem(ScrollableScreen owner, String str, byte kind) {
        this.label = str;
        this.kind = kind;
    }

    final int measureHeight(Font font) {
        if (cachedHeight < 0) {
            cachedHeight = font.getHeight() + 2;
        }
        return cachedHeight;
    }

    final int measureWidth(Font font) {
        if (cachedWidth < 0) {
            cachedWidth = 2 + font.stringWidth(label);
        }
        return cachedWidth;
    }

    static String getLabel(MenuItem item) {
        return item.label;
    }

    static String setLabel(MenuItem item, String label) {
        item.label = label;
        return label;
    }

    static byte getKind(MenuItem item) {
        return item.kind;
    }
}
