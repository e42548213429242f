package com.unity3d.player;

import android.Manifest;
import android.media.AudioRecord;

import java.nio.ByteBuffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the device that the start sets up (robolectric.properties applies it to the start and
 * the tests): a device's recorder, with buffers of whole frames, no start without the permission,
 * and a quiet room to record.
 */
@Implements(AudioRecord.class)
public class DeviceAudioRecord {
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
        return sampleRate / 25 * channels * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO);
    }

    /** A quiet room: each read gets the bytes that it asks for, up to the buffer's size, all silent. */
    @Implementation
    protected int native_read_in_direct_buffer(Object jBuffer, int sizeInBytes, boolean isBlocking) {
        return Math.min(sizeInBytes, ((ByteBuffer) jBuffer).capacity());
    }
}
