package com.elsarex.ui.incall;

/**
 * The proximity sensor's use during a call.
 */
public class CallProximityManager {
	public interface ProximityDirector {
		boolean shouldActivateProximity();

		void onProximityTrackingChanged(boolean acquired);
	}
}
