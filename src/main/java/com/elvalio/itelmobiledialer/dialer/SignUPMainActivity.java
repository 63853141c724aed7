/*
 * A login screen. It saves the entered username and password, with the username also stored as the
 * phone, into the "MobileDialer" preferences. It then broadcasts a registration request and waits
 * behind a progress dialog. SignUpReceiver dismisses the dialog on any dialpad broadcast. It
 * finishes the screen if SIPProvider reports registration, and otherwise toasts the current status
 * text. The back key opens managed dialog 3, whose yes button broadcasts an exit to the splash
 * screen and finishes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bakarvoip.scydoo.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class SignUPMainActivity extends Activity {

	private EditText numberField;
	private EditText passwordField;

	boolean exitPending = false;

	private BroadcastReceiver receiver = new SignUpReceiver(this);

	SharedPreferences preferences;
	ProgressDialog progressDialog;

	// Tells the splash screen to exit, then closes this activity.
	static void exitApplication(SignUPMainActivity activity) {
		// Sent through LocalBroadcastManager, so only receivers registered in this process for
		// "splash_intent" get it.
		Intent intent = new Intent("splash_intent");
		intent.putExtra("exit", "");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_main);

		preferences = getApplicationContext().getSharedPreferences(
				"MobileDialer", MODE_PRIVATE);
		numberField = (EditText) findViewById(R.id.numberfield);
		passwordField = (EditText) findViewById(R.id.password_field);

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		ImageButton registrationButton = (ImageButton) findViewById(R.id.signup);
		registrationButton.setOnClickListener(new SignUpClickListener(this));

	}

	public void onOk(View view) {

		String user = numberField.getText().toString();
		String pass = passwordField.getText().toString();
		
		

		// Both fields must be non-empty. commit writes the preferences synchronously, so they are
		// stored before the registration request goes out.
		if ((user.length() != 0) && (pass.length() != 0)) {
			preferences.edit().putString("username", user)
					.putString("password", pass).putString("phone", user)
					.commit();

			sendRegistrationIntent();

			progressDialog = new ProgressDialog(SignUPMainActivity.this);
			// Touching outside the dialog dismisses it, so the user is not stuck waiting for a
			// reply.
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.setMessage("Login in progress");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

		} else
			Toast.makeText(this, R.string.blank_user_pass_alert,
					Toast.LENGTH_SHORT).show();
	}

	private synchronized void sendRegistrationIntent() {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("start_registration", "");
		LocalBroadcastManager.getInstance(SignUPMainActivity.this).sendBroadcast(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// exit confirmation dialog
			SignUPMainActivity.this.showDialog(3);
		}
		return false;
	}
	
	
	

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 3:
			dialog = new AlertDialog.Builder(SignUPMainActivity.this).setIcon(R.drawable.icon)
					.setMessage(R.string.exit_confirmation)
					.setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new ExitConfirmClickListener(this))
					.setNegativeButton(R.string.no_button, null).create();
			break;

		default:
			break;
		}

		return dialog;
	}

}

class SignUpReceiver extends BroadcastReceiver {
	private SignUPMainActivity activity;

	SignUpReceiver(SignUPMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// progressDialog stays null until onOk has accepted non-empty input at least once.
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		// Relies on SIPProvider.registered having been updated before the broadcast is sent.
		if (SIPProvider.registered) {
			activity.finish();
		} else {
			Toast.makeText(activity, ITelMobileDialerGUI.statusText, Toast.LENGTH_LONG).show();
		}
	}
}

class SignUpClickListener implements View.OnClickListener {
	private SignUPMainActivity activity;

	SignUpClickListener(SignUPMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.onOk(view);
	}
}

class ExitConfirmClickListener implements DialogInterface.OnClickListener {
	private SignUPMainActivity activity;

	ExitConfirmClickListener(SignUPMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SignUPMainActivity.exitApplication(activity);
	}
}
