/*
 * Shows and drives one SIP call screen, starting from the SipCallSession passed in the launching
 * intent under "call_info". onCreate binds to SipService and registers callStateReceiver. Each
 * CALL_CHANGED broadcast or service connection replaces callsInfo with service.getCalls() and runs
 * UpdateUIFromCallRunnable, which picks the main call through getPrioritaryCall, updates the views
 * and wake lock, and calls delayedQuit when the call ends. Buttons, dial pad keys and onTrigger
 * turn user actions into ISipService calls. The proximity listener, registered only between
 * onResume and onPause, hides the screen while something is near. delayedQuit finishes the
 * activity QUIT_DELAY ms later and broadcasts CALL_END.
 */
package com.elsarex.ui;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elsarex.R;
import com.elsarex.api.ISipService;
import com.elsarex.api.MediaState;
import com.elsarex.api.SipCallSession;
import com.elsarex.api.SipProfile;
import com.elsarex.service.SipService;
import com.elsarex.ui.incall.CallProximityManager;
import com.elsarex.ui.incall.IOnCallActionTrigger;
import com.elsarex.ui.incall.InCallMediaControl;
import com.elsarex.utils.DialingFeedback;
import com.elsarex.utils.Log;
import com.elsarex.utils.PreferencesProviderWrapper;
import com.elsarex.utils.keyguard.KeyguardWrapper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity displayed during a call
 */
