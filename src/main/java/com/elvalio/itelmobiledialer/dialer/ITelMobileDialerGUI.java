/*
 * Launcher screen that decides at start-up whether to register with the SIP server or send the
 * user to sign-up, based on whether a username is saved in the "MobileDialer" preferences. It
 * registers a local broadcast receiver for two actions before making that choice, and unregisters
 * it in onDestroy. The receiver either finishes this activity or starts registration again.
 * Registration runs SIPProvider on a new background thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.bakarvoip.scydoo.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class ITelMobileDialerGUI extends Activity {

	/**
	 * Written by SIPProvider from its worker thread after each registration attempt.
	 */
	public static String statusText = "";

	/**
	 * Created with a reference to this activity, so the receiver can call back into it.
	 */
	private BroadcastReceiver receiver = new DialerGUIReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent");
		filter.addAction("splash_intent");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		if (getSharedPreferences("MobileDialer", MODE_PRIVATE).contains("username")) {
			startRegistration();
		} else {
			startActivity(new Intent(this, SignUPMainActivity.class));
		}
	}

	/**
	 * Each call starts a separate thread with a fresh SIPProvider; calls are not coalesced.
	 */
	final void startRegistration() {
		new Thread(new SIPProvider(getApplicationContext())).start();
	}

	public void openRates(View view) {
		startActivity(new Intent(this, RateActivityMimOne.class));
	}

	public void openSupport(View view) {
		startActivity(new Intent(this, SupportActivity.class));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
}

class DialerGUIReceiver extends BroadcastReceiver {
	private ITelMobileDialerGUI activity;

	DialerGUIReceiver(ITelMobileDialerGUI activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the presence of the "exit" extra matters, not its value; any other intent on either
		// action retries registration.
		if (intent.hasExtra("exit")) {
			activity.finish();
		} else {
			activity.startRegistration();
		}
	}
}
