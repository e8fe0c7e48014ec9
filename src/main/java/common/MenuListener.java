/*
 * Defines the callback through which a Menu reports a chosen item or its own closing.
 */
package common;

public interface MenuListener {
    /** An item chosen from the menu, or -1 when the menu has closed. */
    void onMenuItem(int itemIndex, String itemLabel);
}
