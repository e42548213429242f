/*
 * Captures mono 16-bit PCM audio from the microphone and hands it to native code in 10 ms chunks.
 * The native object handle given to the constructor is passed back on every native call.
 * initRecord builds the AudioRecord and a direct ByteBuffer and caches the buffer's address
 * natively. startRecord then starts capture and a thread that fills that buffer and reports each
 * full read to the native side. stopRecord ends the thread and releases the recorder, so a new
 * initRecord is needed before the next start; static helpers probe sample rates, check permission,
 * set the audio mode and join threads with a deadline.
 */
package com.beldelin.kchat;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class KAudioRecord {
	private static final boolean DEBUG = true;
	private static final String TAG = "KChat";
	
	private static final  long AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS = 2000;
	
    public static final int AUDIO_CHANNEL_COUNT = 1;
    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    public static final int BYTES_PER_SAMPLE = 2;
    /**
     * One hundred buffers a second makes each chunk 10 ms long; at 48000 Hz that is 480 frames, or
     * 960 bytes in mono 16-bit.
     */
    public static final int BUFFERS_PER_SECOND = 100;
	
	  /** 
     * 音频采集源  
     *  
     * 可用的音频采集源有:  
     *  
     * public static final int DEFAULT = 0;  
     * public static final int MIC = 1;  
     * public static final int CAMCORDER = 5;  
     * public static final int VOICE_CALL = 4;  
     * public static final int VOICE_COMMUNICATION = 7;  
     * public static final int VOICE_DOWNLINK = 3;  
     * public static final int VOICE_RECOGNITION = 6;  
     * public static final int VOICE_UPLINK = 2;  
     */  
    private static final int AUDIO_INPUT = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    
    /**
     * Multiplier applied to the platform minimum when sizing the AudioRecord's internal buffer,
     * giving it headroom beyond the 10 ms chunk read each time.
     */
    private static final int BUFFER_SIZE_FACTOR = 2;
    
    private final Context mContext;
    /**
     * Opaque handle that Java never reads; it is only handed back to the two native methods.
     */
    private final long mNativeAudioRecord;
    /**
     * Direct buffer whose address the native side caches in initRecord; every read overwrites its
     * contents, and the native callback reads the data in place.
     */
    private ByteBuffer mByteBuffer;
    
    private AudioRecord mAudioRecord = null;
    private AudioRecordThread mAudioThread = null;
    private KAudioEffects mEffects = null;

    /**
     * Capture loop run on its own thread between startRecord and stopRecord; it owns the final
     * stop() of the recorder.
     */
    private class AudioRecordThread extends Thread {
        /**
         * Volatile so that a stopThread call from another thread is seen by the loop without other
         * synchronization.
         */
        private volatile boolean mKeepAlive = true;

        public AudioRecordThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // Urgent audio priority lowers the chance that reads fall behind the recorder and lose
            // samples.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Log.d(TAG, "AudioRecordThread " + "begin ...");
            assertTrue(mAudioRecord.getRecordingState()
                    == AudioRecord.RECORDSTATE_RECORDING);

            // Every read asks for the whole chunk, so one successful read is exactly one 10 ms
            // buffer.
            int sizeInBytes = mByteBuffer.capacity();
            while (mKeepAlive) {
                int bytesRead = mAudioRecord.read(mByteBuffer, sizeInBytes);
                // Only complete chunks reach native code; a short positive read is logged and its
                // data dropped, so the native side always sees a fixed size.
                if (bytesRead == sizeInBytes) {
                    nativeOnDataRecorded(mNativeAudioRecord, bytesRead);
                } else {
                    // An invalid-operation result ends the loop as if stopThread had been called;
                    // other negative codes are logged and the loop keeps reading.
                    if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        mKeepAlive = false;
                    } else {
                        Log.e(TAG, "AudioRecord.read failed: " + bytesRead);
                    }
                }
            }
            // Stopping here, on the capture thread after the last read, means stop() never runs
            // while a read is still in progress.
            try {
                if (mAudioRecord != null) {
                    mAudioRecord.stop();
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "AudioRecord.stop failed: " + e.getMessage());
            }
            
            // A zero-length callback tells the native side that no more data will arrive.
            nativeOnDataRecorded(mNativeAudioRecord, 0);
        }

        public void stopThread() {
            if(DEBUG) Log.d(TAG, "stopAudioThread");
            mKeepAlive = false;
        }
    }

    private static native void nativeCacheDirectBufferAddress(long nativeAudioRecordPtr,
    		ByteBuffer byteBuffer);

    private static native void nativeOnDataRecorded(long nativeAudioRecordPtr, int length);

    /**
     * Effects are requested before any AudioRecord exists; they are only tied to a session when
     * initRecord calls mEffects.enable with the recorder's session id.
     */
    KAudioRecord(Context context, long nativeAudioRecord) {
        mContext = context;
        mNativeAudioRecord = nativeAudioRecord;
        mEffects = KAudioEffects.create();
        enableBuiltInAEC(true);
        enableBuiltInNS(true);
    }

    /**
     * Returns false when no effects object could be created; otherwise returns what setAEC
     * reports.
     */
    private boolean enableBuiltInAEC(boolean enable) {
        if (mEffects == null) {
            Log.e(TAG, "Built-in AEC is not supported on this platform");
            return false;
        }
        return mEffects.setAEC(enable);
    }

    private boolean enableBuiltInNS(boolean enable) {
        if (mEffects == null) {
            Log.e(TAG, "Built-in NS is not supported on this platform");
            return false;
        }
        return mEffects.setNS(enable);
    }

    /**
     * Returns the frames per chunk on success or -1 on any failure; for example, 16000 Hz gives
     * 160 frames in a 320-byte buffer.
     */
    public int initRecord(int sampleRate) {
    	Log.d(TAG, "initRecord sampleRate=" + sampleRate);
    	
    	// A second call without stopRecord would leak the existing recorder, so it is refused.
    	if(mAudioRecord != null) {
    		Log.e(TAG, "InitRecord() called twice without StopRecord()");
    	    return -1; 
    	}
    	
    	final int bytesPerFrame = AUDIO_CHANNEL_COUNT * BYTES_PER_SAMPLE;
        // Integer division truncates rates that are not multiples of 100: 22050 Hz gives 220
        // frames, so each chunk is slightly shorter than 10 ms.
        final int framesPerBuffer = sampleRate / BUFFERS_PER_SECOND;
		mByteBuffer = ByteBuffer.allocateDirect(bytesPerFrame * (framesPerBuffer));
    	if(DEBUG) Log.d(TAG, "byteBuffer.capacity: " + mByteBuffer.capacity());
    	
    	final int channelConfig = AUDIO_CHANNEL;
    	final int audioFormat = AUDIO_ENCODING;
        final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
        		audioFormat);
        if(minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
        	Log.e(TAG, "AudioRecord.getMinBufferSize failed: " + minBufferSize);
            return -1; 
        }
    	if(DEBUG) Log.d(TAG, "AudioRecord.getMinBufferSize: " + minBufferSize);
        
        // Use a larger buffer size than the minimum required when creating the
        // AudioRecord instance.
        int bufferSizeInBytes = Math.max(BUFFER_SIZE_FACTOR * minBufferSize,
                mByteBuffer.capacity());
        if(DEBUG) Log.d(TAG, "bufferSizeInBytes: " + bufferSizeInBytes);
        
        int audioSource = AUDIO_INPUT;
        try {
            mAudioRecord = new AudioRecord(audioSource, sampleRate,
                    channelConfig, audioFormat, bufferSizeInBytes);
        } catch (IllegalArgumentException e) {
        	 Log.e(TAG, e.getMessage());
            return -1; 
        }

        // The constructor can return an object that failed to initialize instead of throwing, so
        // the state must be checked.
        if(mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
        	Log.e(TAG, "Failed to create a new AudioRecord instance");
        	mAudioRecord = null;
            return -1; 
        }
        
        // Guards against a device that silently substitutes a different format, source, channel
        // layout or rate from the one requested.
        if (!areParametersValid(sampleRate)) {
        	Log.e(TAG, "At least one audio record parameter is invalid.");
            mAudioRecord.release();
            mAudioRecord = null;
            return -1; 
        }

        if (mEffects != null) {
            mEffects.enable(mAudioRecord.getAudioSessionId());
        }
        
        // The address must be cached before startRecord, because the capture thread's callbacks
        // send only a length and no buffer.
        nativeCacheDirectBufferAddress(mNativeAudioRecord, mByteBuffer);

        Log.d(TAG, "AudioRecord session ID: " +
                mAudioRecord.getAudioSessionId() +
                ", audio format: " + mAudioRecord.getAudioFormat() +
                ", channels: " + mAudioRecord.getChannelCount() +
                ", sample rate: " + mAudioRecord.getSampleRate());
        
        return framesPerBuffer;
    }

    /**
     * Requires a successful initRecord and no running thread; a broken precondition throws
     * AssertionError rather than returning false.
     */
    public boolean startRecord() {
    	boolean res = false;
    	
    	Log.d(TAG, "startRecord");
    	
    	assertTrue(mAudioRecord != null);
    	assertTrue(mAudioThread == null);
    	
        try {
            mAudioRecord.startRecording();
        } catch (IllegalStateException e) {
            Log.e(TAG, "AudioRecord.startRecording failed: " + e.getMessage());
            return res; 
        }
        
        // startRecording can return without throwing while the recorder is still not recording, so
        // the state is checked again.
        if(mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Log.e(TAG, "AudioRecord.startRecording failed");
            return res; 
        }

        mAudioThread = new AudioRecordThread("AudioRecordJavaThread");
        mAudioThread.start();
        
        res = true;
        
        return res;
    }

    /**
     * Signals the thread, waits up to two seconds for it, then releases the effects and recorder
     * whether or not the join succeeded.
     */
    public boolean stopRecord() {
    	Log.d(TAG, "stopRecord");
    	assertTrue(mAudioThread != null);
        
    	mAudioThread.stopThread();
        if(!threadJoinUninterruptibly(mAudioThread, AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS)) {
            Log.e(TAG, "Join of AudioRecordJavaThread timed out");
        }
        
        mAudioThread = null;
        if (mEffects != null) {
            mEffects.release();
        }
        mAudioRecord.release();
        mAudioRecord = null;
        
        return true;
    }

    // Checks that the created AudioRecord uses the requested parameters.
    private boolean areParametersValid(int sampleRate) {
    	return mAudioRecord.getAudioFormat() == AUDIO_ENCODING &&
    	        mAudioRecord.getChannelConfiguration() == AUDIO_CHANNEL &&
    	        mAudioRecord.getAudioSource() == AUDIO_INPUT &&
    	        mAudioRecord.getSampleRate() == sampleRate &&
                mAudioRecord.getChannelCount() == AUDIO_CHANNEL_COUNT;
    }
    
    /**
     * Returns the first rate, in the order hint, 44100, 16000, 8000, for which a
     * voice-communication recorder initializes; returns 0 if none does or if RECORD_AUDIO is not
     * granted.
     */
    public static int getRecordSampleRate(Context context, int hintRate) {
    	if (hasPermission(context, permission.RECORD_AUDIO) == false) {
            Log.e(TAG, "RECORD_AUDIO permission is missing");
            return 0;
        }
    	
    	ArrayList<Integer> rates = new ArrayList<Integer>();
    	rates.add(hintRate);
    	rates.add(44100);
    	rates.add(16000);
    	rates.add(8000);
    	AudioRecord record = null;
    	
    	for(int i=0; i<rates.size(); i++) {
    		try {
    			int sampleRate = rates.get(i);
	            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	        	int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	        	
	            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
	            // A rate rejected with ERROR_BAD_VALUE is skipped without building a recorder.
	            if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
	                record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
	                		channelConfig, audioFormat, minBufferSize);
	                if (record != null && record.getState() == AudioRecord.STATE_INITIALIZED) {
	                    record.release();
	                    return sampleRate;
	                }
	                
	                // A probe recorder that failed to initialize is still released before the next
	                // rate is tried.
	                record.release();
	            }
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	            continue;
	        }
    	}
    	
        return 0;
    }
    
    // Helper method which throws an exception  when an assertion has failed.
    private static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    /**
     * Checks the permission for this process's own pid and uid.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

	 
	 /** Joins a thread, ignoring any InterruptedExceptions. */
	 public static boolean threadJoinUninterruptibly(Thread thread, long timeoutMillis) {
		 // A fixed deadline keeps interrupts from extending the wait: with 2000 ms and an
		 // interrupt after 500 ms, the next join waits about 1500 ms.
		 long now = SystemClock.elapsedRealtime();
		 long deadline = now + timeoutMillis;
		 long remaining = timeoutMillis;
		 boolean interrupted = false;
		 while (remaining > 0) {
			 try {
				 thread.join(remaining);
				 break;
			 } catch (InterruptedException e) {
				 interrupted = true;
				 remaining = deadline - SystemClock.elapsedRealtime();
			 }
		 }
		 
		 if (interrupted) {
		 // Restore interrupted state
		 Thread.currentThread().interrupt();
		 }
		 
		 // Success means the thread has ended, not merely that join returned, so a timeout gives
		 // false.
		 return !thread.isAlive();
	}
    
 /**
  * Starts from 16000 Hz, forces 8000 Hz on the emulator, and on API 17 and later uses the device's
  * reported native output rate.
  */
 public static int getPlayOutSampleRate(Context context) {
	 int sampleRateHz = 16000;
	 
	 if (isOnEmulator()) {
		 Log.d(TAG, "Running emulator, overriding sample rate to 8 kHz.");
		 sampleRateHz = 8000;
	 } else {
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			 sampleRateHz = getSampleRateOnJellyBeanMR1OrHigher(context);
		 }
		 Log.d(TAG, "Playout sample rate is " + sampleRateHz + " Hz");
	 }
	 
	 return sampleRateHz;
 }
 
 // Returns if the device is an emulator
 private static boolean isOnEmulator() {
	 return Build.HARDWARE.equals("goldfish") && Build.BRAND.startsWith("generic_");
 }

 // Returns the native output sample rate for this device's output stream.
 @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
 private static int getSampleRateOnJellyBeanMR1OrHigher(Context context) {
	 AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	 String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
	 // A missing property falls back to 16000; a non-numeric value makes parseInt throw
	 // NumberFormatException.
	 return (sampleRateString == null) ? 16000 : Integer.parseInt(sampleRateString);
 }

 /**
  * Returns the mode that was active before the change, so the caller can restore it later with a
  * second call.
  */
 public static int setAudioMode(Context context, int mode) {
	 AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	 int prev = audioManager.getMode();
	 audioManager.setMode(mode);
	 Log.d(TAG, "Audio mode, prev: " + prev + ", current: " + audioManager.getMode() + ", expect: " + mode);
	 return prev;
 }

}
