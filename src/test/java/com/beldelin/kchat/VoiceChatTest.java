/*
 * Drives voice chat recording, playback and speech recognition under Robolectric, and checks what
 * reaches the native side through Aurora.received(). The tests read slot 0 for the chat id and
 * slot 1 for a folder path. Slot 2 holds a space-separated list of numbers, and slot 3 holds a
 * recognition text. Each test launches the console first, and the audio tests work on the
 * Robolectric application.
 */
package com.beldelin.kchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioManager;

import com.unity3d.player.UnityConsole;

import aurora.Aurora;
import game.BleachActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {
    private Application app;

    @Before
    public void start() throws Exception {
        UnityConsole.launch();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Parses slot 2 into longs; any word that is not a whole number makes Long.parseLong throw and
     * fails the test.
     */
    private static long[] numbers() {
        String[] words = Aurora.received()[2].split(" ");
        long[] values = new long[words.length];
        for (int i = 0; i < words.length; i++) {
            values[i] = Long.parseLong(words[i]);
        }
        return values;
    }

    @Test
    public void initChatHandsTheNativeSideTheIdAndAFolder() throws Exception {
        BleachActivity activity = UnityConsole.launch();
        UnityConsole.call(activity, "InitChat role-42");
        assertEquals("role-42", Aurora.received()[0]);
        assertTrue(Aurora.received()[1].endsWith("/"));
    }

    @Test
    public void recordedBuffersReachTheNativeSideAndPlayBack() throws Exception {
        // The rate is 0 until RECORD_AUDIO is granted; after the grant the requested 16000 comes
        // back.
        assertEquals(0, KAudioRecord.getRecordSampleRate(app, 16000));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(16000, KAudioRecord.getRecordSampleRate(app, 16000));

        KAudioRecord record = (KAudioRecord) Aurora.createRecord(app);
        // 160 is 16000 / 100; initializing the same record a second time returns -1.
        assertEquals(160, record.initRecord(16000));
        assertEquals(-1, record.initRecord(16000));
        long[] before = numbers();
        assertTrue(record.startRecord());
        Thread.sleep(20);
        assertTrue(record.stopRecord());
        long[] after = numbers();
        // The first number must grow by a positive multiple of 320, which is twice the 160 from
        // initRecord.
        assertTrue(after[0] > before[0] && (after[0] - before[0]) % 320 == 0);
        // The second number rises by exactly one for this single start and stop.
        assertEquals(before[1] + 1, after[1]);

        KAudioTrack track = (KAudioTrack) Aurora.createTrack(app);
        // Two channels are refused, one is accepted, and a second init after success is refused.
        assertFalse(track.initPlay(16000, 2));
        assertTrue(track.initPlay(16000, 1));
        assertFalse(track.initPlay(16000, 1));
        assertTrue(track.startPlay());
        // Polls every 5 ms, for at most five seconds, until the fourth number becomes non-zero, so
        // a slow playback thread does not fail the test.
        long end = System.currentTimeMillis() + 5000;
        while (numbers()[3] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(track.stopPlay());
        // The third number must end equal to the first number as it stood after recording.
        assertEquals(after[0], numbers()[2]);
        track.setStreamVolume(3);
        assertEquals(3, ((AudioManager) app.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(track.getStreamMaxVolume() >= 3);
        KAudioRecord.setAudioMode(app, AudioManager.MODE_NORMAL);
        // Normal mode is set first, so the value this call returns, asserted as MODE_NORMAL, is
        // known.
        assertEquals(AudioManager.MODE_NORMAL, KAudioRecord.setAudioMode(app, AudioManager.MODE_IN_COMMUNICATION));
        assertTrue(KAudioRecord.getPlayOutSampleRate(app) > 0);
    }

    @Test
    public void recognizerAnswersFromTheAudioOrWithAnError() {
        KRecognizer.initRecognizer(app, "app-1");
        KRecognizer.createRecognizer(app, 16000, "en_us");
        assertTrue(KRecognizer.start());
        assertFalse(KRecognizer.start());
        // 6400 bytes is the amount that yields the "200 ms" text in slot 3.
        Aurora.writeRecognizerAudio(new byte[6400]);
        KRecognizer.stop();
        assertEquals("200 ms of en_us audio", Aurora.received()[3]);

        assertTrue(KRecognizer.start());
        KRecognizer.stop();
        // Stopping with no audio written puts 10118 in the fifth word of slot 2.
        assertEquals("10118", Aurora.received()[2].split(" ")[4]);

        assertTrue(KRecognizer.start());
        Aurora.writeRecognizerAudio(new byte[3200]);
        KRecognizer.cancel();
        // Slot 3 still shows the earlier text, so cancel produces no new recognition result.
        assertEquals("200 ms of en_us audio", Aurora.received()[3]);
        assertTrue(KRecognizer.start());
    }
}
