package com.beldelin.kchat;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

/** The device's built-in echo canceller and noise suppressor for a recording session. */
public class KAudioEffects {
	private static final String TAG = "KChat";

	private boolean mAEC = false;
	private boolean mNS = false;
	private AcousticEchoCanceler mEchoCanceler = null;
	private NoiseSuppressor mNoiseSuppressor = null;

	/** null where the device has neither effect. */
	public static KAudioEffects create() {
		if (!AcousticEchoCanceler.isAvailable() && !NoiseSuppressor.isAvailable()) {
			return null;
		}
		return new KAudioEffects();
	}

	/** false where the device has no echo canceller. */
	public boolean setAEC(boolean enable) {
		if (!AcousticEchoCanceler.isAvailable()) {
			return false;
		}
		mAEC = enable;
		return true;
	}

	public boolean setNS(boolean enable) {
		if (!NoiseSuppressor.isAvailable()) {
			return false;
		}
		mNS = enable;
		return true;
	}

	/** Attaches the enabled effects to the audio session. */
	public void enable(int audioSessionId) {
		release();
		if (mAEC) {
			mEchoCanceler = AcousticEchoCanceler.create(audioSessionId);
			setEnabled(mEchoCanceler);
		}
		if (mNS) {
			mNoiseSuppressor = NoiseSuppressor.create(audioSessionId);
			setEnabled(mNoiseSuppressor);
		}
	}

	private static void setEnabled(AudioEffect effect) {
		if (effect != null && effect.setEnabled(true) != AudioEffect.SUCCESS) {
			Log.e(TAG, "Failed to enable " + effect.getDescriptor().name);
		}
	}

	public void release() {
		if (mEchoCanceler != null) {
			mEchoCanceler.release();
			mEchoCanceler = null;
		}
		if (mNoiseSuppressor != null) {
			mNoiseSuppressor.release();
			mNoiseSuppressor = null;
		}
	}
}
