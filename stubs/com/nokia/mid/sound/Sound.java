package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's UI API Sound, which no registry serves. The phone's tone player is a
 * device, so this keeps the tone data and writes one line to standard output on play and on stop.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;

    private byte[] data;

    /**
     * The type argument is ignored, unlike Nokia's Sound, which checks it.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        System.out.println("sound: play " + data.length + " bytes, loop " + loop);
    }

    public void stop() {
        System.out.println("sound: stop");
    }
}
