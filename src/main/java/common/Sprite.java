/*
 * Cuts equal frames out of a rectangular region of an image, where columns are animation frames
 * and rows are sequences, and draws the current frame.
 */
package common;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from a region of an image: each row of frames is a sequence.
 */
public class Sprite {
    private Image image;
    private int regionX;
    private int regionY;
    private int frameWidth;
    private int frameHeight;
    private int frameCount;
    private int sequence;
    private int frame;

    public static Sprite create(Image image, int x, int y, int width, int height, int frameWidth, int frameHeight) {
        Sprite sprite = new Sprite();
        sprite.image = image;
        sprite.regionX = x;
        sprite.regionY = y;
        sprite.frameWidth = frameWidth;
        sprite.frameHeight = frameHeight;
        // The frame count per row comes from the region width. For example, a width of 96 with
        // 16-pixel frames gives 6 frames.
        sprite.frameCount = width / frameWidth;
        return sprite;
    }

    public void setSequence(int row) {
        sequence = row;
        // Each new sequence starts from its first frame.
        frame = 0;
    }

    public void advanceFrame() {
        // Wraps to frame 0 after the last frame of the row.
        frame = (frame + 1) % frameCount;
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        // transform 0: the frame as it stands in the image
        g.drawRegion(image, regionX + (frame * frameWidth), regionY + (sequence * frameHeight),
                frameWidth, frameHeight, 0, x, y, anchor);
    }
}
