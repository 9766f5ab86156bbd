package com.elsarex.api;

import android.os.Bundle;
import com.elsarex.api.MediaState;
import com.elsarex.api.SipCallSession;

interface ISipService {
	void sipStart();
	void makeCallWithOptions(String callee, int accountId, in Bundle options);
	void ignoreNextOutgoingCallFor(String number);
	void hangup(int callId, int status);
	void answer(int callId, int status);
	void hold(int callId);
	void reinvite(int callId, boolean unhold);
	void xferReplace(int callId, int otherCallId, int options);
	void sendDtmf(int callId, int keyCode);
	SipCallSession[] getCalls();
	MediaState getCurrentMediaState();
	void setSpeakerphoneOn(boolean on);
	void setMicrophoneMute(boolean on);
	void setBluetoothOn(boolean on);
	void startRecording(int callId, int way);
	void stopRecording(int callId);
	void updateCallOptions(int callId, in Bundle options);
	void zrtpSASVerified(int callId);
	void zrtpSASRevoke(int callId);
}
