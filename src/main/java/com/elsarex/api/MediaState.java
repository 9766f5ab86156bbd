/*
 * Holds the speakerphone, microphone-mute and Bluetooth SCO flags of a call and carries them
 * between processes as a Parcelable. writeToParcel writes each flag as int 1 or 0, and the private
 * constructor reads them back in the same order, so the two must change together.
 */
package com.elsarex.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio routes of the current call; two states are equal when every route is the same.
 */
public class MediaState implements Parcelable {
	public boolean isSpeakerphoneOn;
	public boolean isMicrophoneMute;
	public boolean isBluetoothScoOn;

	public MediaState() {
	}

	private MediaState(Parcel in) {
		isSpeakerphoneOn = in.readInt() == 1;
		isMicrophoneMute = in.readInt() == 1;
		isBluetoothScoOn = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(isSpeakerphoneOn ? 1 : 0);
		out.writeInt(isMicrophoneMute ? 1 : 0);
		out.writeInt(isBluetoothScoOn ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {
		public MediaState createFromParcel(Parcel in) {
			return new MediaState(in);
		}

		public MediaState[] newArray(int size) {
			return new MediaState[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MediaState)) {
			return false;
		}
		MediaState m = (MediaState) o;
		return m.isSpeakerphoneOn == isSpeakerphoneOn && m.isMicrophoneMute == isMicrophoneMute
				&& m.isBluetoothScoOn == isBluetoothScoOn;
	}

	@Override
	public int hashCode() {
		// Each flag has its own bit, so all eight states hash differently; speaker on with
		// Bluetooth on gives 1 + 4 = 5.
		return (isSpeakerphoneOn ? 1 : 0) + (isMicrophoneMute ? 2 : 0) + (isBluetoothScoOn ? 4 : 0);
	}
}
