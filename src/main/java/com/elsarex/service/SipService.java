/*
 * Acts as a SIP user agent on the JAIN SIP stack and serves it to the app through the ISipService
 * binder. Binder calls, broadcasts and stack callbacks are all posted to the single-thread
 * executor sip, so calls, media and the account and registration fields need no locks. Each Call
 * pairs a SipCallSession that screens read with the transactions and dialog that carry it;
 * setState moves it through the states, logs it when it ends and broadcasts CALL_CHANGED.
 * ensureStack must run before any message is built, since it creates the factories and picks the
 * local address and port.
 */
package com.elsarex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import com.elsarex.R;
import com.elsarex.api.ISipService;
import com.elsarex.api.MediaState;
import com.elsarex.api.SipCallSession;
import com.elsarex.api.SipProfile;
import com.elsarex.db.DBProvider;
import com.elsarex.ui.CallingActivity;
import com.elsarex.ui.SantelApplication;
import com.elsarex.ui.constant.CallStatus;
import com.elsarex.utils.Log;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

/**
 * The SIP user agent: registers the active account, places, answers and ends calls over UDP.
 * All SIP work runs on one thread. The audio stream is a device part that is not rebuilt here:
 * the SDP offers audio, and no RTP flows.
 */
public class SipService extends Service implements SipListener {
	private static final String TAG = "SipService";
	private static final String APPLICATION = "application";

	/** One call with the SIP objects that carry it. */
	private static class Call {
		final SipCallSession session = new SipCallSession();
		String number;
		String sipCallId;
		ClientTransaction inviteTx;
		ServerTransaction serverTx;
		Request invite;
		Dialog dialog;
		/**
		 * Set on reaching confirmed; picks success over missed or failed in the call log.
		 */
		boolean answered;
	}

	/**
	 * Also runs the delayed registration refresh, so that task sees the fields without locks too.
	 */
	private final ScheduledThreadPoolExecutor sip = new ScheduledThreadPoolExecutor(1);
	private final List<Call> calls = new ArrayList<Call>();
	private final MediaState media = new MediaState();
	/**
	 * Starts at 1 and only grows; also sent as the To tag in answers to incoming INVITEs.
	 */
	private int nextCallId = 1;

	private SipStack stack;
	private SipProvider provider;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private AuthenticationHelper authHelper;
	private String localIp;
	private int localPort;

