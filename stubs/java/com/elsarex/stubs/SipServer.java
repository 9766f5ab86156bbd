package com.elsarex.stubs;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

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
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

/**
 * STAND-IN for the carrier's SIP server, the registrar and the far end of every call, on UDP 3060
 * (sip-main.example) and 6060 (sip-alt.example, sip.voip.example). Its accounts come from the run
 * (addAccount). It challenges REGISTER and INVITE with digest and checks the answer, binds the
 * contact of a registered account, answers a call to a number of digits, * and # with 180 then
 * 200 (404 for any other number), answers INFO, BYE and CANCEL, keeps the DTMF digits it got, and
 * calls a registered account on request (call).
 */
public class SipServer implements SipListener {
	private static final String REALM = "carrier.example";
	private static SipServer instance;

	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	private final Map<String, URI> bindings = new ConcurrentHashMap<String, URI>();
	/** DTMF digits received, in order. */
	public final List<String> dtmf = Collections.synchronizedList(new ArrayList<String>());
	/** Methods of the requests received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** Whether a call to this server is answered (200) after the ringing, or left ringing. */
	public volatile boolean answerCalls = true;
	/** Final status of the last call this server made to an account: 200, 603, 487... */
	public volatile int outgoingResult;

	private final SipProvider main;
	private final SipProvider alt;
	private final AddressFactory addresses;
	private final HeaderFactory headers;
	private final MessageFactory messages;
	private final String nonce = Long.toHexString(System.nanoTime());
	private final String host;
	private ServerTransaction ringingTx;
	private Request ringingInvite;
	private ClientTransaction outgoing;
	private Dialog outgoingDialog;

	public static synchronized SipServer get() throws Exception {
		if (instance == null) {
			instance = new SipServer();
		}
		return instance;
	}

	private SipServer() throws Exception {
		Properties props = new Properties();
		props.setProperty("javax.sip.STACK_NAME", "carrier-sip-server");
		// One thread takes the datagrams in the order they come: with a thread each, two DTMF INFOs
		// sent back to back could be taken out of order, and the earlier one dropped as out of sequence
		props.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
		SipStack stack = new SipStackImpl(props);
		addresses = new AddressFactoryImpl();
		headers = new HeaderFactoryImpl();
		messages = new MessageFactoryImpl();
		host = InetAddress.getByName("sip-main.example").getHostAddress();
		main = stack.createSipProvider(stack.createListeningPoint(host, 3060, ListeningPoint.UDP));
		alt = stack.createSipProvider(stack.createListeningPoint(host, 6060, ListeningPoint.UDP));
		main.addSipListener(this);
		alt.addSipListener(this);
	}

