/*
 * Shows a full-screen list of items over an owner canvas, or a scrolling dialog of wrapped text in
 * its place, and reports choices to a MenuListener. The field dialogLines selects the mode: when
 * it is null, keys move the highlight or choose an item, and when it is set, keys scroll or close
 * the dialog. keyPressed changes the state and repaints, and paint draws whichever mode is
 * current.
 */
package common;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A full-screen menu over the owner canvas: a list of items, and dialogs of text in place of the list.
 */
public class Menu extends Canvas {
    /**
     * Padding in pixels around dialog text and around list rows; each list row is one font height
     * plus this value tall.
     */
    private static final int MARGIN = 4;

    private MIDlet midlet;
    private Canvas owner;
    private MenuListener listener;
    /**
     * Holds the caller's own array, so setItemLabel also changes the array the caller passed in.
     */
    String[] items;
    private int selectKey;
    private int backKey;
    /**
     * Index of the highlighted item. It starts at 0 and keeps its value across later show() calls.
     */
    int selected;
    String dialogTitle;
    /**
     * Null while the list is shown. showDialog fills it, and a select, back or FIRE key sets it
     * back to null.
     */
    Vector dialogLines;
    /**
     * Index of the first dialog line drawn; UP and DOWN move it.
     */
    int dialogTop;

    public Menu(MIDlet midlet, Canvas owner, MenuListener listener, String[] items, int selectKey, int backKey) {
        this.midlet = midlet;
        this.owner = owner;
        this.listener = listener;
        this.items = items;
        this.selectKey = selectKey;
        this.backKey = backKey;
        setFullScreenMode(true);
    }

    /** Puts the menu, with its list of items, on the display. */
    public void show() {
        // Clears any open dialog, so the menu always reopens on its list.
        dialogLines = null;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /** Gives the display back to the owner and tells the listener that the menu has closed. */
    public void hide() {
        Display.getDisplay(midlet).setCurrent(owner);
        // The -1 and null tell the listener that the menu closed, not that an item was chosen.
        listener.onMenuItem(-1, null);
    }

    public void setItemLabel(int index, String label) {
        items[index] = label;
    }

    /** Shows a title and a text in place of the list: '_' starts a new line, a wide line wraps. */
    public void showDialog(String title, String text) {
        Font font = Font.getDefaultFont();
        dialogTitle = title;
        dialogLines = new Vector();
        dialogTop = 0;
        String line = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // An underscore ends the line even when that line is empty, so "__" leaves a blank
            // line.
            if (c == '_') {
                dialogLines.addElement(line);
                line = "";
            } else {
                // Breaks the line when the next character would pass the width less both margins.
                // The non-empty check stops a character wider than that from producing an empty
                // line, so such a character stands alone on its line.
                if ((line.length() > 0) && (font.stringWidth(line + c) > getWidth() - (2 * MARGIN))) {
                    dialogLines.addElement(line);
                    line = "";
                }
                line += c;
            }
        }
        // The last line is always added, so an empty text still gives one empty line.
        dialogLines.addElement(line);
        repaint();
    }

    private int visibleLines() {
        // Counts the rows that fit below the title. With a height of 220 and a 16-pixel font, (220
        // - 8) / 16 = 13, less 1 for the title, gives 12.
        return (getHeight() - (2 * MARGIN)) / Font.getDefaultFont().getHeight() - 1;
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (dialogLines != null) {
            // While a dialog is open, every key goes to it. Select, back or FIRE returns to the
            // list and leaves the menu open.
            if ((keyCode == selectKey) || (keyCode == backKey) || (action == FIRE)) {
                dialogLines = null;
            } else if ((action == UP) && (dialogTop > 0)) {
                dialogTop--;
            } else if ((action == DOWN) && (dialogTop < dialogLines.size() - visibleLines())) {
                dialogTop++;
            }
        } else if (keyCode == backKey) {
            hide();
        } else if ((keyCode == selectKey) || (action == FIRE)) {
            // The menu stays on screen; the listener decides whether to hide it or to show a
            // dialog.
            listener.onMenuItem(selected, items[selected]);
        } else if (action == UP) {
            // Adding items.length keeps the remainder from going negative. With 6 items, UP from 0
            // gives (0 + 5) % 6 = 5.
            selected = (selected + items.length - 1) % items.length;
        } else if (action == DOWN) {
            selected = (selected + 1) % items.length;
        }
        repaint();
    }

    protected void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        int lineHeight = font.getHeight();
        g.setFont(font);
        g.setColor(0x0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (dialogLines != null) {
            g.setColor(0xFFFF00);
            g.drawString(dialogTitle, getWidth() / 2, MARGIN, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            // Stops at the end of the text or after visibleLines() rows, whichever comes first.
            // Row 0 is left for the title, hence the +1.
            for (int i = dialogTop; (i < dialogLines.size()) && (i - dialogTop < visibleLines()); i++) {
                g.drawString((String) dialogLines.elementAt(i), MARGIN,
                        MARGIN + ((i - dialogTop + 1) * lineHeight), Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        // Centres the block of rows vertically. Six items with a 16-pixel font on a 220-pixel
        // screen give (220 - 6 * 20) / 2 = 50.
        int top = (getHeight() - (items.length * (lineHeight + MARGIN))) / 2;
        for (int i = 0; i < items.length; i++) {
            int y = top + (i * (lineHeight + MARGIN));
            if (i == selected) {
                g.setColor(0xAA0000);
                g.fillRect(MARGIN, y, getWidth() - (2 * MARGIN), lineHeight + MARGIN);
            }
            g.setColor(0xFFFFFF);
            g.drawString(items[i], getWidth() / 2, y + (MARGIN / 2), Graphics.TOP | Graphics.HCENTER);
        }
    }
}
