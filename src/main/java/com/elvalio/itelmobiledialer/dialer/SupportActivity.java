/*
 * A support form that checks the message and email, then hands an email intent to the system
 * chooser. The subject uses the typed account or, if that is blank, the username saved in
 * preferences. A local broadcast receiver keeps the status text, icon and header current while the
 * screen is open. It posts through the handler to runnables reused from the rate screens.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bakarvoip.scydoo.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class SupportActivity extends Activity {
    EditText accountField;
    EditText emailField;
    EditText contentField;
    private Button sendButton;
    private ImageButton backButton;
    /**
     * Read once in onCreate, and used only as the fallback account in the subject.
     */
    String username;
    private SharedPreferences preferences;
    private Handler handler;
    private TextView headerView;
    private BroadcastReceiver receiver = new SupportReceiver(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

        username = preferences.getString("username", "");
        accountField = (EditText)findViewById(R.id.account);
        emailField = (EditText)findViewById(R.id.email);
        contentField = (EditText)findViewById(R.id.content);
        sendButton = (Button)findViewById(R.id.send);
        backButton = (ImageButton)findViewById(R.id.back_button);

        backButton.setOnClickListener(new SupportBackClickListener(this));
        sendButton.setOnClickListener(new SupportSendClickListener(this));

        // Must be created before the first setStatusText call below, which posts to it.
        handler=new Handler();

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        
		setStatusText(ITelMobileDialerGUI.statusText);
		
		setStatusIcon(SIPProvider.registered);
		
		String header;
		if (SIPProvider.registered) {
			header = getString(R.string.registered);
		} else {
			header = getString(R.string.registering);
		}
		
		setHeader(header);
    }
    /**
     * A null target is false. Otherwise the whole string must match the platform email pattern, so
     * an empty string also fails.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null){
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
    final void setHeader(String header) {
		headerView = (TextView) findViewById(R.id.header);
		headerView.setText(header);
	}
	
	public final void setStatusText(final String text) {
		handler.post(new SupportStatusTextRunnable(this, text));			
	}

	public final void setStatusIcon(final boolean active) {
		final int icon = (active) ? R.drawable.active : R.drawable.inactive;
		handler.post(new SupportStatusIconRunnable(this, icon));
		
	}
	@Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}

/**
 * Reacts the same way to every broadcast on the dialpad filter, re-reading the global status.
 */
class SupportReceiver extends BroadcastReceiver {
	private SupportActivity activity;

	SupportReceiver(SupportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.setStatusText(ITelMobileDialerGUI.statusText);
		activity.setStatusIcon(SIPProvider.registered);
		activity.setHeader(activity.getString(SIPProvider.registered ? R.string.registered : R.string.registering));
	}
}

class SupportBackClickListener implements View.OnClickListener {
	private SupportActivity activity;

	SupportBackClickListener(SupportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}

class SupportSendClickListener implements View.OnClickListener {
	private SupportActivity activity;

	SupportSendClickListener(SupportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		String account = activity.accountField.getText().toString(), email = activity.emailField.getText().toString(), content = activity.contentField.getText().toString();
		// An empty message is reported first, even when the email is also invalid.
		if (content.length() == 0 || !SupportActivity.isValidEmail(email)) {
			Toast.makeText(activity, content.length() == 0 ? R.string.empty_message_alert : R.string.invalid_email_alert, Toast.LENGTH_SHORT).show();
			return;
		}
		// The message/rfc822 type asks for mail-capable apps. EXTRA_EMAIL must be a String array,
		// here holding the support address resource.
		Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822").putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.support_email) });
		// The account fills the support_subject format. A blank account field falls back to the
		// saved username.
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.support_subject, account.length() == 0 ? activity.username : account));
		// The body is the message, a blank line and the sender's email. The chooser title is null.
		activity.startActivity(Intent.createChooser(intent.putExtra(Intent.EXTRA_TEXT, content + "\n\n" + email), null));
	}
}

/**
 * Reuses the runnables from the rate list screen, which look up status_text and status_icon in
 * this activity's layout.
 */
class SupportStatusTextRunnable extends RateStatusTextRunnable {
	SupportStatusTextRunnable(Activity activity, String text) {
		super(activity, text);
	}
}

class SupportStatusIconRunnable extends RateStatusIconRunnable {
	SupportStatusIconRunnable(Activity activity, int icon) {
		super(activity, icon);
	}
}
