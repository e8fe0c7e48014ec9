/*
 * Plays the game end to end through Play. The tests press the phone's buttons, wait for game
 * states, and set fields of the canvas to stage scenes. Unit 0 is the hero, whom Play.place moves.
 * The cell size used in the checks is 20 pixels, so a column of n is x = n * 20.
 */
package dungeon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DungeonTest {
    Play play;
    DungeonCanvas game;

    @Before
    public void boot() {
        play = new Play();
        game = play.game;
    }

    @After
    public void stop() {
        play.stop();
    }

    /**
     * Returns the first unit after the hero whose state is 5, or -1 if there is none.
     */
    int demon() {
        for (int i = 1; i < game.unitCount; i++) {
            if (game.unitState[i] == 5) {
                return i;
            }
        }
        return -1;
    }

    int girl() {
        for (int i = 1; i < game.unitCount; i++) {
            if (game.unitState[i] == 3) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tiles are indexed by row, then column; tileKind maps a tile to its kind.
     */
    int tileKindAt(int col, int row) {
        return game.tileKind[game.tiles[row][col]];
    }

    @Test
    public void startShowsTheSplashWithTheAssetsLoaded() {
        assertEquals(DungeonCanvas.STATE_SPLASH, game.state);
        assertSame(game, play.current());
        assertEquals(220, game.screenHeight);
        assertNotNull(game.spriteSheet);
        assertNotNull(game.tileImages[game.tileCount - 1]);
        assertNotNull(game.cheerSound);
        assertNotNull(game.hitSound);
        assertNotNull(game.attackSound);
    }

    @Test
    public void anyKeyStartsTheStoryWhichRunsToANewGame() {
        // Any key leaves the splash. With no further key, the story runs until the level intro,
        // with level and score at 0.
        play.press("2");
        play.waitForState(7, 5);
        Play.waitFor("the text is uncovered and the hero walks", 10, new Play.Condition() {
            public boolean holds() {
                return (game.introY > 20) && (game.introX > 20) && (game.introSprite != null);
            }
        });
        play.waitForState(DungeonCanvas.STATE_LEVEL_INTRO, 60);
        assertEquals(0, game.level);
        assertEquals(0, game.score);
    }

    @Test
    public void levelIntroShowsTheLevelThenPlayBegins() {
        // SOFT2 in state 7 skips straight to the intro, which must stay up for more than 3 s
        // before play starts.
        play.press("SELECT");
        play.waitForState(7, 5);
        play.press("SOFT2");
        play.waitForState(DungeonCanvas.STATE_LEVEL_INTRO, 5);
        long shown = System.currentTimeMillis();
        assertEquals(3, game.lives);
        play.waitForState(DungeonCanvas.STATE_PLAY, 15);
        assertTrue(System.currentTimeMillis() - shown > 3000);
        assertEquals(0, game.level);
        assertEquals(3, game.lives);
    }

    @Test
    public void arrowKeysMoveTheHeroWhomWallsAndDoorsStop() {
        // At the start of level 0 the hero stands at x = 20. Holding LEFT leaves him there, and
        // holding RIGHT from column 2 leaves him at 40.
        play.startPlaying(0);
        play.hold("LEFT");
        Play.sleep(600);
        play.release("LEFT");
        assertEquals(20, game.unitX[0]);
        play.walkTo("RIGHT", 2, 1);
        play.hold("RIGHT");
        Play.sleep(600);
        play.release("RIGHT");
        assertEquals("the prison door stops him", 40, game.unitX[0]);

        // Walking onto the tile at 1,8 turns it to kind 0 and appends a unit with state 3.
        play.place(1, 7);
        play.walkTo("DOWN", 1, 8);
        assertEquals("the tied girl is freed", 0, tileKindAt(1, 8));
        assertEquals(3, game.unitState[game.unitCount - 1]);

        play.place(4, 5);
        play.walkTo("RIGHT", 7, 5);
        // The hero's screen x is unitX + scrollX, and the view keeps it at cameraMargin from the
        // right edge.
        Play.waitFor("the view scrolls to keep him off the edge", 5, new Play.Condition() {
            public boolean holds() {
                return game.unitX[0] + game.scrollX == game.screenWidth - game.cameraMargin;
            }
        });

        // Holding LEFT while he is still between columns 7 and 8 must turn him before he reaches
        // column 8.
        play.hold("RIGHT");
        Play.waitFor("he is between two cells", 5, new Play.Condition() {
            public boolean holds() {
                return game.unitX[0] > 7 * 20;
            }
        });
        play.hold("LEFT");
        Play.waitFor("he turns back", 5, new Play.Condition() {
            public boolean holds() {
                return game.unitDir[0] == 1;
            }
        });
        int turnedAt = game.unitX[0];
        play.release("LEFT");
        play.release("RIGHT");
        assertTrue("he turns back between the two cells", turnedAt < 8 * 20);
    }

    @Test
    public void strikingAPrisonDoorFreesGirlsWhoWalkOutOfTheExit() {
        play.startPlaying(4);
        // The door at 18,2 keeps him on his cell, so the LEFT press only faces him toward it.
        play.place(19, 2);
        play.press("LEFT");
        assertEquals(19 * 20, game.unitX[0]);
        play.press("SELECT");
        Play.waitFor("the door opens", 5, new Play.Condition() {
            public boolean holds() {
                return tileKindAt(18, 2) == 0;
            }
        });
        Play.waitFor("the girls come out of their cells", 5, new Play.Condition() {
            public boolean holds() {
                return (tileKindAt(15, 1) == 0) && (tileKindAt(16, 1) == 0);
            }
        });
        play.place(3, 5);
        Play.waitFor("a demon comes out of a gate", 30, new Play.Condition() {
            public boolean holds() {
                return demon() > 0;
            }
        });
        final int girl = girl();
        final int demon = demon();
        // Keeps putting the demon and the girl on 2,5, next to the hero at 3,5, until the girl's
        // state is 7.
        Play.waitFor("the demon catches a girl beside the hero", 20, new Play.Condition() {
            public boolean holds() {
                if (game.unitState[girl] != 7) {
                    game.unitX[demon] = game.unitX[girl] = 2 * 20;
                    game.unitY[demon] = game.unitY[girl] = 5 * 20;
                }
                return game.unitState[girl] == 7;
            }
        });
        game.unitTarget[girl] = 3;
        Play.waitFor("he has carried her for over 3 s", 10, new Play.Condition() {
            public boolean holds() {
                return game.unitTimer[demon] > 32;
            }
        });
        play.press("SELECT");
        Play.waitFor("the sword kills the demon", 5, new Play.Condition() {
            public boolean holds() {
                return game.unitState[demon] == 6;
            }
        });
        // Once the demon is dead, the girl goes back to state 3.
        assertEquals("she walks on at her own pace", 3, game.unitState[girl]);
        Play.waitFor("a girl leaves by the exit", 40, new Play.Condition() {
            public boolean holds() {
                return game.savedCount == 1;
            }
        });
    }

    @Test
    public void theSwordKillsADemonAndADemonsTouchKillsTheHero() {
        play.startPlaying(0);
        play.walkTo("RIGHT", 2, 1);
        play.press("SELECT");
        Play.waitFor("a demon comes out of a gate", 30, new Play.Condition() {
            public boolean holds() {
                return demon() > 0;
            }
        });
        Play.waitFor("the sword is back", 5, new Play.Condition() {
            public boolean holds() {
                return game.unitDir[0] == 0;
            }
        });
        final int demon = demon();
        // The demon is placed on the exact cell at 5,5. How far it has moved by the first change
        // must be a whole number of chaseStep.
        game.unitX[demon] = 5 * 20;
        game.unitY[demon] = 5 * 20;
        game.unitDir[demon] = 0;
        Play.waitFor("the demon sets off from the middle of a cell", 5, new Play.Condition() {
            public boolean holds() {
                return (game.unitX[demon] != 5 * 20) || (game.unitY[demon] != 5 * 20);
            }
        });
        int step = Math.abs(game.unitX[demon] - (5 * 20)) + Math.abs(game.unitY[demon] - (5 * 20));
        assertEquals("it keeps to its pace on the grid", 0, step % game.chaseStep);
        // The demon is put at 4,1, near the hero at 2,1, and SELECT is held so the sword swings
        // while it comes.
        game.unitDir[demon] = 1;
        game.unitX[demon] = 4 * 20;
        game.unitY[demon] = 20;
        play.hold("SELECT");
        Play.waitFor("the sword kills the demon coming at the hero", 5, new Play.Condition() {
            public boolean holds() {
                return game.slainCount == 1;
            }
        });
        play.release("SELECT");

        // The first death costs one life and restarts the level with the hero back at x = 20. With
        // one life left, the next death leads to game over.
        touchTheHero();
        play.waitForState(DungeonCanvas.STATE_LEVEL_INTRO, 15);
        assertEquals(2, game.lives);
        play.waitForState(DungeonCanvas.STATE_PLAY, 10);
        assertEquals("the level starts again", 20, game.unitX[0]);

        game.lives = 1;
        play.walkTo("RIGHT", 2, 1);
        play.press("SELECT");
        touchTheHero();
        play.waitForState(DungeonCanvas.STATE_GAME_OVER, 15);
    }

    /** Waits for a demon and puts it where the hero stands, until he dies. */
    void touchTheHero() {
        // The demon is moved again on every poll because it keeps moving and more can appear;
        // demon() picks the first.
        Play.waitFor("the hero dies", 40, new Play.Condition() {
            public boolean holds() {
                int demon = demon();
                if (demon > 0) {
                    game.unitX[demon] = game.unitX[0];
                    game.unitY[demon] = game.unitY[0];
                }
                return game.state == DungeonCanvas.STATE_DEAD;
            }
        });
    }

    @Test
    public void theExitEndsTheLevelWithTheTallyAndTheSixthWithTheWinScreen() {
        play.startPlaying(0);
        // The tally adds 50 per saved girl and 10 per slain demon: 2 * 50 + 3 * 10 = 130. The
        // level number already reads 1 on the tally.
        game.savedCount = 2;
        game.slainCount = 3;
        play.reachExit();
        assertEquals(2 * 50 + 3 * 10, game.score);
        assertEquals(1, game.level);
        play.press("SELECT");
        play.waitForState(DungeonCanvas.STATE_LEVEL_INTRO, 5);
        assertEquals(1, game.level);

        // The level is set to 5 during the intro, so the last level loads. Its tally then leads to
        // state 11 instead of another intro.
        game.level = 5;
        play.waitForState(DungeonCanvas.STATE_PLAY, 10);
        play.reachExit();
        play.press("SELECT");
        play.waitForState(11, 5);
    }

    @Test
    public void theHudShowsTimeAndScoreAndTheMinimapKeysChangeIt() {
        play.startPlaying(0);
        Image screen = Image.createImage(game.screenWidth, game.screenHeight);
        // Paints one frame into an off-screen image and reads the pixel at (2, height - 4).
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 2, game.screenHeight - 4, 1, 1);
        assertEquals("the time bar", 0xFF0000, pixel[0] & 0xFFFFFF);

        assertEquals(1, game.mapMode);
        // The "0" key cycles mapMode 1, 2, 0, 1; POUND and ASTERISK change zoom.
        play.press("0");
        assertEquals(2, game.mapMode);
        play.press("0");
        assertEquals(0, game.mapMode);
        play.press("0");
        assertEquals(1, game.mapMode);
        for (int i = 0; i < 3; i++) {
            play.press("POUND");
        }
        assertEquals(5, game.zoom);
        for (int i = 0; i < 5; i++) {
            play.press("ASTERISK");
        }
        assertEquals(1, game.zoom);
    }
}
