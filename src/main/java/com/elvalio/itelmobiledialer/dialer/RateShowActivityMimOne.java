/*
 * Fetches and lists call rates for one country. onCreate reads the country from the launching
 * intent, builds a request URL from the saved server and username, and starts RateFetchTask. The
 * task shows a progress dialog and downloads the whole response in the background. Back on the
 * main thread it parses the response into maps in rateList, then either calls populateRates or
 * shows the no-network or no-rate text. A local broadcast receiver and handler posts keep the
 * status text, icon and header current, as on the country list screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bakarvoip.scydoo.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

public class RateShowActivityMimOne extends Activity {

	public String[][] rateTable = null;
	private Handler handler;
	private SharedPreferences preferences;

	private ListAdapter adapter;

	TextView countryNameView, noRateView, noNetView;
	private ListView rateListView;
	private LinearLayout rateDetailsLayout;
	ProgressDialog progressDialog;
	private TextView headerView;
	/**
	 * The country name passed in under "country_name_for_rate". It is used for the title, the
	 * dialog and the query.
	 */
	private String countryName2;
	public String countryName;
	public int rateCount;
	public ArrayList rateList;
	String pendingCountry;
	public ArrayList resultList;

	public String requestUrl;

	private BroadcastReceiver receiver = new RateResultReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rate_result_activity_mimone);

		handler = new Handler();

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		setStatusText(ITelMobileDialerGUI.statusText);
		
		setStatusIcon(SIPProvider.registered);

		String header;
		
		if (SIPProvider.registered)
			header = getString(R.string.registered);
		
	    else
		    header = getString(R.string.registering);
		
		setHeader(header);

		preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

		rateListView = (ListView) findViewById(R.id.voice_rates);
		rateDetailsLayout = (LinearLayout) findViewById(R.id.voice_rate_details);
		countryNameView = (TextView) findViewById(R.id.rate_country_name);
		noRateView = (TextView) findViewById(R.id.no_rate_found);
		noNetView = (TextView) findViewById(R.id.no_net_text);

		Bundle bundle = getIntent().getExtras();

		countryName2 = bundle.getString("country_name_for_rate");

		String username = preferences.getString("username", "");

		// The host comes from the "server" preference, with a default if unset. The username and
		// country are Uri-encoded, so "Sri Lanka" becomes "Sri%20Lanka" and an ampersand cannot
		// split the query.
		requestUrl = "http://" + preferences.getString("server", "203.0.113.10") + "/voipapi/api/checkRate.jsp?username="
				+ Uri.encode(username) + "&country=" + Uri.encode(countryName2);

		countryNameView.setText(countryName2);

		// One fetch is started per onCreate.
		new RateFetchTask(RateShowActivityMimOne.this, countryName2).execute(requestUrl);

	}

	/**
	 * Must run only after rateList is filled. It maps the keys DestinationCode, ServiceType and
	 * Rate to the row views, then reveals the details layout.
	 */
	public final void populateRates() {
		String[] from = { "DestinationCode", "ServiceType", "Rate" };
		int[] to = { R.id.destination_code, R.id.service_type,
				R.id.rates_per_operator };

		adapter = new RateResultAdapter(RateShowActivityMimOne.this, this, rateList, from, to);

		rateListView.setAdapter(adapter);
		rateDetailsLayout.setVisibility(View.VISIBLE);

	}

	public void backPressed(View view) {
		finish();
	}

	public void cancel(View view) {
		finish();
	}

	final void setHeader(String header) {
		headerView = (TextView) findViewById(R.id.header);
		headerView.setText(header);
	}

	public final void setStatusText(final String text) {
		handler.post(new RateResultStatusTextRunnable(this, text));

	}

	public final void setStatusIcon(final boolean active) {
		final int icon = (active) ? R.drawable.active : R.drawable.inactive;
		handler.post(new RateResultStatusIconRunnable(this, icon));

	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

}

class RateResultReceiver extends BroadcastReceiver {
	private RateShowActivityMimOne activity;

	RateResultReceiver(RateShowActivityMimOne activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.setStatusText(ITelMobileDialerGUI.statusText);
		activity.setStatusIcon(SIPProvider.registered);
		activity.setHeader(activity.getString(SIPProvider.registered ? R.string.registered : R.string.registering));
	}
}

class RateFetchTask extends AsyncTask<String, Void, String> {
	private RateShowActivityMimOne activity;
	private String country;

	RateFetchTask(RateShowActivityMimOne activity, String country) {
		this.activity = activity;
		this.country = country;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is stored on the activity, so onPostExecute can dismiss it.
		activity.progressDialog = ProgressDialog.show(activity, country, activity.getString(R.string.fetching_rates));
	}

	@Override
	protected String doInBackground(String... urls) {
		// The "(?s).*" pattern with horizon 0 reads the entire body, newlines included. The stream
		// is closed by try-with-resources. Any exception returns null, which onPostExecute treats
		// as no network.
		try (InputStream in = new URL(urls[0]).openStream()) {
			return new Scanner(in, "UTF-8").findWithinHorizon("(?s).*", 0);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String body) {
		activity.progressDialog.dismiss();
		activity.rateList = new ArrayList();
		// Rows are split on "</br>", fields on "," and each field on "=". For example,
		// "DestinationCode=44,ServiceType=Mobile,Rate=0.05" yields one three-entry map. A field
		// without exactly one "=" is dropped, and a row left with no pairs is skipped.
		for (String row : body == null ? new String[0] : body.split("</br>")) {
			HashMap<String, String> rate = new HashMap<String, String>();
			for (String field : row.split(",")) {
				String[] pair = field.trim().split("=");
				if (pair.length == 2) {
					rate.put(pair[0], pair[1]);
				}
			}
			if (!rate.isEmpty()) {
				activity.rateList.add(rate);
			}
		}
		activity.rateCount = activity.rateList.size();
		// A null body shows the no-network text. A body with no valid rows shows the no-rate text
		// instead.
		if (activity.rateCount > 0) {
			activity.populateRates();
		} else {
			(body == null ? activity.noNetView : activity.noRateView).setVisibility(View.VISIBLE);
		}
	}
}

class RateResultAdapter extends SimpleAdapter {
	RateResultAdapter(Context context, RateShowActivityMimOne activity, ArrayList rates, String[] from, int[] to) {
		// Each map in rates fills one rate_result_row, using the from and to arrays given by
		// populateRates.
		super(context, rates, R.layout.rate_result_row, from, to);
	}
}

/**
 * Reuses the runnables defined beside RateActivityMimOne, which share this package.
 */
class RateResultStatusTextRunnable extends RateStatusTextRunnable {
	RateResultStatusTextRunnable(Activity activity, String text) {
		super(activity, text);
	}
}

class RateResultStatusIconRunnable extends RateStatusIconRunnable {
	RateResultStatusIconRunnable(Activity activity, int icon) {
		super(activity, icon);
	}
}
