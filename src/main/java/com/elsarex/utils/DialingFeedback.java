package com.elsarex.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the DTMF tone of a key: 0-9 for the digits, 10 for * and 11 for #.
 */
public class DialingFeedback {
	private static final int TONE_LENGTH_MS = 150;
	private final boolean inCall;
	private ToneGenerator toneGenerator;

	public DialingFeedback(Context context, boolean inCall) {
		this.inCall = inCall;
	}

	public void resume() {
		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF, 80);
		}
	}

	public void giveFeedback(int tone) {
		resume();
		// ToneGenerator.TONE_DTMF_0..9 are 0..9, TONE_DTMF_S (*) is 10 and TONE_DTMF_P (#) is 11.
		toneGenerator.startTone(tone, TONE_LENGTH_MS);
	}
}
