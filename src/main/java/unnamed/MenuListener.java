/*
 * Callback that a ScrollableScreen calls when an item is activated, passing the item's kind byte.
 */
package unnamed;

public interface MenuListener {
    public void onItemSelected(ScrollableScreen screen, byte kind);
}
