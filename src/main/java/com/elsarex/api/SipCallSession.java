/*
 * Holds one call's app-side id, state, media status, remote party, direction, video flag and start
 * time, and carries them between processes as a Parcelable; the query methods at the end read
 * callState and mediaStatus against the numbering in the class comment.
 */
package com.elsarex.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call as the SIP service sees it. States: 0 null, 1 calling, 2 incoming, 3 early,
 * 4 connecting, 5 confirmed, 6 disconnected. Media status: 0 none, 1 active, 2 local hold,
 * 3 remote hold. The remote contact has the form &lt;sip:1001@host&gt;.
 */
public class SipCallSession implements Parcelable {
	/**
	 * -1 marks a session that has not been given an id yet.
	 */
	public int callId = -1;
	public int callState = 0;
	public int mediaStatus = 0;
	public String remoteContact = "";
	public boolean incoming;
	public boolean hasVideo;
	public long callStart;

	public SipCallSession() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a new field must go in the same
	 * place in both.
	 */
	private SipCallSession(Parcel in) {
		callId = in.readInt();
		callState = in.readInt();
		mediaStatus = in.readInt();
		remoteContact = in.readString();
		incoming = in.readInt() == 1;
		hasVideo = in.readInt() == 1;
		callStart = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(callId);
		out.writeInt(callState);
		out.writeInt(mediaStatus);
		out.writeString(remoteContact);
		out.writeInt(incoming ? 1 : 0);
		out.writeInt(hasVideo ? 1 : 0);
		out.writeLong(callStart);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in);
		}

		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};

	public int getCallId() {
		return callId;
	}

	public int getCallState() {
		return callState;
	}

	public int getMediaStatus() {
		return mediaStatus;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public boolean mediaHasVideo() {
		return hasVideo;
	}

	public long getCallStart() {
		return callStart;
	}

	public boolean isAfterEnded() {
		return callState == 6;
	}

	public boolean isBeforeConfirmed() {
		// A fresh session in state 0 also counts as before confirmed.
		return callState < 5;
	}

	public boolean isOngoing() {
		// Excludes 0 and 6, so only calling through confirmed counts as ongoing.
		return callState >= 1 && callState <= 5;
	}

	public boolean isLocalHeld() {
		return mediaStatus == 2;
	}
}