public class CallingActivity extends ActivityGroup implements IOnCallActionTrigger, View.OnClickListener,
        CallProximityManager.ProximityDirector {

    /**
     * Hidden when the call timer starts (state 5) and shown again with the call_end text when the
     * call state becomes 0 or 6.
     */
    public TextView callStatus;
    /**
     * Started with its base reset to now on state 5, so it counts from that moment, and stopped on
     * state 0 or 6.
     */
    public Chronometer callTime;

    /**
     * Extra key under which case 15 of onTrigger passes the call id to PickupSipUri.
     */
    private static final String CALL_ID = "call_id";

    /**
     * The twelve dial pad key ids. initUI sets keyPressListener on each one without a null check,
     * so every id must exist in the santel_calling layout.
     */
    private static final int[] NUMBER_KEYID = {
            R.id.number_0,
            R.id.number_1,
            R.id.number_2,
            R.id.number_3,
            R.id.number_4,
            R.id.number_5,
            R.id.number_6,
            R.id.number_7,
            R.id.number_8,
            R.id.number_9,
            R.id.number_x,
            R.id.number_y
            };

    private ScrollView centerView;
    /**
     * The video branch of UpdateUIFromCallRunnable runs only when this is non-null.
     */
    private SurfaceView cameraPreview;
    private ViewGroup mainFrame;

    /**
     * Media state last applied by the MEDIA_CHANGED branch; it stays null until that branch first
     * stores one. shouldActivateProximity and onProximityTrackingChanged read it.
     */
    private MediaState lastMediaState;
    private DialingFeedback dialFeedback;

    /**
     * Created in onCreate and cancelled and nulled in onDestroy. When it is null, delayedQuit
     * finishes the activity at once instead of scheduling.
     */
    private Timer quitTimer;

    private KeyguardWrapper keyguardManager;
    private PowerManager powerManager;
    /**
     * Not reference counted, so one release undoes any number of acquires.
     * UpdateUIFromCallRunnable holds it only while the main call state is 1 to 4.
     */
    private PowerManager.WakeLock wakeLock;
    private PreferencesProviderWrapper prefsWrapper;
    private PowerManager.WakeLock videoWakeLock;

    private SensorManager mSensorManager;
    private Sensor mProximitySensor;

    /**
     * Taken from the initial session. initUI uses it to choose between the answer panel and the
     * end call button, and to choose how the remote number is parsed.
     */
    private boolean bIncall;
    private ISipService service;
    /**
     * Guards callsInfo and lastMediaState while the receiver replaces them and the UI runnable
     * iterates them.
     */
    private Object callMutex = new Object();
    /**
     * Starts as a one-element array holding the intent's session. Later it is replaced as a whole
     * by service.getCalls() and set to null on service disconnect, so every reader checks for null
     * first.
     */
    private SipCallSession[] callsInfo = null;

    /**
     * Read from the auto_detect_speaker preference. onTrigger cases 9 and 10 clear it, after which
     * proximity changes no longer switch the speaker.
     */
    private boolean useAutoDetectSpeaker = false;

    private RelativeLayout endCall = null;
    private RelativeLayout endCall2 = null;
    private RelativeLayout btReturn = null;
    private RelativeLayout receive_layout = null;
    private RelativeLayout btReceive = null;
    private RelativeLayout btReject = null;

    private ToggleButton btSilence = null;
    private Button btKeyboard = null;
    private ToggleButton btSpeaker = null;
    private TextView inputNumber = null;
    /**
     * Local toggle states for btSpeaker and btSilence. onClick flips them after each click,
     * whatever happened to the service call.
     */
    private boolean bSpeaker = false;
    private boolean bSilence = false;

    /**
     * Request codes for the PickupSipUri activities started in onTrigger cases 14 and 15.
     */
    private static final int PICKUP_SIP_URI_NEW_CALL = 1;
    private static final int PICKUP_SIP_URI_XFER = 0;

    /**
     * Static, so the last parsed number stays readable outside this instance. initUI loads it from
     * the callingNumber preference and may overwrite it.
     */
    public static String callingNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.santel_calling);

        // The launching intent must carry a SipCallSession under call_info. Without it, isIncoming
        // below throws.
        SipCallSession initialSipCallSession = getIntent().getParcelableExtra("call_info");
        synchronized (callMutex) {
            callsInfo = new SipCallSession[1];
            callsInfo[0] = initialSipCallSession;
        }

        // Set before initUI runs, because initUI branches on it.
        bIncall = initialSipCallSession.isIncoming();

        // Bind to service
        bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);

        // Ensure correct values
        prefsWrapper = new PreferencesProviderWrapper(this);

        // Wake lock used to keep the screen on while the call is set up

        powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        // Bright screen, wakes the device when acquired, and ON_AFTER_RELEASE keeps the screen on
        // briefly after release.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.elsarex.onIncomingCall");
        wakeLock.setReferenceCounted(false);

        // Routes key events to this activity even when no view has focus.
        takeKeyEvents(true);

        // Monitor call, media and ZRTP changes
        registerReceiver(callStateReceiver, new IntentFilter("com.elsarex.service.CALL_CHANGED"));
        // The same receiver is registered with three separate filters; onReceive tells them apart
        // by action. The single unregisterReceiver call in onDestroy removes all three
        // registrations.
        registerReceiver(callStateReceiver, new IntentFilter("com.elsarex.service.MEDIA_CHANGED"));

        registerReceiver(callStateReceiver, new IntentFilter("com.elsarex.service.SHOW_SAS"));

        // Monitor the proximity sensor
        mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        // Registered and unregistered in onResume and onPause rather than here.
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        keyguardManager = KeyguardWrapper.getKeyguardManager(this);

        dialFeedback = new DialingFeedback(this, true);

        // Lock the orientation to portrait if asked
        if (prefsWrapper.getPreferenceBooleanValue("prevent_screen_rotation")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (quitTimer == null) {
            // Named timer whose thread runs QuitTimerTask.
            quitTimer = new Timer("Quit-timer");
        }

        useAutoDetectSpeaker = prefsWrapper.getPreferenceBooleanValue("auto_detect_speaker");

        // Must run last, because initUI reads bIncall and callsInfo[0].
        initUI();
    }

    private void initUI() {

        receive_layout = (RelativeLayout) findViewById(R.id.receive_layout);
        endCall = (RelativeLayout) findViewById(R.id.btEndCall);
        endCall2 = (RelativeLayout) findViewById(R.id.btEndCall2);
        btReturn = (RelativeLayout) findViewById(R.id.btReturn);
        btSpeaker = (ToggleButton) findViewById(R.id.speaker);
        btSilence = (ToggleButton) findViewById(R.id.silence);
        btKeyboard = (Button) findViewById(R.id.keybroad);
        callStatus = (TextView) findViewById(R.id.call_status);
        callTime = (Chronometer) findViewById(R.id.call_time);
        btReceive = (RelativeLayout) findViewById(R.id.btReceive);
        btReject = (RelativeLayout) findViewById(R.id.btReject);

        btReceive.setOnClickListener(this);
        btReject.setOnClickListener(this);
        endCall.setOnClickListener(this);
        endCall2.setOnClickListener(this);
        btReturn.setOnClickListener(this);
        btSpeaker.setOnClickListener(this);
        btSilence.setOnClickListener(this);
        btKeyboard.setOnClickListener(this);

        inputNumber = (TextView) findViewById(R.id.call_number);

        // An incoming call shows the answer/reject panel. An outgoing call shows only the end call
        // button.
        if (bIncall) {
            receive_layout.setVisibility(View.VISIBLE);
            endCall.setVisibility(View.GONE);
        } else {
            receive_layout.setVisibility(View.GONE);
            endCall.setVisibility(View.VISIBLE);
        }

        // The saved number is only a starting value; both branches below may replace it.
        SharedPreferences sp = getSharedPreferences("callingNumber", MODE_PRIVATE);
        callingNumber = sp.getString("callingNumber", "");

        if (bIncall) {
            // Splits the remote contact on double quotes and keeps the last piece. Example:
            // "Alice" <sip:1001@host> gives "", "Alice" and " <sip:1001@host>", so the piece kept
            // is " <sip:1001@host>".
            String[] temp = callsInfo[0].getRemoteContact().split("\"");
            if (temp.length >= 1) {
                callingNumber = temp[temp.length - 1];
                Log.e("==============", callingNumber);
                if ((null == callingNumber || callingNumber.length() == 0) && temp.length > 1) {
                    callingNumber = temp[temp.length];
                    Log.e("==============", callingNumber);
                }
            }

        } else {
            // Outgoing call: uses the last session in the array, which initUI sees as the single
            // session from the intent.
            String str = callsInfo[callsInfo.length - 1].getRemoteContact();
            if (str.contains("@")) {
                String[] temp = str.split("@");
                // Drops the first five characters of the part before the first @. Example:
                // <sip:1001@host> gives <sip:1001 and then 1001. A contact without @ leaves
                // callingNumber as loaded from preferences.
                callingNumber = temp[0].substring(5, temp[0].length());
            }
        }

        // Example: <sip:1001@host> splits to <sip:1001, and dropping what runs to the end of <sip:
        // leaves 1001.
        if (callingNumber.contains("<sip:")) {
            String[] temp = callingNumber.split("@");
            callingNumber = temp[0];
            callingNumber = callingNumber.substring(callingNumber.indexOf("<sip:") + 5);
        }

        Log.e("==============", callingNumber);
        inputNumber.setText(callingNumber);

        // Every dial pad key shares one listener, which tells keys apart by view id.
        for (int keyid : NUMBER_KEYID) {
            View key = findViewById(keyid);
            key.setOnClickListener(keyPressListener);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Hangs up every known session and finishes at once, without the QUIT_DELAY wait used by
        // delayedQuit. If the service is not bound, no hangup is sent but the activity still
        // finishes.
        if (v == endCall || v == endCall2) {
            // End all calls
            if (callsInfo != null) {
                for (SipCallSession callInfo : callsInfo) {
                    try {
                        if (service != null) {
                            service.hangup(callInfo.getCallId(), 0);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            finish();
        } else if (v == btReturn) {
            // Hide the dial pad and show the main panel again
            RelativeLayout panel_dailer = (RelativeLayout) findViewById(R.id.panel_dailer);
            panel_dailer.setVisibility(View.GONE);
            RelativeLayout panel_main = (RelativeLayout) findViewById(R.id.panel_main);
            panel_main.setVisibility(View.VISIBLE);
            endCall.setVisibility(View.VISIBLE);
            RelativeLayout callbottom_layout_2 = (RelativeLayout) findViewById(R.id.callbottom_layout_2);
            callbottom_layout_2.setVisibility(View.GONE);
        } else if (v == btSpeaker) {
            // Toggle the speaker
            try {
                if (service == null) {
                    // not bound yet: nothing to route
                } else if (!bSpeaker) {
                    service.setSpeakerphoneOn(true);
                } else {
                    service.setSpeakerphoneOn(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Flipped even when the service is unbound or the call threw, so the flag tracks
            // clicks rather than confirmed routing.
            bSpeaker = !bSpeaker;
        } else if (v == btSilence) {
            // Turn on/off the silence
            try {
                if (service == null) {
                    // not bound yet: nothing to mute
                } else if (!bSilence) {
                    service.setMicrophoneMute(true);
                } else {
                    service.setMicrophoneMute(false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Flipped on every click, following the same rule as bSpeaker.
            bSilence = !bSilence;
        } else if (v == btKeyboard) {
            // Display dial interface
            RelativeLayout panel_main = (RelativeLayout) findViewById(R.id.panel_main);
            // Swaps the main panel for the dial pad, and the end call button for the second bottom
            // bar that holds endCall2 and btReturn.
            panel_main.setVisibility(View.GONE);
            RelativeLayout panel_dailer = (RelativeLayout) findViewById(R.id.panel_dailer);
            panel_dailer.setVisibility(View.VISIBLE);
            endCall.setVisibility(View.GONE);
            RelativeLayout callbottom_layout_2 = (RelativeLayout) findViewById(R.id.callbottom_layout_2);
            callbottom_layout_2.setVisibility(View.VISIBLE);
        } else if (v == btReceive) {
            // OnClick Reception button
            SipCallSession mainCall = getActiveCallInfo();
            // Action 2 answers the call in onTrigger.
            onTrigger(2, mainCall);
        } else if (v == btReject) {
            // On Click Reject button
            SipCallSession mainCall = getActiveCallInfo();
            // Action 4 hangs up the call in onTrigger.
            onTrigger(4, mainCall);
        }
    }

    private View.OnClickListener keyPressListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An id outside the switch keeps tel empty and both codes at 99, and those values
            // still go to onDtmf and checkDialTelLength.
            String tel = "";
            int keyCode = 99;
            int dtmfKeyTone = 99;
            switch (v.getId()) {
                case R.id.number_1:
                    keyCode = KeyEvent.KEYCODE_1;
                    dtmfKeyTone = 1;
                    tel = "1";
                    break;
                case R.id.number_2:
                    keyCode = KeyEvent.KEYCODE_2;
                    dtmfKeyTone = 2;
                    tel = "2";
                    break;
                case R.id.number_3:
                    keyCode = KeyEvent.KEYCODE_3;
                    dtmfKeyTone = 3;
                    tel = "3";
                    break;
                case R.id.number_4:
                    keyCode = KeyEvent.KEYCODE_4;
                    dtmfKeyTone = 4;
                    tel = "4";
                    break;
                case R.id.number_5:
                    keyCode = KeyEvent.KEYCODE_5;
                    dtmfKeyTone = 5;
                    tel = "5";
                    break;
                case R.id.number_6:
                    keyCode = KeyEvent.KEYCODE_6;
                    dtmfKeyTone = 6;
                    tel = "6";
                    break;
                case R.id.number_7:
                    keyCode = KeyEvent.KEYCODE_7;
                    dtmfKeyTone = 7;
                    tel = "7";
                    break;
                case R.id.number_8:
                    keyCode = KeyEvent.KEYCODE_8;
                    dtmfKeyTone = 8;
                    tel = "8";
                    break;
                case R.id.number_9:
                    keyCode = KeyEvent.KEYCODE_9;
                    dtmfKeyTone = 9;
                    tel = "9";
                    break;
                case R.id.number_x:
                    keyCode = KeyEvent.KEYCODE_STAR;
                    // Star and pound use feedback tones 10 and 11; each digit key uses its own
                    // value.
                    dtmfKeyTone = 10;
                    tel = "*";
                    break;
                case R.id.number_0:
                    keyCode = KeyEvent.KEYCODE_0;
                    dtmfKeyTone = 0;
                    tel = "0";
                    break;
                case R.id.number_y:
                    keyCode = KeyEvent.KEYCODE_POUND;
                    dtmfKeyTone = 11;
                    tel = "#";
                    break;
                default:
                    break;
            }

            // Tones always go to the first session in callsInfo, not to the one chosen by
            // getActiveCallInfo. Without a session there is no call (-1).
            onDtmf(callsInfo == null || callsInfo.length == 0 ? -1 : callsInfo[0].getCallId(), keyCode, dtmfKeyTone);
            // Passes the current text as the prefix, so the key's character is appended to what is
            // shown.
            checkDialTelLength(inputNumber.getText().toString(), tel);
        }
    };

    /**
     * preNumber is the displayed text and number is the new character. The text size is chosen
     * from the length before appending. Example: 12 characters gives 20dp, and the 13th is then
     * appended. At 25 characters or more, input is ignored.
     */
    private void checkDialTelLength(String preNumber, String number) {
        String tel = inputNumber.getText().toString();
        int len = tel.length();

        if (len >= 25) {
            return;
        }

        if (len >= 17) {
            inputNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        } else if (len >= 11) {
            inputNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        } else {
            inputNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        }

        tel = preNumber + number;
        inputNumber.setText(tel);
    }

    /**
     * Does nothing when unbound or when id is -1. Feedback is given only after sendDtmf returns;
     * if sendDtmf throws a RemoteException, no tone plays.
     */
    public void onDtmf(int id, int keyCode, int dtmfKeyTone) {
        if (service == null || id == -1) {
            return;
        }

        try {
            service.sendDtmf(id, keyCode);
            dialFeedback.giveFeedback(dtmfKeyTone);
        } catch (RemoteException e) {
            // Gently fail
        }

    }

    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        // Broadcast receiver to handle call, media and ZRTP changes
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so onReceive runs on the main thread. runOnUiThread
            // then runs its runnable immediately, inside the synchronized block, and the
            // runnable's own lock on callMutex re-enters.
            String action = intent.getAction();
            if (action.equals("com.elsarex.service.CALL_CHANGED")) {
                if (service != null) {
                    try {
                        synchronized (callMutex) {
                            // Replaces the whole session list under callMutex, so the UI runnable
                            // never sees a partly built array.
                            callsInfo = service.getCalls();
                            runOnUiThread(new UpdateUIFromCallRunnable());
                        }
                    } catch (RemoteException e) {
                        // Service is dead, we will be dismissed
                    }
                }
            } else if (action.equals("com.elsarex.service.MEDIA_CHANGED")) {
                if (service != null) {
                    try {
                        MediaState mediaState = service.getCurrentMediaState();
                        synchronized (callMutex) {
                            // Rebuilds the UI only when the media state differs from the last one
                            // applied, so repeated identical broadcasts do nothing.
                            if (!mediaState.equals(lastMediaState)) {
                                lastMediaState = mediaState;
                                runOnUiThread(new UpdateUIFromMediaRunnable());
                            }
                        }
                    } catch (RemoteException e) {
                        // Service is dead, we will be dismissed
                    }
                }
            } else if (action.equals("com.elsarex.service.SHOW_SAS")) {
                // The broadcast carries the call and its SAS text; the SAS text comes under
                // EXTRA_SUBJECT.
                SipCallSession call = intent.getParcelableExtra("call_info");
                String sas = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                runOnUiThread(new ShowZRTPInfoRunnable(call, sas));
            }

        }
    };
    private boolean serviceConnected = false;
    private ServiceConnection connection = new ServiceConnection() {
        // Connect to sip service
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // Runs on the main thread once binding completes. It takes the service's session list
            // in place of the intent's single session.
            service = ISipService.Stub.asInterface(binder);
            try {
                callsInfo = service.getCalls();
                serviceConnected = true;
                // Refreshes the UI right away, so a call that changed before binding is shown
                // correctly.
                runOnUiThread(new UpdateUIFromCallRunnable());
                runOnUiThread(new UpdateUIFromMediaRunnable());
            } catch (RemoteException e) {
                // Nothing to do
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Clearing the list makes readers see no calls until the service reconnects.
            serviceConnected = false;
            callsInfo = null;
        }
    };


    /**
     * Rebuilds the screen from callsInfo: it counts live calls, chooses the main call, and acts on
     * that call's state.
     */
    private class UpdateUIFromCallRunnable implements Runnable {
        @SuppressLint("Wakelock")
        @Override
        public void run() {
            // mainsCalls counts live calls that are not held locally, and inactiveCalls counts
            // live calls held locally. video is set if any live call has video.
            SipCallSession mainCallInfo = null;
            boolean video = false;
            int mainsCalls = 0;
            int inactiveCalls = 0;

            // Grab record of each call
            synchronized (callMutex) {
                if (callsInfo != null) {
                    for (SipCallSession callInfo : callsInfo) {
                        if (!callInfo.isAfterEnded()) {
                            if (callInfo.isLocalHeld()) {
                                inactiveCalls++;
                            } else {
                                mainsCalls++;
                            }

                            if (callInfo.mediaHasVideo()) {
                                video = true;
                            }
                        }

                        // Every session, ended ones included, goes through getPrioritaryCall.
                        // Ended sessions can still be chosen when nothing live is present.
                        mainCallInfo = getPrioritaryCall(callInfo, mainCallInfo);

                    }
                }
            }

            if (mainCallInfo != null) {
                int state = mainCallInfo.getCallState();
                // Only states 2, 5, 0 and 6 change views here; the others fall through to the wake
                // lock rule.
                switch (state) {
                    case 1:
                        break;
                    case 2:
                        // State 2 shows the answer panel, whichever way the call started.
                        receive_layout.setVisibility(View.VISIBLE);
                        endCall.setVisibility(View.GONE);
                        break;
                    case 3:
                        break;
                    case 4:
                        break;
                    case 5:
                        // Call starting
                        callStatus.setVisibility(View.GONE);
                        callTime.setVisibility(View.VISIBLE);
                        callTime.start();
                        // The base is reset after start, so the displayed time counts from this
                        // update.
                        callTime.setBase(SystemClock.elapsedRealtime());
                        Log.e("======call time start:", callTime.getText().toString());
                        break;
                    case 0:
                    case 6:
                        // Call ending
                        callStatus.setVisibility(View.VISIBLE);
                        callTime.setVisibility(View.GONE);
                        callTime.stop();
                        callStatus.setText(SantelApplication.appInstance.getString(R.string.call_end));
                        // Clears the saved number so the next call screen does not load it.
                        SharedPreferences sp = getSharedPreferences("callingNumber", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("callingNumber", "");
                        editor.commit();
                        // If ACCOUNT_TYPE is NONE, or absent since the default is NONE, the
                        // account row at SantelApplication.accountId is deleted through the
                        // content resolver.
                        if (SantelApplication.Preferences.getString("ACCOUNT_TYPE", "NONE").equals("NONE")) {
                            getContentResolver().delete(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, SantelApplication.accountId), null, null);
                        }
                        // Returns early, skipping the wake lock, video and call-count steps below.
                        delayedQuit();
                        return;
                    default:
                        break;
                }

                // Keep the screen awake only while the call is being set up
                if (state >= 1 && state <= 4 && wakeLock != null) {
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                } else if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }

            
            // Shows the preview and holds the video wake lock while any live call has video;
            // otherwise it releases the lock and detaches the window.
            if (cameraPreview != null) {
                cameraPreview.setVisibility(video ? View.VISIBLE : View.GONE);
                if (video) {
                    if (videoWakeLock != null) {
                        videoWakeLock.acquire();
                    }
                    SipService.setVideoWindow(-1, cameraPreview, true);
                } else {
                    if (videoWakeLock != null && videoWakeLock.isHeld()) {
                        videoWakeLock.release();
                    }
                    SipService.setVideoWindow(-1, null, true);
                }
            }

            // No live call is left. This also covers a null or empty callsInfo, so a lost session
            // list leads to the quit path too.
            if (mainsCalls + inactiveCalls == 0) {
                delayedQuit();
            }
        }
    }

    /**
     * Its run body is empty, so media broadcasts have no visible effect here beyond updating
     * lastMediaState.
     */
    private class UpdateUIFromMediaRunnable implements Runnable {
        @Override
        public void run() {
        }
    }

    /**
     * Dialog for a SAS from a SHOW_SAS broadcast. The same object is the dialog's button listener,
     * so it keeps the call whose SAS is shown.
     */
    private class ShowZRTPInfoRunnable implements Runnable, DialogInterface.OnClickListener {
        // Popup display of zrtp information when those infos are available and retrieved from
        // background
        private SipCallSession callSession;
        private String sasString;

        public ShowZRTPInfoRunnable(SipCallSession call, String sas) {
            callSession = call;
            sasString = sas;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Positive reports the SAS as verified for the broadcast's call, not for the main
            // call. Negative only dismisses.
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                if (service != null) {
                    try {
                        service.zrtpSASVerified(callSession.getCallId());
                    } catch (RemoteException e) {
                        // Ignore here
                    }
                    dialog.dismiss();
                }
            } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            }
        }

        @Override
        public void run() {
            // Runs on the UI thread through runOnUiThread, as required for showing a dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(CallingActivity.this);
            Resources r = CallingActivity.this.getResources();
            builder.setTitle("ZRTP supported by remote party");
            builder.setMessage("Do you confirm the SAS : " + sasString);
            builder.setPositiveButton(r.getString(R.string.yes), this);
            builder.setNegativeButton(r.getString(R.string.no), this);
            AlertDialog backupDialog = builder.create();
            backupDialog.show();
        }
    }

    private class QuitTimerTask extends TimerTask {
        // Task used to delay destruction of call window
        @Override
        public void run() {
            // Runs on the Quit-timer thread QUIT_DELAY ms after delayedQuit scheduled it.
            CallingActivity.this.finish();
        }
    }

    /**
     * Picks the main call from the current list without taking callMutex. It returns null when the
     * list is null or empty.
     */
    private SipCallSession getActiveCallInfo() {
        SipCallSession mainCallInfo = null;

        if (callsInfo == null) {
            return null;
        }
        for (SipCallSession callInfo : callsInfo) {
            mainCallInfo = getPrioritaryCall(callInfo, mainCallInfo);
        }
        return mainCallInfo;
    }

    /**
     * Returns whichever of ref and comp should win; folded over a list, it yields the main call. A
     * non-null ref replaces a null comp. An ended ref never replaces a set comp. A live ref
     * replaces an ended comp, and a live unheld ref replaces a held comp. Between two live unheld
     * calls, the earlier or equal start wins. Example: unheld A at start 200, then unheld B at
     * start 100, gives B. If both started at 100, the later one in the list wins because of <=.
     */
    private SipCallSession getPrioritaryCall(SipCallSession ref, SipCallSession comp) {
        // Retrieve in a context of multiple call the most interesting one
        if (ref != null) {
            if (comp == null) {
                comp = ref;
            } else if (!ref.isAfterEnded()) {
                if (comp.isAfterEnded()) {
                    comp = ref;
                } else if (!ref.isLocalHeld()) {
                    if (comp.isLocalHeld()) {
                        comp = ref;
                    } else if (ref.getCallStart() <= comp.getCallStart()) {
                        comp = ref;
                    }
                }
            }
        }
        return comp;
    }

    /**
     * Each call schedules its own QuitTimerTask and sends its own CALL_END broadcast. A call after
     * onDestroy, when quitTimer is null, finishes at once.
     */
    private synchronized void delayedQuit() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (quitTimer != null) {
            quitTimer.schedule(new QuitTimerTask(), QUIT_DELAY);
        } else {
            finish();
        }

        // Send a broadcast for whom could be concerned of call finished
        // Only receivers holding android.permission.USE_SIP get this broadcast, and it is sent
        // every time this method runs.
        sendBroadcast(new Intent("com.elsarex.service.CALL_END"), android.Manifest.permission.USE_SIP);

    }

    /**
     * Delay in milliseconds passed to Timer.schedule.
     */
    private static final int QUIT_DELAY = 3000;

    @Override
    protected void onDestroy() {

        // Cancelling stops a pending QuitTimerTask from running after destruction. Nulling the
        // field sends later delayedQuit calls down the immediate finish branch.
        if (quitTimer != null) {
            quitTimer.cancel();
            quitTimer.purge();
            quitTimer = null;
        }
        try {
            // Throws IllegalArgumentException if the connection is not bound; that is caught here.
            unbindService(connection);
        } catch (Exception e) {
            // doesn't matter
        }
        service = null;

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // wl and kl exist only after the proximity listener has fired at least once; wakeAndUnlock
        // creates both together.
        if (wl != null) {
            wl.release();
            kl.reenableKeyguard();
        }

        try {
            unregisterReceiver(callStateReceiver);
        } catch (IllegalArgumentException e) {
            //Nothing to do here, probably already unattached
        }

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldActivateProximity() {
        // Bluetooth SCO, or a speaker left on without auto detection, means the phone is not held
        // to the ear, so proximity stays off.
        if (lastMediaState != null) {
            // If bluetooth off and no speaker
            if (lastMediaState.isBluetoothScoOn || (lastMediaState.isSpeakerphoneOn && !useAutoDetectSpeaker)) {
                return false;
            }

        }

        if (callsInfo == null) {
            return false;
        }

        // An active call is existing on sip service
        boolean result = true;
        int callCount = 0;
        // Any video session turns proximity off. Every live session must be in state 5, 4 or 1, or
        // in state 3 when outgoing. Example: live calls in states 5 and 2 give false.
        for (SipCallSession callInfo : callsInfo) {
            if (callInfo.mediaHasVideo()) {
                return false;
            }
            if (!callInfo.isAfterEnded()) {
                int state = callInfo.getCallState();
                result &= (state == 5 || state == 4 || state == 1 || (state == 3 && !callInfo.isIncoming()));
                callCount++;
            }
        }

        // With no live call, proximity stays off even though result began as true.
        if (callCount == 0) {
            result = false;
        }

        return result;
    }

    @Override
    public void onProximityTrackingChanged(boolean acquired) {
        // Only do this if automatic switch is asked
        if (useAutoDetectSpeaker) {
            if (service == null) {
                return;
            }
            if (acquired) {
                if (lastMediaState == null || lastMediaState.isSpeakerphoneOn) {
                    try {
                        service.setSpeakerphoneOn(false);
                    } catch (RemoteException e) {
                        // Nothing to do here
                    }
                }
            } else {
                if (lastMediaState == null || !lastMediaState.isSpeakerphoneOn) {
                    try {
                        service.setSpeakerphoneOn(true);
                    } catch (RemoteException e) {
                        // Nothing to do here
                    }
                }
            }
        }
    }

    SensorEventListener mProximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Proximity readings below 1.0 count as near.
            if (event.values[0] < 1.0f) {
                // The object is close to the sensor
                wakeAndUnlock(true);
            } else {
                wakeAndUnlock(false);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor arg0, int arg1) {
        }
    };

    // Made once, so that far releases and re-enables the same locks that near took
    private PowerManager.WakeLock wl;
    private KeyguardManager.KeyguardLock kl;

    /**
     * Creates wl and kl on first use only. Every call acquires wl; near keeps it held, and far
     * releases it. Because wl is not reference counted, one release undoes repeated acquires.
     */
    private void wakeAndUnlock(boolean b) {
        // Get WakeLock pointers
        if (wl == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            wl.setReferenceCounted(false);
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            kl = km.newKeyguardLock("unLock");
        }

        wl.acquire();

        if (b) {
            // Something is near: hide the call screen
            findViewById(R.id.santel_calling).setVisibility(View.GONE);
            kl.disableKeyguard();
        } else {
            // Nothing near: show the call screen again
            findViewById(R.id.santel_calling).setVisibility(View.VISIBLE);
            // Shows the layout again and restores the keyguard, then lets the screen lock go.
            kl.reenableKeyguard();
            wl.release();

        }
    }

    @Override
    protected void onPause() {
        // Pairs with onResume, so proximity hiding happens only while this activity is in the
        // foreground.
        mSensorManager.unregisterListener(mProximityListener, mProximitySensor);
        super.onPause();
    }

    @Override
    protected void onResume() {
        mSensorManager.registerListener(mProximityListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }

    /**
     * When a certain action is triggered
     */
    @Override
    public void onTrigger(int whichAction, final SipCallSession call) {
        // Ignores actions with no session or with call id -1.
        if (call == null || call.getCallId() == -1) {
            return;
        }

        switch (whichAction) {
            case 2: {
                try {
                    if (service != null) {
                        boolean shouldHoldOthers = false;
                        // Decided from the session as passed in, before answering changes it.
                        if (call.isBeforeConfirmed()) {
                            shouldHoldOthers = true;
                        }
                        // Answer call
                        service.answer(call.getCallId(), 200);
                        // Hold other active calls if any
                        if (shouldHoldOthers && callsInfo != null) {
                            for (SipCallSession callInfo : callsInfo) {
                                // Holds each other session in state 5 that is not already held
                                // locally, so only the answered call stays active.
                                if (5 == callInfo.getCallState() && !callInfo.isLocalHeld() && callInfo.getCallId() != call.getCallId()) {
                                    service.hold(callInfo.getCallId());
                                }
                            }
                        }
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 1:
            // Actions 1 and 4 both hang up only this call and leave others alone; the screen
            // closes later through UpdateUIFromCallRunnable.
            case 4: {
                // Hang up this call
                try {
                    if (service != null) {
                        service.hangup(call.getCallId(), 0);
                    }
                } catch (RemoteException e) {
                    // Can't do much more
                }
                break;
            }
            case 5: {
                try {
                    if (service != null) {
                        service.setMicrophoneMute(true);
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 6: {
                try {
                    if (service != null) {
                        service.setMicrophoneMute(false);
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 8: {
                try {
                    if (service != null) {
                        service.setBluetoothOn(false);
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 7: {
                try {
                    if (service != null) {
                        service.setBluetoothOn(true);
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 10: {
                try {
                    if (service != null) {
                        // Choosing a speaker route by hand turns off auto detection, so later
                        // proximity changes leave the route alone.
                        useAutoDetectSpeaker = false;
                        service.setSpeakerphoneOn(false);
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 9: {
                try {
                    if (service != null) {
                        useAutoDetectSpeaker = false;
                        service.setSpeakerphoneOn(true);
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 12: {
                try {
                    if (service != null) {
                        // Media status 2 or 0 leads to a reinvite; any other status puts the call
                        // on hold.
                        if (call.getMediaStatus() == 2 || call.getMediaStatus() == 0) {
                            // Have to reinvite to re-establish RTP communication
                            service.reinvite(call.getCallId(), true);
                        } else {
                            // Hold
                            service.hold(call.getCallId());
                        }
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 13: {
                startActivity(new Intent(this, InCallMediaControl.class));
                break;
            }
            case 14: {
                Intent it = new Intent(this, PickupSipUri.class);
                startActivityForResult(it, PICKUP_SIP_URI_NEW_CALL);
                break;
            }
            case 15: {
                Intent it = new Intent(this, PickupSipUri.class);
                it.putExtra(CALL_ID, call.getCallId());
                // Passes the call id so the picked URI can be used to transfer this call.
                startActivityForResult(it, PICKUP_SIP_URI_XFER);
                break;
            }
            case 16: {
                final ArrayList<SipCallSession> potentialsCalls = new ArrayList<SipCallSession>();
                if (callsInfo != null) {
                    // Build potential call to replace
                    for (SipCallSession remoteCall : callsInfo) {
                        // Candidates are the other ongoing sessions; the call itself is excluded
                        // by id.
                        if (remoteCall.getCallId() != call.getCallId() && remoteCall.isOngoing()) {
                            potentialsCalls.add(remoteCall);
                        }
                    }
                }

                // Open a popup to display choices
                if (potentialsCalls.size() > 0) {
                    // Build dialog
                    AlertDialog.Builder builder;

                    builder = new AlertDialog.Builder(this);
                    CharSequence[] items = new CharSequence[potentialsCalls.size()];
                    for (int i = 0; i < potentialsCalls.size(); i++) {
                        // The dialog rows follow the order of potentialsCalls, so the clicked
                        // index selects the same session in xferReplace.
                        items[i] = potentialsCalls.get(i).getRemoteContact();
                    }

                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (service != null) {
                                try {
                                    service.xferReplace(call.getCallId(), potentialsCalls.get(which).getCallId(), 1);
                                } catch (RemoteException e) {
                                    // Nothing to do
                                }
                            }
                            dialog.dismiss();
                            return;
                        }
                    }).setCancelable(true).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Shown only when a candidate exists; with none, action 16 does nothing.
                    builder.show();
                }
                break;
            }
            case 17: {
                try {
                    if (service != null) {
                        service.startRecording(call.getCallId(), 3);
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 18: {
                try {
                    if (service != null) {
                        service.stopRecording(call.getCallId());
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 20:
            case 21: {
                try {
                    if (service != null) {
                        Bundle opts = new Bundle();
                        // Action 20 asks for video and action 21 asks for none, both through the
                        // same option key.
                        opts.putBoolean("opt_call_video", whichAction == 20);
                        service.updateCallOptions(call.getCallId(), opts);
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 22: {
                try {
                    if (service != null) {
                        service.zrtpSASVerified(call.getCallId());
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            case 23: {
                try {
                    if (service != null) {
                        service.zrtpSASRevoke(call.getCallId());
                    }
                } catch (RemoteException e) {
                    // Nothing to do
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDisplayVideo(boolean display) {
    }
}
