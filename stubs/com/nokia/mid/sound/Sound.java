// Stand-in for the Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
// The phone's sound hardware is not rebuilt: a Sound keeps its data, gain and listener,
// and whether it is playing, so that SoundManager runs; nothing is heard.
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int type;
    private int gain;
    private SoundListener listener;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
