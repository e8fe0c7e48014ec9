/*
 * Drives the in-game menu through the phone's buttons. SOFT1 opens it and pauses the game. Items
 * are chosen by position with DOWN and SELECT. The highlight persists between openings, so each
 * DOWN count starts from the item last used.
 */
package dungeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    Play play = new Play();
    final DungeonCanvas game = play.game;

    @After
    public void stop() {
        play.stop();
    }

    /**
     * Waits for the menu to become the current screen and for the game to be paused.
     */
    void openMenu() {
        play.press("SOFT1");
        Play.waitFor("the menu shows", 5, new Play.Condition() {
            public boolean holds() {
                return play.current() == game.menu;
            }
        });
        assertTrue(game.paused);
    }

    void backToTheGame() {
        Play.waitFor("the game shows again", 5, new Play.Condition() {
            public boolean holds() {
                return (play.current() == game) && !game.paused;
            }
        });
    }

    /**
     * Reads the items array by reflection, because that field is not visible from this package.
     */
    String label(int item) throws Exception {
        return ((String[]) Play.field(game.menu, "items"))[item];
    }

    @Test
    public void theLeftSoftKeyOpensTheMenuWhoseItemsDoTheirParts() throws Exception {
        play.startPlaying(0);
        openMenu();
        Play.sleep(3000);
        play.press("SELECT");
        backToTheGame();
        play.walkTo("RIGHT", 2, 1);

        // The score is set to 500 so that the reset to 0 by the second item can be seen.
        game.score = 500;
        openMenu();
        play.press("DOWN");
        play.press("SELECT");
        backToTheGame();
        play.waitForState(DungeonCanvas.STATE_LEVEL_INTRO, 5);
        assertEquals(0, game.level);
        assertEquals(0, game.score);
        assertEquals(3, game.lives);
        play.waitForState(DungeonCanvas.STATE_PLAY, 10);
        assertEquals("level 1 anew", 20, game.unitX[0]);

        openMenu();
        play.press("DOWN");
        play.press("SELECT");
        // The third item toggles soundEnabled and changes its own label between two texts.
        assertFalse(game.soundEnabled);
        assertEquals("音效：关", label(2));
        play.press("SELECT");
        assertTrue(game.soundEnabled);
        assertEquals("音效：开", label(2));

        play.press("DOWN");
        play.press("SELECT");
        assertNotNull("游戏帮助 opens", Play.field(game.menu, "dialogLines"));
        // The first SOFT2 closes only the dialog and leaves the menu current; the second SOFT2
        // hides the menu.
        play.press("SOFT2");
        assertNull("the dialog closes", Play.field(game.menu, "dialogLines"));
        assertSame(game.menu, play.current());
        play.press("SOFT2");
        backToTheGame();

        openMenu();
        // The highlight is still on item 3 from the dialog step, so three more DOWN presses move
        // it to the exit item.
        for (int i = 3; i < 6; i++) {
            play.press("DOWN");
        }
        play.press("SELECT");
        Play.waitFor("the MIDlet ends", 5, new Play.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Dungeon.midlet;
            }
        });
        // Leaving the game clears gameThread.
        assertNull(game.gameThread);
    }
}
