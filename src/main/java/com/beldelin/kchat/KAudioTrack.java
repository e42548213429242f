/*
 * Plays 16-bit mono PCM audio that native code supplies, through an Android AudioTrack in
 * streaming mode. initPlay sizes a direct buffer for 10 ms of audio, creates and checks the track,
 * and hands the buffer to native code. startPlay then starts a worker thread that asks native code
 * to fill that buffer and writes it to the track, until stopPlay ends the thread, joins it and
 * releases the track. The buffer is shared by native code and the worker thread, and the native
 * handle given at construction is passed on every native call. Calls must go initPlay, startPlay,
 * stopPlay, and the assertions in startPlay and stopPlay throw AssertionError when that order is
 * broken.
 */
package com.beldelin.kchat;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;

@SuppressWarnings("deprecation")
public class KAudioTrack {
	private static final boolean DEBUG = true;
	private static final String TAG = "KChat";
	private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
	public static final int AUDIO_OUT_CHANNEL = AudioFormat.CHANNEL_OUT_MONO;
	
	private final Context mContext;
	
	private final AudioManager mAudioManager;
	private final long mNativeAudioTrack;
	
	private AudioTrack mAudioTrack = null;
	private AudioTrackThread mAudioThread = null;
	private ByteBuffer mByteBuffer;

	KAudioTrack(Context context, long nativeAudioTrack){
		mContext = context;
		mNativeAudioTrack = nativeAudioTrack;
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public boolean initPlay(int sampleRate, int channels){
		if(DEBUG){
			Log.d(TAG, "initPlayout(sampleRate=" + sampleRate + ", channels=" + channels + ")");
		}
		
		// One buffer holds 10 ms of 16-bit PCM audio.
		final int bytesPerFrame = channels * (16 / 8);
		// Sized as frames per 10 ms times bytes per frame; for 48000 Hz mono that is 480 frames of
		// 2 bytes, so 960 bytes.
		mByteBuffer = ByteBuffer.allocateDirect(bytesPerFrame * (sampleRate / 100));
		if(DEBUG){
			Log.d(TAG, "byteBuffer.capacity: " + mByteBuffer.capacity());
		}
		
		final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
				AUDIO_OUT_CHANNEL, AudioFormat.ENCODING_PCM_16BIT);
		if(DEBUG){
			Log.d(TAG, "AudioTrack.getMinBufferSize: " + minBufferSize);
		}
		
		// The track's internal buffer must hold at least one 10 ms chunk, so a smaller minimum,
		// including a negative error code, fails setup.
		if(minBufferSize < mByteBuffer.capacity()){
			Log.e(TAG, "AudioTrack.getMinBufferSize returns an invalid value.");
			return false;
		}
		
		if(mAudioTrack != null){
			Log.e(TAG, "Conflict with existing AudioTrack.");
			return false;
		}
		
		try{
			// The internal buffer is exactly the reported minimum, which the check above
			// guarantees is at least one chunk.
			mAudioTrack = new AudioTrack(STREAM_TYPE, sampleRate, AUDIO_OUT_CHANNEL,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
		} catch(IllegalArgumentException e){
			Log.d(TAG, e.getMessage());
			return false;
		}
		
		// A track whose constructor did not fail can still be unusable, so it is released and
		// cleared so that a later initPlay is not refused as a conflict.
		if(mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED){
			Log.e(TAG, "Initialization of audio track failed.");
			mAudioTrack.release();
			mAudioTrack = null;
			return false;
		}
		
		if(!areParametersValid(sampleRate, channels)){
			Log.e(TAG, "At least one audio track parameter is invalid.");
			mAudioTrack.release();
			mAudioTrack = null;
			return false;
		}
		
		// The buffer address goes to native code only after every check has passed, so native code
		// never fills a buffer for a track that failed setup.
		nativeCacheDirectBufferAddress(mNativeAudioTrack, mByteBuffer);
		
		if(DEBUG){
			Log.d(TAG, "AudioTrack: " + "session ID: " + mAudioTrack.getAudioSessionId() + ", "
					+ "channels: " + mAudioTrack.getChannelCount() + ", "
					+ "sample rate: " + mAudioTrack.getSampleRate() + ", "
					+ "stream volume: " + getStreamVolume() + ", "
					+ "max gain: " + AudioTrack.getMaxVolume());
		}
		return true;
	}
	
	public boolean startPlay(){
		if(DEBUG){
			Log.d(TAG, "startPlay");
		}
		assertTrue(mAudioTrack != null);
		assertTrue(mAudioThread == null);
		
		if(mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED){
			Log.e(TAG, "Audio track is not successfully initialized.");
			return false;
		}
		mAudioThread = new AudioTrackThread("AudioTrackJavaThread");
		mAudioThread.start();
		return true;
	}
	
	public boolean stopPlay(){
		if(DEBUG){
			Log.d(TAG, "stopPlay");
		}
		assertTrue(mAudioThread != null);
		// joinThread clears the loop flag and waits for the worker to exit, so the track is
		// released only after the thread has stopped using it.
		mAudioThread.joinThread();
		mAudioThread = null;
		if(mAudioTrack != null){
			mAudioTrack.release();
			mAudioTrack = null;
		}
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setMaxVolume(){
		final float maxVolume = AudioTrack.getMaxVolume();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			mAudioTrack.setVolume(maxVolume);
		} else{
			mAudioTrack.setStereoVolume(maxVolume, maxVolume);
		}
	}
	
	public int getStreamMaxVolume(){
		if(DEBUG){
			Log.d(TAG, "getStreamMaxVolume");
		}
		assertTrue(mAudioManager != null);
		return mAudioManager.getStreamMaxVolume(STREAM_TYPE);
	}
	
	public boolean setStreamVolume(int volume){
		if(DEBUG){
			Log.d(TAG, "setStreamVolume(" + volume + ")");
		}
		assertTrue(mAudioManager != null);
		if(isVolumeFixed()){
			Log.e(TAG, "The device implements a fixed volume policy.");
			return false;
		}
		mAudioManager.setStreamVolume(STREAM_TYPE, volume, 0);
		return true;
	}
	
	private boolean isVolumeFixed(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			return false;
		}
		return mAudioManager.isVolumeFixed();
	}
	