	public void addAccount(String user, String password) {
		accounts.put(user, password);
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** The account whose digest answer in the request is right; null when there is none. */
	private String authenticate(Request req) throws Exception {
		AuthorizationHeader auth = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
		if (auth == null || !accounts.containsKey(auth.getUsername()) || !nonce.equals(auth.getNonce())) {
			return null;
		}
		String ha1 = md5(auth.getUsername() + ":" + REALM + ":" + accounts.get(auth.getUsername()));
		String ha2 = md5(req.getMethod() + ":" + auth.getURI());
		String expected = auth.getQop() == null ? md5(ha1 + ":" + nonce + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":" + auth.getNonceCount() + ":" + auth.getCNonce() + ":" + auth.getQop() + ":" + ha2);
		return expected.equalsIgnoreCase(auth.getResponse()) ? auth.getUsername() : null;
	}

	private void respond(ServerTransaction st, Request req, int code) throws Exception {
		st.sendResponse(messages.createResponse(code, req));
	}

	@Override
	public synchronized void processRequest(RequestEvent evt) {
		Request req = evt.getRequest();
		String method = req.getMethod();
		received.add(method);
		try {
			if (Request.ACK.equals(method)) {
				return;
			}
			SipProvider provider = (SipProvider) evt.getSource();
			ServerTransaction st = evt.getServerTransaction() != null ? evt.getServerTransaction()
					: provider.getNewServerTransaction(req);
			boolean newCall = Request.INVITE.equals(method)
					&& ((ToHeader) req.getHeader(ToHeader.NAME)).getTag() == null;
			if (Request.REGISTER.equals(method) || newCall) {
				String user = authenticate(req);
				AuthorizationHeader auth = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
				if (user == null) {
					if (auth != null && !accounts.containsKey(auth.getUsername())) {
						respond(st, req, Response.FORBIDDEN);
						return;
					}
					Response challenge = messages.createResponse(Response.UNAUTHORIZED, req);
					challenge.addHeader(headers.createWWWAuthenticateHeader("Digest realm=\"" + REALM + "\", nonce=\""
							+ nonce + "\", algorithm=MD5"));
					st.sendResponse(challenge);
					return;
				}
				if (Request.REGISTER.equals(method)) {
					ContactHeader contact = (ContactHeader) req.getHeader(ContactHeader.NAME);
					ExpiresHeader expires = (ExpiresHeader) req.getHeader(ExpiresHeader.NAME);
					if (expires != null && expires.getExpires() == 0) {
						bindings.remove(user);
					} else if (contact != null) {
						bindings.put(user, contact.getAddress().getURI());
					}
					respond(st, req, Response.OK);
					return;
				}
				String number = ((SipURI) req.getRequestURI()).getUser();
				if (number == null || !number.matches("[0-9*#]+")) {
					respond(st, req, Response.NOT_FOUND);
					return;
				}
				ringingTx = st;
				ringingInvite = req;
				Response ringing = messages.createResponse(Response.RINGING, req);
				((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(number);
				st.sendResponse(ringing);
				if (answerCalls) {
					Response ok = messages.createResponse(Response.OK, req);
					((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(number);
					ok.addHeader(contact(provider, number));
					// The 200 carries the caller's own SDP back, so the call's media is pointed at
					// the caller itself rather than at media of a far end of its own.
					ok.setContent(req.getRawContent(), headers.createContentTypeHeader("application", "sdp"));
					st.sendResponse(ok);
				}
			} else if (Request.CANCEL.equals(method)) {
				respond(st, req, Response.OK);
				if (ringingTx != null && !answerCalls) {
					respond(ringingTx, ringingInvite, Response.REQUEST_TERMINATED);
					ringingTx = null;
				}
			} else if (Request.INVITE.equals(method)) {
				Response ok = messages.createResponse(Response.OK, req);
				ok.addHeader(contact(provider, ((SipURI) req.getRequestURI()).getUser()));
				ok.setContent(req.getRawContent(), headers.createContentTypeHeader("application", "sdp"));
				st.sendResponse(ok);
			} else if (Request.INFO.equals(method)) {
				String body = new String(req.getRawContent(), "UTF-8");
				int at = body.indexOf("Signal=");
				if (at >= 0) {
					// Only the one character after Signal= is kept, so the tone's key is recorded
					// and any duration in the body is not read.
					dtmf.add(body.substring(at + 7, at + 8));
				}
				respond(st, req, Response.OK);
			} else {
				respond(st, req, Response.OK);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ContactHeader contact(SipProvider provider, String user) throws Exception {
		return headers.createContactHeader(addresses.createAddress(addresses.createSipURI(user, host + ":"
				+ provider.getListeningPoint(ListeningPoint.UDP).getPort())));
	}

	/** Calls the registered account from the given number; false when it is not registered. */
	public synchronized boolean call(String user, String fromNumber) throws Exception {
		URI target = bindings.get(user);
		if (target == null) {
			return false;
		}
		outgoingResult = 0;
		Address from = addresses.createAddress(addresses.createSipURI(fromNumber, "sip-alt.example"));
		Address to = addresses.createAddress(addresses.createSipURI(user, "sip-alt.example"));
		List<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(headers.createViaHeader(host, 6060, ListeningPoint.UDP, null));
		Request invite = messages.createRequest(target, Request.INVITE, alt.getNewCallId(),
				headers.createCSeqHeader(1L, Request.INVITE), headers.createFromHeader(from, fromNumber),
				headers.createToHeader(to, null), via, headers.createMaxForwardsHeader(70));
		invite.addHeader(contact(alt, fromNumber));
		invite.setContent("v=0\r\no=- 1 1 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host
				+ "\r\nt=0 0\r\nm=audio 5000 RTP/AVP 0\r\n", headers.createContentTypeHeader("application", "sdp"));
		outgoing = alt.getNewClientTransaction(invite);
		outgoingDialog = outgoing.getDialog();
		outgoing.sendRequest();
		return true;
	}

	/** Ends the call this server made: BYE once answered, else CANCEL. */
	public synchronized void hangupOutgoing() throws Exception {
		if (outgoingResult == Response.OK) {
			outgoingDialog.sendRequest(alt.getNewClientTransaction(outgoingDialog.createRequest(Request.BYE)));
		} else if (outgoing != null) {
			alt.getNewClientTransaction(outgoing.createCancel()).sendRequest();
		}
	}

	@Override
	public synchronized void processResponse(ResponseEvent evt) {
		Response resp = evt.getResponse();
		CSeqHeader cseq = (CSeqHeader) resp.getHeader(CSeqHeader.NAME);
		if (!Request.INVITE.equals(cseq.getMethod()) || resp.getStatusCode() < 200 || outgoing == null
				|| !((CallIdHeader) resp.getHeader(CallIdHeader.NAME)).getCallId().equals(
						((CallIdHeader) outgoing.getRequest().getHeader(CallIdHeader.NAME)).getCallId())) {
			return;
		}
		outgoingResult = resp.getStatusCode();
		if (resp.getStatusCode() == Response.OK) {
			try {
				outgoingDialog = evt.getDialog();
				outgoingDialog.sendAck(outgoingDialog.createAck(cseq.getSeqNumber()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Timeouts, I/O errors and ended transactions and dialogs are ignored here, so none of them
	 * changes ringingTx, outgoing, outgoingDialog or outgoingResult.
	 */
	@Override
	public void processTimeout(TimeoutEvent evt) {
	}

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
