package net.dalmetia.mr2.material;

import android.net.Uri;

/**
 * The ringtone picker's callback: MainActivity hands the sound the user picked to the listener
 * set with setRingtonePickedListener.
 */
public class RingtonePicker {

    public interface RingtonePickedListener {
        void onRingtonePicked(Uri uri);
    }
}
