/*
 * Integer codes for how incoming and outgoing calls ended, numbered 1000 to 1003.
 */
package com.elsarex.ui.constant;

public class CallStatus {
	public static final int CALL_STATUS_IN_SUCCESS = 1000;
	public static final int CALL_STATUS_OUT_SUCCESS = 1001;
	public static final int CALL_STATUS_IN_MISS = 1002;
	public static final int CALL_STATUS_OUT_FAILED = 1003;

}