	private SipProfile account;
	/**
	 * Kept so every REGISTER of one registration, refreshes and the final unregister included,
	 * shares a Call-ID; registerCseq grows by one for each.
	 */
	private String registerCallId;
	private long registerCseq = 1;
	private ScheduledFuture<?> refresh;
	private AudioManager audioManager;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action is the restart one, the only other action the filters let in.
			if ("com.elsarex.service.ACTION_SIP_CAN_BE_STOPPED".equals(intent.getAction())) {
				run(new Runnable() {
					public void run() {
						unregister();
					}
				});
			} else {
				run(new Runnable() {
					public void run() {
						start();
					}
				});
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		registerReceiver(receiver, new IntentFilter("com.elsarex.service.ACTION_SIP_REQUEST_RESTART"));
		registerReceiver(receiver, new IntentFilter("com.elsarex.service.ACTION_SIP_CAN_BE_STOPPED"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		// Posted before shutdown, which still runs tasks already queued, so the stack stops on the
		// SIP thread.
		run(new Runnable() {
			public void run() {
				if (stack != null) {
					stack.stop();
				}
			}
		});
		// Drops a pending registration refresh instead of running it after shutdown.
		sip.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		sip.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** There is no video in this app, so there is no window to show it in. */
	public static void setVideoWindow(int callId, SurfaceView window, boolean local) {
	}

	/**
	 * After shutdown execute throws RejectedExecutionException, which is not caught here.
	 */
	private void run(Runnable r) {
		sip.execute(r);
	}

	/** Runs c on the SIP thread and waits for its answer; a stopped service answers as a dead one. */
	private <T> T get(Callable<T> c) throws RemoteException {
		try {
			// Blocks the binder thread until every earlier queued task and c have run; other
			// failures come back wrapped in IllegalStateException.
			return sip.submit(c).get();
		} catch (RejectedExecutionException e) {
			throw new DeadObjectException();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void runOnCall(final int callId, final CallAction action) {
		run(new Runnable() {
			public void run() {
				// Unknown ids are ignored, and failures are only logged, so the binder caller
				// never sees them.
				Call call = findCall(callId);
				if (call == null) {
					return;
				}
				try {
					action.run(call);
				} catch (Exception e) {
					Log.e(TAG, "call " + callId + ": " + e);
				}
			}
		});
	}

	private interface CallAction {
		void run(Call call) throws Exception;
	}

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void sipStart() {
			run(new Runnable() {
				public void run() {
					start();
				}
			});
		}

		@Override
		public void makeCallWithOptions(final String callee, final int accountId, Bundle options) {
			run(new Runnable() {
				public void run() {
					makeCall(callee, accountId);
				}
			});
		}

		/** This service places no calls for the system's dialer, so there is none to let pass. */
		@Override
		public void ignoreNextOutgoingCallFor(String number) {
		}

		@Override
		public void hangup(int callId, int status) {
			runOnCall(callId, new CallAction() {
				public void run(Call call) throws Exception {
					hangupCall(call);
				}
			});
		}

		@Override
		public void answer(int callId, final int status) {
			runOnCall(callId, new CallAction() {
				public void run(Call call) throws Exception {
					// Only a ringing incoming call can be answered; status is the response code,
					// such as 200.
					if (call.session.callState == 2) {
						Response ok = messageFactory.createResponse(status, call.invite);
						ok.addHeader(contactHeader());
						ok.setContent(sdp("sendrecv"), headerFactory.createContentTypeHeader(APPLICATION, "sdp"));
						((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(Integer.toString(call.session.callId));
						// The To tag set above is the app call id, the same as in the 180, so both
						// responses belong to one dialog.
						call.serverTx.sendResponse(ok);
						// Stays connecting until the caller's ACK arrives, which handleRequest
						// turns into confirmed.
						setState(call, 4);
					}
				}
			});
		}

		@Override
		public void hold(int callId) {
			runOnCall(callId, new CallAction() {
				public void run(Call call) throws Exception {
					reinviteCall(call, false);
				}
			});
		}

		@Override
		public void reinvite(int callId, final boolean unhold) {
			runOnCall(callId, new CallAction() {
				public void run(Call call) throws Exception {
					reinviteCall(call, unhold);
				}
			});
		}

		/** Attended transfer is not offered by this app's carrier. */
		@Override
		public void xferReplace(int callId, int otherCallId, int options) {
		}

		@Override
		public void sendDtmf(int callId, final int keyCode) {
			runOnCall(callId, new CallAction() {
				public void run(Call call) throws Exception {
					String digit;
					// Key codes 0 to 9 are consecutive, so KEYCODE_7 minus KEYCODE_0 gives "7";
					// any key but these, star and pound sends nothing.
					if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
						digit = Integer.toString(keyCode - KeyEvent.KEYCODE_0);
					} else if (keyCode == KeyEvent.KEYCODE_STAR) {
						digit = "*";
					} else if (keyCode == KeyEvent.KEYCODE_POUND) {
						digit = "#";
					} else {
						return;
					}
					// Digits go as SIP INFO only on a confirmed call with a dialog; a 5 is sent as
					// "Signal=5" with Duration=160.
					if (call.dialog != null && call.session.callState == 5) {
						Request info = call.dialog.createRequest(Request.INFO);
						info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
								headerFactory.createContentTypeHeader(APPLICATION, "dtmf-relay"));
						call.dialog.sendRequest(provider.getNewClientTransaction(info));
					}
				}
			});
		}

		@Override
		public SipCallSession[] getCalls() throws RemoteException {
			return get(new Callable<SipCallSession[]>() {
				public SipCallSession[] call() {
					// Each session is copied through a Parcel, so the caller gets a snapshot the
					// SIP thread will not change.
					SipCallSession[] sessions = new SipCallSession[calls.size()];
					for (int i = 0; i < sessions.length; i++) {
						sessions[i] = copy(calls.get(i).session, SipCallSession.CREATOR);
					}
					return sessions;
				}
			});
		}

		@Override
		public MediaState getCurrentMediaState() throws RemoteException {
			return get(new Callable<MediaState>() {
				public MediaState call() {
					return copy(media, MediaState.CREATOR);
				}
			});
		}

		@Override
		public void setSpeakerphoneOn(final boolean on) {
			run(new Runnable() {
				public void run() {
					// The device route is set first, then recorded in media, then MEDIA_CHANGED
					// tells screens to call getCurrentMediaState.
					audioManager.setSpeakerphoneOn(on);
					media.isSpeakerphoneOn = on;
					mediaChanged();
				}
			});
		}

		@Override
		public void setMicrophoneMute(final boolean on) {
			run(new Runnable() {
				public void run() {
					audioManager.setMicrophoneMute(on);
					media.isMicrophoneMute = on;
					mediaChanged();
				}
			});
		}

		@Override
		public void setBluetoothOn(final boolean on) {
			run(new Runnable() {
				public void run() {
					audioManager.setBluetoothScoOn(on);
					media.isBluetoothScoOn = on;
					mediaChanged();
				}
			});
		}

		/** No audio stream flows here, so there is nothing to record. */
		@Override
		public void startRecording(int callId, int way) {
		}

		@Override
		public void stopRecording(int callId) {
		}

		/** Calls are audio only; there are no options to change. */
		@Override
		public void updateCallOptions(int callId, Bundle options) {
		}

		/** The carrier's calls carry no ZRTP. */
		@Override
		public void zrtpSASVerified(int callId) {
		}

		@Override
		public void zrtpSASRevoke(int callId) {
		}
	};

	private static <T extends Parcelable> T copy(T value, Parcelable.Creator<T> creator) {
		// Writes value, rewinds to 0 and reads it back through creator, giving a separate object
		// with equal fields; the parcel then goes back to its pool.
		Parcel p = Parcel.obtain();
		value.writeToParcel(p, 0);
		p.setDataPosition(0);
		T result = creator.createFromParcel(p);
		p.recycle();
		return result;
	}

	// ---- Accounts and registration

	private SipProfile loadAccount(String selection, String[] args) {
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, selection,
				args, null);
		try {
			// Only the first matching row is used; no row or no cursor gives null, and the cursor
			// is closed either way.
			return c != null && c.moveToFirst() ? new SipProfile(c) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** Loads the active account, makes it the app's account and registers it. */
	private void start() {
		// If several accounts are active, whichever row the cursor returns first wins.
		SipProfile acc = loadAccount(SipProfile.FIELD_ACTIVE + "=?", new String[] { "1" });
		if (acc == null) {
			return;
		}
		SantelApplication.account = acc;
		SantelApplication.accountId = acc.id;
		account = acc;
		// Forgets the old Call-ID so a new registration gets a fresh one; registerCseq keeps
		// counting.
		registerCallId = null;
		register(acc.reg_timeout);
	}

	private void unregister() {
		// The refresh is cancelled first and account cleared last: register(0) still needs the
		// account, and a refresh that already fired checks account before sending.
		if (refresh != null) {
			refresh.cancel(false);
		}
		if (account != null && provider != null) {
			// An expiry of 0 asks the registrar to drop the binding; with no provider nothing was
			// ever registered.
			register(0);
		}
		account = null;
	}

	private void register(final int expires) {
		try {
			ensureStack(account);
			Address address = accountAddress(account);
			// A null registerCallId makes newRequest ask the provider for a new Call-ID, which the
			// next line keeps for later requests.
			Request req = newRequest(Request.REGISTER, addressFactory.createURI(account.reg_uri), address, address,
					registerCallId, registerCseq++);
			registerCallId = ((CallIdHeader) req.getHeader(CallIdHeader.NAME)).getCallId();
			req.addHeader(headerFactory.createExpiresHeader(expires));
			req.addHeader(contactHeader());
			provider.getNewClientTransaction(req).sendRequest();
			// Refreshes at half the expiry, never under 1 second: 900 gives 450 s and 1 gives
			// max(0, 1) = 1 s; expiry 0 schedules nothing.
			if (expires > 0) {
				if (refresh != null) {
					refresh.cancel(false);
				}
				refresh = sip.schedule(new Runnable() {
					public void run() {
						if (account != null) {
							register(expires);
						}
					}
				}, Math.max(expires / 2, 1), TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			Log.e(TAG, "register: " + e);
			// Failures before sending, such as a bad reg_uri, are reported like a timeout, with
			// code -1.
			registrationDone(-1);
		}
	}

	/** Broadcasts the result: register_success on 200, else SantelApplication's text for the code. */
	private void registrationDone(int code) {
		String status;
		if (code == 200) {
			status = getString(R.string.register_success);
		} else {
			// Codes other than 200, 401 and 403 pass as -1; the text comes from a throwaway
			// TextView that setStatusTitle fills.
			TextView title = new TextView(this);
			SantelApplication.setStatusTitle(title, code == 403 || code == 401 ? code : -1);
			status = title.getText().toString();
		}
		sendBroadcast(new Intent("com.elsarex.service.REG_STATUS").putExtra("REG_STATUS", status));
	}

	// ---- Calls

	private void makeCall(String number, int accountId) {
		try {
			// Reuses the registered account when the id matches, else loads it by id; an unknown
			// id ends the call attempt silently.
			SipProfile acc = account != null && account.id == accountId ? account
					: loadAccount(SipProfile.FIELD_ID + "=?", new String[] { Integer.toString(accountId) });
			if (acc == null) {
				return;
			}
			ensureStack(acc);
			// Ended calls are pruned only here and on a new incoming INVITE, so a finished call
			// stays readable by screens until the next call.
			dropEndedCalls();
			Address from = accountAddress(acc);
			// Dials number at the registrar host: "1001" with reg_uri "sip:host:5060" gives
			// sip:1001@host.
			SipURI target = addressFactory.createSipURI(number, acc.getDefaultDomain());
			Request invite = newRequest(Request.INVITE, target, from, addressFactory.createAddress(target), null, 1);
			invite.addHeader(contactHeader());
			// Only the first proxy is used, as a loose-routing Route header.
			if (acc.proxies != null && acc.proxies.length > 0) {
				SipURI route = (SipURI) addressFactory.createURI(acc.proxies[0]);
				route.setLrParam();
				invite.addHeader(headerFactory.createRouteHeader(addressFactory.createAddress(route)));
			}
			invite.setContent(sdp("sendrecv"), headerFactory.createContentTypeHeader(APPLICATION, "sdp"));
			Call call = newCall(number, "<sip:" + number + "@" + acc.getDefaultDomain() + ">", false);
			call.sipCallId = ((CallIdHeader) invite.getHeader(CallIdHeader.NAME)).getCallId();
			call.inviteTx = provider.getNewClientTransaction(invite);
			// Lets the credentials callback answer a challenge with this call's account even when
			// it is not the registered one.
			call.inviteTx.setApplicationData(acc);
			call.inviteTx.sendRequest();
			// State 1 is set after sending, then showCall opens the call screen with a copy of the
			// session.
			setState(call, 1);
			showCall(call);
		} catch (Exception e) {
			Log.e(TAG, "call " + number + ": " + e);
		}
	}

	private Call newCall(String number, String remoteContact, boolean incoming) {
		Call call = new Call();
		call.number = number;
		call.session.callId = nextCallId++;
		call.session.remoteContact = remoteContact;
		call.session.incoming = incoming;
		call.session.callStart = System.currentTimeMillis();
		calls.add(call);
		return call;
	}

	private void dropEndedCalls() {
		for (Iterator<Call> it = calls.iterator(); it.hasNext();) {
			if (it.next().session.isAfterEnded()) {
				it.remove();
			}
		}
	}

	private void showCall(Call call) {
		Intent intent = new Intent(this, CallingActivity.class);
		// Needed to start an activity from a Service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("call_info", copy(call.session, SipCallSession.CREATOR));
		startActivity(intent);
	}

	private void hangupCall(Call call) throws Exception {
		// Ringing incoming calls are declined with 603; confirmed calls, and answered incoming
		// ones still waiting for ACK, get BYE; other calls from 1 to 4, which are outgoing, are
		// cancelled; 0 and 6 are left alone.
		int state = call.session.callState;
		if (state == 2) {
			call.serverTx.sendResponse(messageFactory.createResponse(Response.DECLINE, call.invite));
		} else if (state == 5 || (state == 4 && call.session.incoming)) {
			call.dialog.sendRequest(provider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
		} else if (state >= 1 && state <= 4) {
			provider.getNewClientTransaction(call.inviteTx.createCancel()).sendRequest();
		} else {
			return;
		}
		// Ends at once without waiting for a reply; a 2xx that still arrives is met by a BYE in
		// handleResponse.
		setState(call, 6);
	}

	private void reinviteCall(Call call, boolean unhold) throws Exception {
		// Only a confirmed call with a dialog can be held or resumed.
		if (call.dialog == null || call.session.callState != 5) {
			return;
		}
		Request req = call.dialog.createRequest(Request.INVITE);
		req.addHeader(contactHeader());
		req.setContent(sdp(unhold ? "sendrecv" : "sendonly"), headerFactory.createContentTypeHeader(APPLICATION, "sdp"));
		call.dialog.sendRequest(provider.getNewClientTransaction(req));
		// Hold offers sendonly and resume sendrecv; mediaStatus changes without waiting for the
		// answer, and callChanged is used because the state itself stays.
		call.session.mediaStatus = unhold ? 1 : 2;
		callChanged();
	}

	/** Moves a call to a new state, logs it when it ends, and tells the screens. */
	private void setState(Call call, int state) {
		// Repeating a state is a no-op, so reaching 6 twice logs nothing more and sends no extra
		// broadcast.
		if (call.session.callState == state) {
			return;
		}
		if (state == 5) {
			call.answered = true;
			// callStart restarts here, so duration counts from the answer rather than from
			// dialling.
			call.session.callStart = System.currentTimeMillis();
			call.session.mediaStatus = 1;
		} else if (state == 6) {
			call.session.mediaStatus = 0;
			int status;
			// Incoming: answered is success, else missed; outgoing: answered is success, else
			// failed.
			if (call.session.incoming) {
				status = call.answered ? CallStatus.CALL_STATUS_IN_SUCCESS : CallStatus.CALL_STATUS_IN_MISS;
			} else {
				status = call.answered ? CallStatus.CALL_STATUS_OUT_SUCCESS : CallStatus.CALL_STATUS_OUT_FAILED;
			}
			ContentValues log = new ContentValues();
			log.put(DBProvider.FIELD_NUMBER, call.number);
			log.put(DBProvider.FIELD_DATE, System.currentTimeMillis());
			log.put(DBProvider.FIELD_STATUS, status);
			getContentResolver().insert(DBProvider.CALLLOG_URI, log);
		}
		call.session.callState = state;
		// The broadcast carries no data; receivers read the new state through getCalls.
		callChanged();
	}

	private void callChanged() {
		sendBroadcast(new Intent("com.elsarex.service.CALL_CHANGED"));
	}

	private void mediaChanged() {
		sendBroadcast(new Intent("com.elsarex.service.MEDIA_CHANGED"));
	}

	private Call findCall(int callId) {
		for (Call call : calls) {
			if (call.session.callId == callId) {
				return call;
			}
		}
		return null;
	}

	private Call findCall(String sipCallId) {
		for (Call call : calls) {
			// Called on the argument, so calls without a SIP Call-ID never match.
			if (sipCallId.equals(call.sipCallId)) {
				return call;
			}
		}
		return null;
	}

	// ---- SIP messages

	private void ensureStack(SipProfile acc) throws Exception {
		// Built once per service: later accounts reuse the address and port picked for the first
		// account's registrar.
		if (stack != null) {
			return;
		}
		addressFactory = new AddressFactoryImpl();
		headerFactory = new HeaderFactoryImpl();
		messageFactory = new MessageFactoryImpl();
		SipURI registrar = (SipURI) addressFactory.createURI(acc.reg_uri);
		DatagramSocket probe = new DatagramSocket();
		// Connecting a UDP socket sends nothing but makes the system choose the route, so its
		// local address is the interface facing the registrar; 5060 is used when reg_uri names no
		// port.
		probe.connect(new InetSocketAddress(registrar.getHost(), registrar.getPort() > 0 ? registrar.getPort() : 5060));
		localIp = probe.getLocalAddress().getHostAddress();
		probe.close();
		// Binding port 0 lets the system pick a free port, which the stack then listens on.
		DatagramSocket free = new DatagramSocket(0);
		localPort = free.getLocalPort();
		free.close();

		Properties props = new Properties();
		// The identity hash keeps the stack name distinct for each service instance.
		props.setProperty("javax.sip.STACK_NAME", "elsarex-" + System.identityHashCode(this));
		props.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		stack = new SipStackImpl(props);
		ListeningPoint lp = stack.createListeningPoint(localIp, localPort, ListeningPoint.UDP);
		provider = stack.createSipProvider(lp);
		provider.addSipListener(this);
		authHelper = ((SipStackExt) stack).getAuthenticationHelper(new AccountManager() {
			@Override
			public UserCredentials getCredentials(ClientTransaction tx, final String realm) {
				// Calls carry their account on the transaction; registration requests carry none
				// and use the current account.
				final SipProfile acc = tx.getApplicationData() instanceof SipProfile ? (SipProfile) tx.getApplicationData()
						: account;
				return new UserCredentials() {
					public String getUserName() {
						return acc.username;
					}

					public String getPassword() {
						return acc.data;
					}

					public String getSipDomain() {
						// the account's realm, or "*" for whatever realm the server names
						return "*".equals(acc.realm) || acc.realm == null ? realm : acc.realm;
					}
				};
			}
		}, headerFactory);
	}

	/** acc_id is "name&lt;sip:user@host&gt;". */
	private Address accountAddress(SipProfile acc) throws Exception {
		int open = acc.acc_id.indexOf('<');
		Address address = addressFactory.createAddress(addressFactory.createURI(acc.acc_id.substring(open + 1,
				acc.acc_id.indexOf('>'))));
		// "Alice <sip:alice@host>" gives open = 6, URI sip:alice@host and display name "Alice";
		// with "<" first, open is 0 and no name is set.
		if (open > 0) {
			address.setDisplayName(acc.acc_id.substring(0, open).trim());
		}
		return address;
	}

	private Request newRequest(String method, javax.sip.address.URI requestUri, Address from, Address to,
			String callId, long cseq) throws Exception {
		List<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(headerFactory.createViaHeader(localIp, localPort, ListeningPoint.UDP, null));
		// Reuses a given Call-ID, else takes a new one from the provider.
		CallIdHeader callIdHeader = callId == null ? provider.getNewCallId() : headerFactory.createCallIdHeader(callId);
		// Every request gets a new From tag from the clock, and To has no tag.
		FromHeader fromHeader = headerFactory.createFromHeader(from, Long.toHexString(System.nanoTime()));
		return messageFactory.createRequest(requestUri, method, callIdHeader,
				headerFactory.createCSeqHeader(cseq, method), fromHeader, headerFactory.createToHeader(to, null), via,
				headerFactory.createMaxForwardsHeader(70));
	}

	private ContactHeader contactHeader() throws Exception {
		// Uses the registered account's user, or a fixed name before any account is loaded; host
		// is the local address and port.
		String user = account != null ? account.username : "elsarex";
		return headerFactory.createContactHeader(addressFactory.createAddress(addressFactory.createSipURI(user,
				localIp + ":" + localPort)));
	}

	private byte[] sdp(String direction) {
		// Offers PCMU, PCMA and telephone-event at port 4000 in the given direction; the session
		// id and version are both the current time in seconds.
		long session = System.currentTimeMillis() / 1000;
		return ("v=0\r\no=- " + session + " " + session + " IN IP4 " + localIp + "\r\ns=-\r\nc=IN IP4 " + localIp
				+ "\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
				+ "a=rtpmap:101 telephone-event/8000\r\na=" + direction + "\r\n").getBytes();
	}

	@Override
	public void processRequest(final RequestEvent evt) {
		// Stack callbacks are moved to the SIP thread; a failing message is only logged.
		run(new Runnable() {
			public void run() {
				try {
					handleRequest(evt);
				} catch (Exception e) {
					Log.e(TAG, "request: " + e);
				}
			}
		});
	}

	private void handleRequest(RequestEvent evt) throws Exception {
		Request req = evt.getRequest();
		String method = req.getMethod();
		Call call = findCall(((CallIdHeader) req.getHeader(CallIdHeader.NAME)).getCallId());
		ServerTransaction st = evt.getServerTransaction();
		// ACK gets no response; it only confirms an answered incoming call and stores its dialog.
		if (Request.ACK.equals(method)) {
			if (call != null && call.session.callState == 4) {
				call.dialog = evt.getDialog();
				setState(call, 5);
			}
			return;
		}
		// A request the stack did not put in a transaction gets one here so a response can be
		// sent.
		if (st == null) {
			st = provider.getNewServerTransaction(req);
		}
		// Only an INVITE with an unknown Call-ID starts a call; one on a known call gets the plain
		// 200 at the end.
		if (Request.INVITE.equals(method) && call == null) {
			SipURI fromUri = (SipURI) ((FromHeader) req.getHeader(FromHeader.NAME)).getAddress().getURI();
			dropEndedCalls();
			call = newCall(fromUri.getUser(), "<sip:" + fromUri.getUser() + "@" + fromUri.getHost() + ">", true);
			call.sipCallId = ((CallIdHeader) req.getHeader(CallIdHeader.NAME)).getCallId();
			call.invite = req;
			call.serverTx = st;
			call.dialog = st.getDialog();
			// Answers 180 with the app call id as To tag, the same tag that answer uses later.
			Response ringing = messageFactory.createResponse(Response.RINGING, req);
			((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(Integer.toString(call.session.callId));
			st.sendResponse(ringing);
			setState(call, 2);
			showCall(call);
			return;
		}
		// A CANCEL for a ringing call gets 200, the INVITE gets 487, and the call ends.
		if (Request.CANCEL.equals(method) && call != null && call.session.callState == 2) {
			st.sendResponse(messageFactory.createResponse(Response.OK, req));
			call.serverTx.sendResponse(messageFactory.createResponse(Response.REQUEST_TERMINATED, call.invite));
			setState(call, 6);
			return;
		}
		// Other requests get 481 when no call matches, except OPTIONS, and 200 otherwise; a BYE
		// for a known call is answered before the call ends.
		st.sendResponse(messageFactory.createResponse(call == null && !Request.OPTIONS.equals(method)
				? Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST : Response.OK, req));
		if (Request.BYE.equals(method) && call != null) {
			setState(call, 6);
		}
	}

	@Override
	public void processResponse(final ResponseEvent evt) {
		run(new Runnable() {
			public void run() {
				try {
					handleResponse(evt);
				} catch (Exception e) {
					Log.e(TAG, "response: " + e);
				}
			}
		});
	}

	private void handleResponse(ResponseEvent evt) throws Exception {
		Response resp = evt.getResponse();
		int code = resp.getStatusCode();
		// The CSeq method tells which request this answers.
		String method = ((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getMethod();
		ClientTransaction tx = evt.getClientTransaction();
		boolean challenged = code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED;
		// A challenge is answered only if the request carried no credentials yet, so a second 401
		// or 407 ends the attempt instead of looping.
		boolean authorized = tx != null && (tx.getRequest().getHeader("Authorization") != null
				|| tx.getRequest().getHeader("Proxy-Authorization") != null);
		if (Request.REGISTER.equals(method)) {
			if (challenged && !authorized && tx != null) {
				authHelper.handleChallenge(resp, tx, provider, 5).sendRequest();
			} else if (code >= 200 && account != null) {
				registrationDone(code);
			}
			return;
		}
		Call call = findCall(((CallIdHeader) resp.getHeader(CallIdHeader.NAME)).getCallId());
		if (!Request.INVITE.equals(method) || call == null) {
			return;
		}
		if (code >= 200 && code < 300) {
			call.dialog = evt.getDialog();
			// Each 2xx is acknowledged with the INVITE's CSeq number; a retransmitted one is
			// acknowledged again but changes no state.
			call.dialog.sendAck(call.dialog.createAck(((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getSeqNumber()));
			if (call.session.callState == 6) {
				// hung up while the answer was on its way
				call.dialog.sendRequest(provider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
			} else {
				setState(call, 5);
			}
		} else if (challenged && !authorized && tx != null && call.session.callState < 5) {
			// The authorized INVITE replaces inviteTx so a later CANCEL goes to the transaction
			// still alive.
			call.inviteTx = authHelper.handleChallenge(resp, tx, provider, 5);
			call.inviteTx.sendRequest();
		} else if (code >= 300 && call.session.callState < 5) {
			setState(call, 6);
		} else if (code > 100 && code < 200 && call.session.callState == 1) {
			setState(call, 3);
		}
	}

	@Override
	public void processTimeout(final TimeoutEvent evt) {
		run(new Runnable() {
			public void run() {
				ClientTransaction tx = evt.getClientTransaction();
				// Server transaction timeouts are ignored; an INVITE timeout ends a call not yet
				// confirmed, and a REGISTER timeout is reported as -1.
				if (tx == null) {
					return;
				}
				String method = tx.getRequest().getMethod();
				if (Request.REGISTER.equals(method) && account != null) {
					registrationDone(-1);
				} else if (Request.INVITE.equals(method)) {
					Call call = findCall(((CallIdHeader) tx.getRequest().getHeader(CallIdHeader.NAME)).getCallId());
					if (call != null && call.session.callState < 5) {
						setState(call, 6);
					}
				}
			}
		});
	}

	/**
	 * I/O errors and transaction or dialog ends change nothing; calls end only through setState.
	 */
	@Override
	public void processIOException(IOExceptionEvent evt) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent evt) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent evt) {
	}
}
