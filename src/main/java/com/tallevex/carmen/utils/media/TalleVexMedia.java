/*
 * Obtains a ringtone and the device vibrator from system services at construction and offers calls
 * to stop each of them.
 */
package com.tallevex.carmen.utils.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

public class TalleVexMedia {

    static {
        String tag = "[TALLEVEX_MEDIA]" + TalleVexMedia.class.getSimpleName();
    }

    private Ringtone ringTone = null;
    private Vibrator vibrator = null;

    private Context mContext = null;
    private AudioManager audioManager = null;

    /**
     * The context is kept for the object's lifetime and must be non-null, because system services
     * are fetched from it immediately.
     */
    public TalleVexMedia(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mContext = context;
        // mContext must be set before this call because getTalleVexTone reads it.
        ringTone = getTalleVexTone();
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private Ringtone getTalleVexTone() {
        String resUri = "android.resource://com.tallevex.carmen/2131689478";

        Uri uri = Uri.parse(resUri);
        // RingtoneManager.getRingtone returns null when the URI cannot be resolved, which is why
        // stopPlayingRingTone checks for null.
        return RingtoneManager.getRingtone(mContext,uri);

    }

    public void stopPlayingRingTone() {
        // stop is issued only when the ringer is in normal mode. In silent or vibrate mode the
        // call is skipped.
        if (ringTone != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            ringTone.stop();
        }
    }

    public void stopVibration() {
        // getSystemService may return null for the vibrator service, so this check keeps cancel
        // from failing.
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

}
