package aurora;

import android.content.Context;

/**
 * Stand-in for the game's native engine (libaurora, stubs/native/aurora.c): the calls it makes
 * into the voice chat, and what reached it.
 */
public class Aurora {
    /** Creates the recorder as the engine does, with the engine's pointer. */
    public static native Object createRecord(Context context);

    public static native Object createTrack(Context context);

    /** Puts audio in the recognizer's buffer and hands it on with KRecognizer.writeAudio. */
    public static native void writeRecognizerAudio(byte[] audio);

    /**
     * What reached the engine: device id, storage folder, "recorded-bytes record-ends
     * played-bytes play-ends error-code", last result, last error text.
     */
    public static native String[] received();
}
