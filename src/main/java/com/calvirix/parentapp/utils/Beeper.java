/*
 * Plays two alert sounds through one lazily created shared instance. Each sound is loaded twice:
 * as a MediaPlayer used by playBeep and playBeepBeep, and as a SoundPool sample whose id lands in
 * the static BEEP or BEEP_BEEP for play and stop. SoundPool playback uses the music-stream volume
 * read at construction, while the MediaPlayer path first forces that stream to maximum.
 */
package com.calvirix.parentapp.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.calvirix.parentapp.R;

public class Beeper {

    private static Beeper _beeper;
    AudioManager audioManager ;

    /**
     * Stays 0 until the first instance exists, then holds the SoundPool sample id to pass to play.
     */
    public static int BEEP = 0;
    public static int BEEP_BEEP = 0;
    MediaPlayer mpBeep , mpBeepBeep;
    Context context;
    SoundPool soundPool;
    float curVolume , maxVolume,leftVolume,rightVolume;
    int priority = 1;
    float normal_playback_rate = 1f;
    int streamId = 0;

    /**
     * Only the first call's Context is used; later arguments are ignored.
     */
    public static Beeper get_beeper(Context context){
        if(_beeper == null)
            _beeper = new Beeper(context);
        return  _beeper;
    }

    private Beeper(){

    }

    private Beeper(Context context){
        this.context = context;
        mpBeep = MediaPlayer.create(context, R.raw.short_beep);
        mpBeepBeep = MediaPlayer.create(context,R.raw.beep);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Ratio of current to maximum volume, e.g. 7 of 15 gives about 0.47; it is never refreshed
        // after construction.
        leftVolume = curVolume/maxVolume;
        rightVolume = curVolume/maxVolume;

        this.soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        // SoundPool loads asynchronously, so play called right after construction can return 0
        // before the sample is ready.
        BEEP = soundPool.load(context, R.raw.short_beep,1);
        BEEP_BEEP = soundPool.load(context,R.raw.beep,1);
    }

    /**
     * Returns the stream id that stop expects, or 0 if SoundPool could not start it; loop -1
     * repeats until stopped.
     */
    public int play(int soundID, int loop){
        return soundPool.play(soundID , leftVolume , rightVolume , priority , loop , normal_playback_rate);
    }

    public void stop(int streamID){
        soundPool.stop(streamID);
    }

    public void playBeep(){
        try {
            // Sets the device music volume to maximum with no UI flag and leaves it there after
            // the sound ends.
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            this.mpBeep.setVolume(1, 1);
            this.mpBeep.start();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }
    public void playBeepBeep(){
        try {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            this.mpBeepBeep.setVolume(1, 1);
            this.mpBeepBeep.start();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }


}
