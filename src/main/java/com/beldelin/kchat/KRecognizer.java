/*
 * Feeds audio that native code writes into a cloud speech recognizer and reports text and errors
 * back to native code. initRecognizer sets up the SDK with an app id, and createRecognizer
 * configures the recognizer for supplied audio and shares a direct buffer with native code. start
 * opens a session, writeAudio forwards the first size bytes of that buffer, and stop or cancel
 * ends it. All state is static, so one recognizer serves the whole process, and result fragments
 * collect in mText until the last one arrives.
 */
package com.beldelin.kchat;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.nio.ByteBuffer;

public class KRecognizer {
	private static final String TAG = "KChat";
	
	private static SpeechRecognizer mSpeechRecognizer = null;
	private static RecognizerListener mRecognizerListener = null;
	private static ByteBuffer mByteBuffer = null;
	private static boolean mWorking = false;
	private static String mText = "";
	
	public static void initRecognizer(Context context, String recognizerAppId){
		Log.d(TAG, "Recognizer init, appid: " + recognizerAppId);
		SpeechUtility.createUtility(context, "appid=" + recognizerAppId);
	}
	
	public static void createRecognizer(Context context, int sampleRate, String lang){
		Log.d(TAG, "Recognizer create, samplerate: " + sampleRate + ", lang: " + lang);
		
		// Must run before start, stop or cancel, which use this recognizer without a null check.
		mSpeechRecognizer = SpeechRecognizer.createRecognizer(context, null);
		mSpeechRecognizer.setParameter("domain", "iat");
		mSpeechRecognizer.setParameter("asr_nbest", "1");
		mSpeechRecognizer.setParameter("asr_wbest", "1");
		mSpeechRecognizer.setParameter("asr_ptt", "0");
		mSpeechRecognizer.setParameter("vad_enable", "0");
		// Audio is supplied through writeAudio instead of the microphone.
		mSpeechRecognizer.setParameter("audio_source", "-1");
		mSpeechRecognizer.setParameter("result_type", "plain");
		mSpeechRecognizer.setParameter("language", lang);
		mSpeechRecognizer.setParameter("sample_rate", "" + sampleRate);
		
		mRecognizerListener = new RecognizerListener(){
			@Override
			public void onBeginOfSpeech(){
			}
			
			@Override
			public void onEndOfSpeech(){
			}
			
			@Override
			public void onError(SpeechError speechError){
				nativeOnError(speechError.getErrorCode(), speechError.getPlainDescription(true));
			}
			
			@Override
			public void onEvent(int arg0, int arg1, int arg2, Bundle arg3){
			}
			
			@Override
			public void onResult(RecognizerResult recognizerResult, boolean isLast){
				String text = recognizerResult.getResultString();
				Log.d(TAG, text);
				// Empty fragments are skipped and others are joined with a comma, so "hello" then
				// "world" give "hello, world".
				if(text.length() > 0){
					if(mText.length() > 0){
						mText += ", ";
					}
					mText += text;
				}
				// Only the last fragment sends the joined text to native code, and mText is then
				// reset for the next session.
				if(isLast){
					nativeOnResult(mText);
					mText = "";
				}
			}
			
			@Override
			public void onVolumeChanged(int arg0, byte[] arg1){
			}
		};
		
		// 200 ms of 16-bit mono audio.
		mByteBuffer = ByteBuffer.allocateDirect(sampleRate / 5 * 2);
		nativeCacheDirectBufferAddress(mByteBuffer);
	}
	
	public static boolean start(){
		// A session already listening is left alone and false is returned.
		if(mSpeechRecognizer.isListening()){
			return false;
		} else{
			mWorking = true;
			mText = "";
			mSpeechRecognizer.startListening(mRecognizerListener);
			return true;
		}
	}
	
	public static void stop(){
		// Cleared first so writeAudio stops forwarding audio even if the recognizer is no longer
		// listening.
		mWorking = false;
		if(mSpeechRecognizer.isListening()){
			mSpeechRecognizer.stopListening();
		}
	}
	
	public static void cancel(){
		if(mWorking){
			mWorking = false;
			if(mSpeechRecognizer.isListening()){
				mSpeechRecognizer.cancel();
			}
		}
	}
	
	public static void writeAudio(int size){
		if(mWorking){
			byte[] audio = new byte[size];
			((ByteBuffer) mByteBuffer.duplicate().clear()).get(audio);
			mSpeechRecognizer.writeAudio(audio, 0, size);
		}
	}
	
	private static native void nativeCacheDirectBufferAddress(ByteBuffer byteBuffer);
	private static native void nativeOnResult(String strResult);
	private static native void nativeOnError(int errorCode, String errorString);
}
