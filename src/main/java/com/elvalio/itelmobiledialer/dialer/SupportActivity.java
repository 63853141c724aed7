package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bakarvoip.scydoo.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class SupportActivity extends Activity {
    EditText accountField;
    EditText emailField;
    EditText contentField;
    private Button sendButton;
    private ImageButton backButton;
    String username;
    private SharedPreferences preferences;
    private Handler handler;
    private TextView headerView;
    private BroadcastReceiver receiver = new SupportReceiver(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);

        username = preferences.getString("username", "");
        accountField = (EditText)findViewById(R.id.account);
        emailField = (EditText)findViewById(R.id.email);
        contentField = (EditText)findViewById(R.id.content);
        sendButton = (Button)findViewById(R.id.send);
        backButton = (ImageButton)findViewById(R.id.back_button);

        backButton.setOnClickListener(new SupportBackClickListener(this));
        sendButton.setOnClickListener(new SupportSendClickListener(this));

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
