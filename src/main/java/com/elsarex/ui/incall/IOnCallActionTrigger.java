package com.elsarex.ui.incall;

import com.elsarex.api.SipCallSession;

/**
 * Receives the actions of the in-call screen: 1 and 4 hang up, 2 answers, 5 and 6 mute and unmute.
 */
public interface IOnCallActionTrigger {
	void onTrigger(int whichAction, SipCallSession call);

	void onDisplayVideo(boolean display);
}
