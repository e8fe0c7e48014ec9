/*
 * Sets up the game: the MIDlet creates the canvas and a name-entry TextBox once, then shows the
 * canvas. The static midlet reference lets exitApp, and the tests, reach the running instance.
 */
package dungeon;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Dungeon extends MIDlet implements CommandListener {
    static Dungeon midlet;
    static TextBox scoreScreen;
    DungeonCanvas canvas;

    public Dungeon() {
        midlet = this;
    }

    protected void startApp() {
        // startApp can run again after a pause, so the canvas and name screen are built only once
        // and the game keeps its state.
        if (canvas == null) {
            canvas = new DungeonCanvas();
            scoreScreen = new TextBox("新纪录！请输入大名", "", 10, TextField.ANY);
            scoreScreen.addCommand(new Command("确定", Command.OK, 1));
            scoreScreen.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** The name screen's OK: the score and the name go into the table, and the game comes back. */
    public void commandAction(Command command, Displayable displayable) {
        // The name is stored as typed, even when it is empty. The score comes from the canvas.
        canvas.scores.addScore(canvas.score, scoreScreen.getString());
        Display.getDisplay(this).setCurrent(canvas);
    }

    static void exitApp() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