	private int getStreamVolume(){
		assertTrue(mAudioManager != null);
		return mAudioManager.getStreamVolume(STREAM_TYPE);
	}

	/**
	 * Compares what the track reports with what was requested; since the channel mask is mono, any
	 * channels value other than 1 fails here, for example 2 gives a reported count of 1.
	 */
	private boolean areParametersValid(final int sampleRate, final int channels){
		final int streamType = mAudioTrack.getStreamType();
		return (mAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT)
				&& mAudioTrack.getChannelConfiguration() == AUDIO_OUT_CHANNEL &&
				// From API 26 a track built from a stream type reports STREAM_DEFAULT (-1).
				(streamType == AudioManager.STREAM_MUSIC || streamType == -1)
				&& mAudioTrack.getSampleRate() == sampleRate
				&& mAudioTrack.getChannelCount() == channels;
	}

	/**
	 * Checks run whether or not Java assertions are enabled.
	 */
	private static void assertTrue(boolean condition){
		if(!condition){
			throw new AssertionError("Expected condition to be true");
		}
	}

	private static native void nativeCacheDirectBufferAddress(long nativeAudioTrack,
			ByteBuffer byteBuffer);
	private static native int nativeGetPlayData(long nativeAudioTrack, int bytes);
	
	private class AudioTrackThread extends Thread{
		/**
		 * Volatile because stopPlay's thread clears it while the worker loop reads it.
		 */
		private volatile boolean mKeepAlive = true;
		
		public AudioTrackThread(String name){
			super(name);
		}
		
		@Override
		public void run(){
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			if(DEBUG){
				Log.d(TAG, "AudioTrackThread begin ...");
				try{
					mAudioTrack.play();
					assertTrue(mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
				} catch(IllegalStateException e){
					Log.e(TAG, "AudioTrack.play failed: " + e.getMessage());
					return;
				}
			}
			
			// Every read from native code and every write asks for exactly one 10 ms chunk.
			final int sizeInBytes = mByteBuffer.capacity();
			while(mKeepAlive){
				// Native side fills the cached direct buffer; 0 means no more data.
				int bytesWritten = nativeGetPlayData(mNativeAudioTrack, sizeInBytes);
				if(bytesWritten == 0){
					break;
				}
				
				// Needs the position at 0, which the rewind at the end of each pass ensures.
				assertTrue(sizeInBytes <= mByteBuffer.remaining());
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					bytesWritten = writeOnLollipop(mAudioTrack, mByteBuffer, sizeInBytes);
				} else{
					bytesWritten = writePreLollipop(mAudioTrack, mByteBuffer, sizeInBytes);
				}
				// A write rejected as an invalid operation ends the loop; any other short count is
				// only logged and playback goes on.
				if(bytesWritten != sizeInBytes){
					if(bytesWritten == AudioTrack.ERROR_INVALID_OPERATION){
						mKeepAlive = false;
					} else{
						Log.e(TAG, "AudioTrack.write failed: " + bytesWritten);
					}
				}
				// Writing from the buffer advances its position, so it is rewound before native
				// code fills it again.
				mByteBuffer.rewind();
			}
			
			if(DEBUG){
				try{
					mAudioTrack.stop();
				} catch(IllegalStateException e){
					Log.e(TAG, "AudioTrack.stop failed: " + e.getMessage());
				}
				assertTrue(mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
				mAudioTrack.flush();
				
			}
			// A final call asking for zero bytes runs once the loop has ended.
			nativeGetPlayData(mNativeAudioTrack, 0);
		}
		
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private int writeOnLollipop(AudioTrack audioTrack, ByteBuffer byteBuffer, int sizeInBytes){
			// Blocking mode waits until all bytes are queued, which paces the loop to the playback
			// rate.
			return audioTrack.write(byteBuffer, sizeInBytes, AudioTrack.WRITE_BLOCKING);
		}
		
		private int writePreLollipop(AudioTrack audioTrack, ByteBuffer byteBuffer, int sizeInBytes){
			return audioTrack.write(byteBuffer.array(), byteBuffer.arrayOffset(), sizeInBytes);
		}
		
		public void joinThread(){
			mKeepAlive = false;
			// Interrupts are ignored and the join is retried, so this returns only once the worker
			// has finished.
			while(this.isAlive()){
				try{
					join();
				} catch(InterruptedException e){}
			}
		}
	}
}
