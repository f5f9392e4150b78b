/*
 * Wraps the system AudioManager to take and give up music-stream audio focus for a listener held
 * weakly, and to switch output between speaker mode and in-call earpiece mode.
 */
package com.telnevia.b2s.course;

import android.content.Context;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

/**
 *	操作其他音频（如手机铃声、音乐播放器声音等）的控制
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private Context context;
	private AudioManager audioManager;
	/**
	 * Held weakly; once the listener is collected, requestFocus and abandonFocus return false
	 * without calling AudioManager.
	 */
	private WeakReference<AudioManager.OnAudioFocusChangeListener> focusListenerRef;

	public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener focusListener) {
		this.context = context;
		this.focusListenerRef = new WeakReference<AudioManager.OnAudioFocusChangeListener>(focusListener);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * 请求音频焦点
	 */
	public boolean requestFocus() {
		// Focus is registered for the passed listener, not for this helper, so onAudioFocusChange
		// below runs only if this object is that listener.
		if (focusListenerRef != null && focusListenerRef.get() != null) {
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(focusListenerRef.get(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		return false;
	}

	/**
	 * 释放音频焦点
	 */
	public boolean abandonFocus() {
		if (focusListenerRef != null && focusListenerRef.get() != null) {
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(focusListenerRef.get());
		}
		return false;
	}

	/**
	 * 其他声音获得焦点
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		// On a permanent loss focus is released; transient losses are ignored.
		case AudioManager.AUDIOFOCUS_LOSS:
			abandonFocus();
			break;

		default:
			break;
		}
	}

	public void useSpeaker() {
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);
		audioManager.setBluetoothScoOn(false);
	}

	/**
	 * In-call mode with the speaker off; Bluetooth SCO is switched on here and off in useSpeaker.
	 */
	public void useEarpiece() {
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(false);
		audioManager.setBluetoothScoOn(true);
	}
}
