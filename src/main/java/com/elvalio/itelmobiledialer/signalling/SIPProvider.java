/*
 * Performs one SIP registration over UDP with the username, password and server saved in the
 * "MobileDialer" preferences. It first sends an unauthenticated REGISTER. On a 401 reply it reads
 * the realm and nonce, computes a digest response and sends a second REGISTER carrying an
 * Authorization header. Any outcome sets the static registered flag and the GUI status text, then
 * sends a local broadcast. It is meant to run on a background thread, as ITelMobileDialerGUI does.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.bakarvoip.scydoo.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

public class SIPProvider implements Runnable {

	/**
	 * Static and written by run on the worker thread; true only after a 200 reply.
	 */
	public static boolean registered;
	private Context context;

	public SIPProvider(Context context) {
		this.context = context;
	}

	public void run() {
		SharedPreferences preferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		// The server must be "host:port"; a value without a colon fails inside the try block at
		// the split and counts as failed registration.
		String user = preferences.getString("username", ""), server = preferences.getString("sip_server", "203.0.113.10:5060"), response;
		try (DatagramSocket socket = new DatagramSocket()) {
			// Each receive waits at most 3000 ms; a timeout throws, which the catch turns into
			// failure.
			socket.setSoTimeout(3000);
			// Connecting fixes the peer and the local address that register puts into the Via,
			// From, Call-ID and Contact headers.
			socket.connect(new InetSocketAddress(server.split(":")[0], Integer.parseInt(server.split(":")[1])));
			response = register(socket, user, server, "");
			if (response.startsWith("SIP/2.0 401")) {
				// (?s) lets the match span lines; if a parameter is absent, replaceAll finds no
				// match and returns the whole response unchanged.
				String realm = response.replaceAll("(?s).*realm=\"([^\"]*)\".*", "$1"), nonce = response.replaceAll("(?s).*nonce=\"([^\"]*)\".*", "$1");
				// HA1 = md5(user:realm:password), HA2 = md5("REGISTER:" + uri), response =
				// md5(HA1:nonce:HA2); the uri must equal the request URI "sip:" + server.
				String digest = md5(md5(user + ":" + realm + ":" + preferences.getString("password", "")) + ":" + nonce + ":" + md5("REGISTER:sip:" + server));
				response = register(socket, user, server, "Authorization: Digest username=\"" + user + "\",realm=\"" + realm + "\",nonce=\"" + nonce + "\",uri=\"sip:" + server + "\",response=\"" + digest + "\"\r\n");
			}
		} catch (Exception e) {
			// Every failure, including a bad port or a timeout, ends as an empty response, so
			// registered becomes false.
			response = "";
		}
		// A final 401 or any other status leaves registration failed.
		registered = response.startsWith("SIP/2.0 200");
		ITelMobileDialerGUI.statusText = context.getString(registered ? R.string.registered : R.string.registration_failed);
		// Sent whatever the outcome, so listeners refresh from registered and statusText.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter"));
	}

	/**
	 * authorization is either empty or one complete header line ending in CRLF; an empty value
	 * also selects CSeq 1 instead of 2.
	 */
	private static String register(DatagramSocket socket, String user, String server, String authorization) throws Exception {
		String local = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort(), aor = "<sip:" + user + "@" + server + ">";
		// The branch differs per request because of nanoTime, while Call-ID and the From tag come
		// from the local address, so both REGISTERs share them.
		byte[] request = ("REGISTER sip:" + server + " SIP/2.0\r\nVia: SIP/2.0/UDP " + local + ";branch=z9hG4bK" + System.nanoTime() + "\r\nMax-Forwards: 70\r\nFrom: " + aor + ";tag=" + local.hashCode()
				+ "\r\nTo: " + aor + "\r\nCall-ID: " + local + "\r\nCSeq: " + (authorization.isEmpty() ? 1 : 2) + " REGISTER\r\nContact: <sip:" + user + "@" + local + ">\r\n" + authorization + "Content-Length: 0\r\n\r\n").getBytes();
		socket.send(new DatagramPacket(request, request.length));
		// Reads a single datagram; anything beyond 4096 bytes is cut off.
		DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength());
	}

	private static String md5(String text) throws Exception {
		// Signum 1 keeps the value non-negative, and %032x zero-pads, so digests with leading zero
		// bytes still give 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}
}
