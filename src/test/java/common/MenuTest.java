/*
 * Drives the game's menu directly through keyPressed. The test sits in package common so that it
 * can read the package-private fields of Menu.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import dungeon.Play;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    Play play = new Play();
    Menu menu = play.game.menu;

    @After
    public void stop() {
        play.stop();
    }

    @Test
    public void theHighlightGoesRoundTheList() {
        // UP from the first item wraps to the last, and DOWN from the last wraps back to 0.
        menu.keyPressed(menu.getKeyCode(Canvas.UP));
        assertEquals(menu.items.length - 1, menu.selected);
        menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        assertEquals(0, menu.selected);
    }

    @Test
    public void aDialogBreaksLinesAtUnderscoresAndWrapsWideOnes() {
        String wide = "善良村庄的年少女孩一夜之间全部消失，小村旁边的城堡传出一阵阵惨叫声。";
        // "__" ends the first line and leaves an empty one. Joining the rest back into the wide
        // text shows that wrapping loses no character.
        menu.showDialog("帮助", "电话:__" + wide);
        assertEquals("电话:", menu.dialogLines.elementAt(0));
        assertEquals("", menu.dialogLines.elementAt(1));
        String joined = "";
        for (int i = 2; i < menu.dialogLines.size(); i++) {
            String line = (String) menu.dialogLines.elementAt(i);
            assertTrue(Font.getDefaultFont().stringWidth(line) <= menu.getWidth());
            joined += line;
        }
        assertEquals(wide, joined);
        assertTrue(menu.dialogLines.size() > 3);
    }
}
