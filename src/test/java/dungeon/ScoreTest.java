/*
 * Checks the high-score flow after a win: a score above the table's lowest asks for a name and
 * stores it, and any other score goes straight to the win screen.
 */
package dungeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import common.ScoreStore;

import org.junit.After;
import org.junit.Test;

public class ScoreTest {
    Play play = new Play();
    final DungeonCanvas game = play.game;

    @After
    public void stop() {
        play.stop();
    }

    @Test
    public void aWinAboveTheLowestScoreAsksANameThatTheTableKeeps() throws Exception {
        // The in-memory table starts at all zeros, so 150 is above the lowest and the name screen
        // opens.
        play.winWithScore(150);
        Play.waitFor("the name screen shows", 5, new Play.Condition() {
            public boolean holds() {
                return play.current() == Dungeon.scoreScreen;
            }
        });
        Dungeon.scoreScreen.setString("小明");
        // SOFT2 triggers the name screen's OK command, which adds the score and returns to the
        // game.
        play.press("SOFT2");
        Play.waitFor("the win screen shows again", 5, new Play.Condition() {
            public boolean holds() {
                return play.current() == game;
            }
        });

        play.press("SOFT1");
        // Four DOWN presses from the first item open the fifth item's dialog. Its first line holds
        // the rank, score and name.
        for (int i = 0; i < 4; i++) {
            play.press("DOWN");
        }
        play.press("SELECT");
        Vector lines = (Vector) Play.field(game.menu, "dialogLines");
        assertEquals("1： 150  小明", lines.elementAt(0));

        // A new ScoreStore on the same store name rereads the record, which shows that the table
        // was written.
        ScoreStore again = new ScoreStore("dungeon");
        assertEquals(150, again.scoreValues[0]);
        assertEquals("小明", again.scoreDetails[0]);
    }

    @Test
    public void aWinNotAboveTheLowestScoreAsksNoName() {
        // A score of 0 is not above the lowest 0, so the game loop ends with the canvas still
        // current and no name screen.
        play.winWithScore(0);
        Play.waitFor("the game loop ends on the win screen", 5, new Play.Condition() {
            public boolean holds() {
                return !game.gameThread.isAlive();
            }
        });
        assertSame(game, play.current());
    }
}
