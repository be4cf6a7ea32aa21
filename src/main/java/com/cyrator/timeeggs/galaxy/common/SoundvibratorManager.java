/*
 * Plays short sound effects from a SoundPool, looked up by string key, each with a brief
 * vibration. A key must be added before doPlay can play it. clearSound releases the pool, builds
 * an empty one and forgets every key, so sounds must be added again. Nothing plays while the
 * ringer is silent.
 */
package com.cyrator.timeeggs.galaxy.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.Log;

import java.util.HashMap;

public class SoundvibratorManager {
    private static final String TAG = "SoundvibratorManager";
    private SoundPool mSoundPool;
    /**
     * Maps a caller's key to the id that SoundPool.load returned; adding the same key twice keeps
     * only the newer id.
     */
    private HashMap<String, Integer> soundMap = new HashMap<String, Integer>();

    private Context mContext;
    private Vibrator mVibrator;
    private AudioManager mAudioManager;

    private SoundvibratorManager() {
    }

    public SoundvibratorManager(Context mContext) {
        super();
        this.mContext = mContext;
        this.mAudioManager = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE));
        this.mVibrator = ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE));
        this.mSoundPool = new SoundPool.Builder().setMaxStreams(10).build();
    }

    public void clearSound() {
        this.soundMap.clear();
        if (this.mSoundPool != null) {
            this.mSoundPool.release();
            this.mSoundPool = null;
            this.mSoundPool = new SoundPool.Builder().setMaxStreams(10).build();
        }
    }

    public void addSound(int resIDd) {
        // All keyless calls share one key, so each call replaces the sound that the keyless doPlay
        // plays.
        addSound("JTDEFAULT", resIDd);
    }

    public void addSound(String key, int resIDd) {
        int soundid = this.mSoundPool.load(this.mContext, resIDd, 1);
        this.soundMap.put(key, soundid);
    }

    public void doPlay() {
        doPlay("JTDEFAULT");
    }

    public void doPlay(String key) {
        Log.d(TAG, "doPlay: ");
        int currentRiger = mAudioManager.getRingerMode();
        // Silent mode stops both sound and vibration; vibrate-only mode is not checked, so sound
        // still plays there.
        if (currentRiger == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        if (this.mSoundPool != null) {
            Integer boxedId = this.soundMap.get(key);
            // An unknown key yields 0, which the check below treats as nothing to play, so there
            // is no vibration either.
            int soundid = boxedId == null ? 0 : boxedId.intValue();
            if (soundid > 0) {
                float volume = getVolume();
                this.mSoundPool.play(soundid, volume, volume, 0, 0, 1.0F);

                if (this.mVibrator.hasVibrator()) {
                    this.mVibrator.vibrate(5L);
                }
            }
        }
    }

    private float getVolume() {
        int maxVolume = this.mAudioManager.getStreamMaxVolume(3);
        int currentVolume = this.mAudioManager.getStreamVolume(3);
        Log.d(TAG, "volume: max" + maxVolume + " current : " + currentVolume);
        // Ratio of current to maximum level, used for both channels; e.g. 6 of 15 gives 0.4.
        float volume = (float) currentVolume / maxVolume;

        return volume;
    }
}
