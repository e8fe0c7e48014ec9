/*
 * Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound, which no registry serves:
 * keeps a WAV clip and plays it through javax.sound.sampled. On a machine with no audio
 * line, play throws, and the game catches it.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class Sound {
    private final byte[] data;

    /**
     * Ignores type and always decodes data as sampled audio; Nokia's class also plays its tone
     * format.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /** Plays the clip loops times. */
    public void play(int loops) throws Exception {
        final Clip clip = AudioSystem.getClip();
        clip.addLineListener(new LineListener() {
            public void update(LineEvent event) {
                if (event.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            }
        });
        clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
        clip.loop(loops - 1);
    }
}
