/*
 * A popup list drawn over its parent screen. onShow measures the items and sizes the panel to the
 * widest label and to as many items as fit above the soft-key bar, centred horizontally.
 * clampScroll keeps selectedIndex and scrollTop consistent after every layout and key. Activating
 * an item calls the MenuListener with the item's kind, and going back shows the parent again.
 */
package unnamed;

import jase.Jase;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollableScreen extends BaseScreen {

    private BaseScreen parent;

    private final Vector items = new Vector();
    private MenuListener listener;

    private int contentWidth = 0, contentHeight = 1, scrollTop = 0, selectedIndex = 0;
    private int offsetX, offsetY = 0, margin = 0;

    public ScrollableScreen(BaseScreen parent) {
        this.parent = parent;
        // margin keeps the panel one pixel clear of the soft-key bar.
        margin = getSoftKeyBarHeight() + 1;
    }

    public final void addItem(String str, byte kind) {
        items.addElement(new MenuItem(this, str, kind));
    }

    public final void clearItems() {
        items.removeAllElements();
        // Selection resets so it cannot point past the new list.
        selectedIndex = 0;
    }

    public final String getSelectedLabel() {
        return MenuItem.getLabel((MenuItem) items.elementAt(selectedIndex));
    }

    public final void setSelectedLabel(String str) {
        MenuItem.setLabel((MenuItem) items.elementAt(selectedIndex), str);
    }

    public final BaseScreen getParent() {
        return parent;
    }

    public final void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public final void onShow() {
        contentWidth = 0;
        contentHeight = 1;
        offsetY = 0;
        int last = items.size() - 1;
        for (int i = last; i >= 0; i--) {
            MenuItem item = (MenuItem) items.elementAt(i);
            contentWidth = Math.max(contentWidth, item.measureWidth(font));
            contentHeight += item.measureHeight(font);
        }

        // Items are dropped from the height, last first, until the panel fits, which leaves it
        // ending margin pixels above the bottom. With a 320-pixel screen, margin 21 and twenty
        // 18-pixel items, contentHeight 361 shrinks to 289 (16 items) and offsetY becomes 10.
        while ((offsetY = getScreenHeight() - contentHeight - margin) < 0) {
            contentHeight -= ((MenuItem) items.elementAt(last--)).measureHeight(font);
        }

        // The scrollbar width is added after measuring, so labels keep their full width when the
        // list scrolls.
        contentWidth += scrollbarWidth();
        offsetX = (getScreenWidth() - contentWidth) / 2;
        offsetX = Math.max(0, offsetX);

        clampScroll();

        // Repaints every 400 ms while shown; the task cancels itself once the list leaves the
        // screen.
        ScreenRepaintTask.scheduleRepaint(this, 400);
    }

    public final void paint(Graphics g) {
        if (parent != null) {
            // The parent is drawn first so that the list appears on top of it.
            parent.paint(g);
        }

        drawRaisedPanel(g, 0xd0d0d0, 0xd0d0d0, offsetX, offsetY, contentWidth, contentHeight);
        drawScrollBar(g, scrollTop, offsetY, visibleCount(), offsetX + contentWidth - scrollbarWidth(),
                contentHeight, items.size(), true);
        g.setColor(0);
        g.drawRect(offsetX, offsetY, contentWidth, contentHeight);
        drawSoftKeys(g, "Выбор", "Назад");

        int pointerX = -1;
        int pointerY = -1;
        int x = g.getClipX(), y = g.getClipY(), w = g.getClipWidth(), h = g.getClipHeight();

        final int ln = items.size();
        int yOffset = offsetY;
        int contentBottom = this.offsetY + contentHeight;
        final int fontHeight = font.getHeight();

        // Drawing is clipped to the item area left of the scrollbar, and the caller's clip is
        // restored at the end.
        g.setClip(offsetX, yOffset, contentWidth - scrollbarWidth(), contentHeight);
        for (int i = scrollTop; i < ln; i++) {
            final int iLeft = offsetX + 1;
            MenuItem item = (MenuItem) items.elementAt(i);
            final int iHeight = item.measureHeight(font);

            if (contains(pointerX, pointerY, offsetX, yOffset, offsetX + contentWidth, yOffset + iHeight)) {
                selectedIndex = i;
                break;
            } else if (i == selectedIndex) {
                drawGradient(g, iLeft, yOffset + 1, contentWidth - 1 - scrollbarWidth(), iHeight - 1, 0xffffff, 0x10,
                        -32, 0x20);
                g.setColor(0xFFFFFF);
                g.drawRect(iLeft, yOffset + 1, contentWidth - 2 - scrollbarWidth(), iHeight - 1);
            }

            g.setColor(0);
            // Text sits (iHeight - fontHeight + 2) / 2 pixels below the item top, which is 2 for
            // an item measured as fontHeight + 2.
            g.drawString(MenuItem.getLabel(item), iLeft, (2 * yOffset + iHeight - fontHeight + 2) / 2, Graphics.LEFT | Graphics.TOP);

            yOffset += iHeight;

            // Drawing stops once an item passes the panel bottom; the clip hides the part that
            // overflows.
            if (yOffset > contentBottom) {
                break;
            }
        }

        g.setClip(x, y, w, h);
    }

    private int scrollbarWidth() {
        // The 5-pixel bar appears only when some items do not fit.
        return items.size() - visibleCount() == 0 ? 0 : 5;
    }

    /**
     * Counts the items that fit in contentHeight starting from scrollTop. If every item up to the
     * one before last fits, it instead counts how many fit from the end. With 18-pixel items and
     * contentHeight 289, the running height first exceeds 289 at the seventeenth item, giving 16.
     */
    private int visibleCount() {
        final int count = this.items.size();
        int visible = 0, y = 0, scrollTop = this.scrollTop;

        if (count == 0) {
            return 0;
        } else if (scrollTop < 0) {
            scrollTop = 0;
        } else if (scrollTop >= count) {
            scrollTop = count - 1;
        }

        for (int i = scrollTop; i < count - 1; i++) {
            y += ((MenuItem) this.items.elementAt(i)).measureHeight(font);
            if (y > this.contentHeight) {
                return visible;
            }
            visible++;
        }

        y = this.contentHeight;
        visible = 0;

        for (int i = count - 1; i >= 0; i--) {
            y -= ((MenuItem) this.items.elementAt(i)).measureHeight(font);
            if (y >= 0) {
                visible++;
            } else {
                break;
            }
        }

        return visible;
    }

    /**
     * Moves scrollTop so the selection is inside the window, then pulls it back so the window does
     * not run past the last item. With 20 items, 16 visible and item 19 selected, scrollTop
     * becomes 19 - 16 + 1 = 4, and since 20 - 4 = 16 it stays there.
     */
    private void clampScroll() {
        int count = this.items.size();
        int visible = visibleCount();

        if (count == 0) {
            scrollTop = 0;
            return;
        } else if (selectedIndex >= scrollTop + visible - 1) {
            scrollTop = selectedIndex - visible + 1;
        } else if (selectedIndex < scrollTop) {
            scrollTop = selectedIndex;
        }

        if ((count - scrollTop) <= visible) {
            scrollTop = count > visible ? count - visible : 0;
        }

        if (scrollTop < 0) {
            scrollTop = 0;
        }
    }

    public final void returnToParent() {
        Jase.setScreen(parent);
    }

    public final void activateSelected() {
        if (listener != null) {
            listener.onItemSelected(this, MenuItem.getKind((MenuItem) items.elementAt(selectedIndex)));
        }
    }

    public final void onKey(int rawKeyCode, int keyCode, int type) {
        switch (keyCode) {
            case Canvas.DOWN: {
                // Down wraps from the last item to the first, and Up wraps from the first to the
                // last.
                selectedIndex = (selectedIndex + 1) % items.size();
                break;
            }
            case Canvas.UP:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = items.size() - 1;
                }
                break;
            case 16777216: // left soft key
            case Canvas.RIGHT:
            case Canvas.FIRE:
                // Activate and back act only on a press, never on auto-repeat, so holding a key
                // cannot trigger them twice.
                if (type == 1) {
                    activateSelected();
                }
                break;
            case 33554432: // right soft key
            case Canvas.LEFT:
            case 67108864: // back
                if (type == 1) {
                    returnToParent();
                }
                break;
        }

        if (type == 1) {
            // Digit keys use the raw code. "3" and "9" page by visibleCount from scrollTop,
            // clamped to the list; "1" and "7" jump to the first and last item; "*" shows the full
            // label in an Alert. With scrollTop 4 and 16 visible, "9" selects min(19, 20) = 19 and
            // "3" selects 0.
            switch (rawKeyCode) {
                case '9':
                case '3':
                    int direction = rawKeyCode == '3' ? -1 : 1;
                    selectedIndex = Math.min(items.size() - 1, Math.max(scrollTop + visibleCount() * direction, 0));
                    break;
                case '1':
                case '7':
                    selectedIndex = rawKeyCode == '1' ? 0 : Math.max(0, items.size() - 1);
                    break;
                case '*': {
                    Jase.setScreen(new Alert(null, MenuItem.getLabel((MenuItem) items.elementAt(selectedIndex)), null, null));
                    break;
                }
            }
        }

        // Every key, handled or not, clamps the scroll again and repaints.
        clampScroll();
        repaint();
    }
}
