/*
 * Persists a switch's state to the activity's storage as the string "1" or "0", under a name
 * chosen by the key value. Key 0 writes tts_on, key 1 writes tts_headset, and any other value
 * writes tts_notlocked. These are the same names PairTask passes to getBooleanPref when deciding
 * how to speak.
 */
package unnamed;

import android.widget.CompoundButton;

import com.galtalor.kit.MainActivity;

public final class PrefToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final int key;
    public final MainActivity activity;

    public PrefToggleListener(MainActivity activity, int key) {
        this.key = key;
        this.activity = activity;
    }

    private static final int TTS_ON = 0;

    private static final int TTS_HEADSET = 1;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        MainActivity activity = this.activity;
        switch (key) {
            case TTS_ON: {
                activity.storage.putString("tts_on", checked ? "1" : "0");
                break;
            }
            case TTS_HEADSET: {
                activity.storage.putString("tts_headset", checked ? "1" : "0");
                break;
            }
            default: {
                activity.storage.putString("tts_notlocked", checked ? "1" : "0");
                break;
            }
        }
    }
}
