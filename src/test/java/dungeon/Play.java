/*
 * Boots the game in MicroEmulator's headless host and drives it as a phone would. The constructor
 * starts the MIDlet and waits until its canvas is on screen. hold, release and press send button
 * events through the emulator's input method. waitFor polls conditions on the canvas fields, and
 * the other helpers place the hero or set the level directly. Each test builds a new Play and must
 * call stop() afterwards.
 */
package dungeon;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Boots the game in MicroEmulator's headless host and plays it with the phone's buttons. */
public class Play {
    /**
     * A check that waitFor polls until it returns true.
     */
    public interface Condition {
        boolean holds();
    }

    public final DungeonCanvas game;

    public Play() {
        // Set before Headless.main so the emulator starts with no window.
        System.setProperty("java.awt.headless", "true");
        // Cleared so that the wait below sees the newly constructed MIDlet, not the one from an
        // earlier test.
        Dungeon.midlet = null;
        // Record stores are kept in memory. The MIDlet is loaded by the system class loader, so
        // Dungeon.midlet here is the same static field that the MIDlet sets.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "dungeon.Dungeon"});
        waitFor("the MIDlet starts", 10, new Condition() {
            public boolean holds() {
                return (Dungeon.midlet != null) && (Dungeon.midlet.canvas != null)
                        && (Display.getDisplay(Dungeon.midlet).getCurrent() != null);
            }
        });
        game = Dungeon.midlet.canvas;
    }

    /** Ends the game loop, so that it does not run on beside the next test's game. */
    public void stop() {
        game.gameThread = null;
        game.paused = false;
    }

    public static void waitFor(String what, int seconds, Condition condition) {
        // The seconds are multiplied as a long, so large waits cannot overflow an int.
        long end = System.currentTimeMillis() + (seconds * 1000L);
        // The condition is checked first, so one that already holds returns at once. Otherwise it
        // is polled every 10 ms until the deadline fails the assertion.
        while (!condition.holds()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapped in an unchecked exception, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    void waitForState(final int state, int seconds) {
        waitFor("state " + state, seconds, new Condition() {
            public boolean holds() {
                return game.state == state;
            }
        });
    }

    public Displayable current() {
        return Display.getDisplay(Dungeon.midlet).getCurrent();
    }

    /** The phone's button of that name (SOFT1, SOFT2, LEFT, RIGHT, UP, DOWN, SELECT, 0 ... 9, ASTERISK, POUND). */
    private static J2SEButton button(String name) {
        // Searches the device's buttons by name; an unknown name throws IllegalArgumentException.
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements(); ) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                return button;
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static J2SEInputMethod inputMethod() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    public void hold(String name) {
        // The character '\0' sends the button with no typed character.
        inputMethod().buttonPressed(button(name), '\0');
    }

    /** Lets a button go; on the game's screen, waits until the game has seen it. */
    public void release(String name) {
        inputMethod().buttonReleased(button(name), '\0');
        // Waits only while this MIDlet and its game canvas are current; on other screens inputKey
        // would not go back to -1.
        if ((MIDletBridge.getCurrentMIDlet() == Dungeon.midlet) && (current() == game)) {
            waitFor("the game sees " + name + " let go", 5, new Condition() {
                public boolean holds() {
                    return game.inputKey == -1;
                }
            });
        }
    }

    /** Presses a button, holds it longer than one tick of the game, and releases it. */
    public void press(String name) {
        hold(name);
        // The 200 ms hold is longer than one game tick, and the 50 ms gap keeps the next press
        // separate.
        sleep(200);
        release(name);
        sleep(50);
    }

    /** From the splash, skips the story; the level intro loads the given level and play begins. */
    void startPlaying(int level) {
        press("SELECT");
        // Waiting for state 7 before the second SELECT keeps that press from landing on the
        // splash.
        waitForState(7, 5);
        press("SELECT");
        waitForState(DungeonCanvas.STATE_LEVEL_INTRO, 5);
        // Set while the intro shows, so the intro loads the given level.
        game.level = level;
        waitForState(DungeonCanvas.STATE_PLAY, 10);
    }

    /** Puts the hero on a cell, standing. */
    void place(int col, int row) {
        // Sets the hero's position directly, without checking walls.
        game.unitX[0] = col * game.tileSize;
        game.unitY[0] = row * game.tileSize;
    }

    /** Holds an arrow button until the hero is on his way into the cell, and lets him stop there. */
    void walkTo(String name, final int col, final int row) {
        hold(name);
        waitFor("the hero heads for " + col + "," + row, 10, new Condition() {
            public boolean holds() {
                int x = game.unitX[0] - (col * game.tileSize);
                int y = game.unitY[0] - (row * game.tileSize);
                // Within one tile of the target cell, measured by squared distance, the button is
                // released. The hero then finishes his step, and the second wait also requires
                // unitDir 0.
                return (x * x) + (y * y) < game.tileSize * game.tileSize;
            }
        });
        release(name);
        waitFor("the hero stops at " + col + "," + row, 10, new Condition() {
            public boolean holds() {
                return (game.unitX[0] == col * game.tileSize) && (game.unitY[0] == row * game.tileSize)
                        && (game.unitDir[0] == 0);
            }
        });
    }

    /** A field of the menu that this package cannot see: what the menu shows. */
    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at fields declared by the object's own class, not its
        // superclasses; setAccessible lifts Java's access checks.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The hero steps onto the exit of a level that has it at 26,1, and the tally shows. */
    void reachExit() {
        // Starting from column 25, holding RIGHT steps him onto 26,1 and the game reaches state
        // 10.
        place(25, 1);
        hold("RIGHT");
        waitForState(10, 10);
        release("RIGHT");
    }

    /** On the last level, the hero reaches the exit with that score; FIRE on the tally brings the win screen. */
    void winWithScore(int score) {
        startPlaying(5);
        // The score is set after play starts, so it is the score the hero has at the exit.
        game.score = score;
        reachExit();
        press("SELECT");
        waitForState(11, 5);
    }
}
