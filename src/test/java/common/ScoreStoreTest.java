/*
 * Checks the ranking of the score table against a record store that starts empty under Play's
 * in-memory setup.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import dungeon.Play;

import org.junit.After;
import org.junit.Test;

public class ScoreStoreTest {
    Play play = new Play();

    @After
    public void stop() {
        play.stop();
    }

    @Test
    public void aNewScoreTakesTheLowestPlaceAndTheTableRanksHighestFirst() {
        ScoreStore scores = new ScoreStore("ranks");
        assertEquals(0, scores.lowestScore());
        scores.addScore(30, "c");
        scores.addScore(50, "a");
        scores.addScore(10, "e");
        scores.addScore(40, "b");
        scores.addScore(20, "d");
        assertEquals(10, scores.lowestScore());
        // The five ranked scores are 50, 40, 30, 20, 10, so 35 replaces 10 and lands third.
        scores.addScore(35, "x");
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, scores.scoreValues);
        assertArrayEquals(new String[] {"a", "b", "x", "c", "d"}, scores.scoreDetails);
        assertEquals(20, scores.lowestScore());
    }
}
