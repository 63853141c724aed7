/*
 * Shows a searchable list of countries, and tapping one opens RateShowActivityMimOne for that
 * country. onCreate turns the parallel CountryUtil arrays into name/code/photo maps in allRates
 * and copies them into filteredList, which the adapter displays. On each edit of the search box,
 * the text watcher refills filteredList in place from allRates and notifies the adapter. A local
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, refreshes the status
 * text, icon and header. Those updates are posted through the handler to small runnables that look
 * up their views when they run.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bakarvoip.scydoo.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class RateActivityMimOne extends Activity {
	
	private TextView headerView;
	private Handler handler;
	
	/**
	 * Created once with the field, so onDestroy unregisters the same instance that onCreate
	 * registered.
	 */
	private BroadcastReceiver receiver = new RateActivityReceiver(this);
	
	LayoutInflater inflater;
	 /**
	  * allRates keeps every country row. filteredList is the very list the adapter holds, so it
	  * must be changed in place and never reassigned, or the adapter would keep showing the old
	  * list.
	  */
	 ArrayList allRates;
	 ArrayList filteredList;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_activity_layout_mim_one);

        // Must exist before setStatusText and setStatusIcon below, because both post to it. It is
        // created on the main thread, so the posted runnables touch views there.
        handler=new Handler();

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        
		// Sets the status at once, because the receiver only reacts to later broadcasts.
		setStatusText(ITelMobileDialerGUI.statusText);
		
		setStatusIcon(SIPProvider.registered);
		
		String header;
		
		if (SIPProvider.registered) {
			header = getString(R.string.registered);
		} else {
			header = getString(R.string.registering);
		}
		
		setHeader(header);
        
        EditText filterEdit = (EditText)findViewById(R.id.searchBox);
        
        ListView lv = (ListView) findViewById(android.R.id.list);
        
    	inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	String names[] = CountryUtil.countryNames;
		String codes[] = CountryUtil.countryCodes;		
		int photos[] = CountryUtil.countryPhotos;
			
		  allRates = new ArrayList();
		   // Index i pairs names[i] with codes[i] and photos[i], so the other two arrays must be
		   // at least as long as names.
		   int len = names.length;
		   
		   for( int i=0; i<len; i++) 
		   {
		      HashMap<String, Object> data = new HashMap<String, Object>();
		      data.put("name", names[i]);
		      data.put("code", codes[i]);
		      data.put("photo", photos[i]);
		      allRates.add(data);
		   }
		       
		
		// A separate copy, so the filter can clear filteredList without losing any rows in
		// allRates.
		filteredList = new ArrayList(allRates);
		RateListAdapter mAdapter = new RateListAdapter(this, RateActivityMimOne.this, filteredList);
			
		lv.setAdapter(mAdapter);
		
		filterEdit.addTextChangedListener(new RateSearchTextWatcher(this,filterEdit, mAdapter));
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes the activity. Any other key returns false without calling the superclass.
		boolean handled = false;
		
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	finish();
	    	handled = true;
	    }
	    
	    return handled;
	}
	
	public void backPressed(View view) {
		finish();
	}	

	final void setHeader(String header) {
		// The header view is looked up again on every call, including calls from the receiver.
		headerView = (TextView) findViewById(R.id.header);
		headerView.setText(header);
	}

	public final void setStatusText(final String text) {
		handler.post(new RateStatusTextRunnable(this, text));			
	}

	public final void setStatusIcon(final boolean active) {
		final int icon = (active) ? R.drawable.active : R.drawable.inactive;
		handler.post(new RateStatusIconRunnable(this, icon));
		
	}
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
}

/**
 * Reacts the same way to every broadcast on the dialpad filter. It ignores the intent and re-reads
 * the global status and registration flag.
 */
class RateActivityReceiver extends BroadcastReceiver {
	private RateActivityMimOne activity;

	RateActivityReceiver(RateActivityMimOne activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.setStatusText(ITelMobileDialerGUI.statusText);
		activity.setStatusIcon(SIPProvider.registered);
		activity.setHeader(activity.getString(SIPProvider.registered ? R.string.registered : R.string.registering));
	}
}

class RateListAdapter extends SimpleAdapter implements View.OnClickListener {
	RateListAdapter(Context context, RateActivityMimOne activity, ArrayList rates) {
		// Binds photo to the flag image, name to the country name and code to the country code in
		// each country_row.
		super(context, rates, R.layout.country_row, new String[] { "photo", "name", "code" }, new int[] { R.id.flag, R.id.country_name, R.id.country_code });
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// The tag is set on every getView call, because recycled rows would otherwise keep an
		// earlier country's name. onClick reads the name back from the tag.
		row.setTag(((HashMap) getItem(position)).get("name"));
		row.setOnClickListener(this);
		return row;
	}

	public void onClick(View row) {
		// The country name goes under "country_name_for_rate", the key RateShowActivityMimOne
		// reads in onCreate.
		row.getContext().startActivity(new Intent(row.getContext(), RateShowActivityMimOne.class).putExtra("country_name_for_rate", (String) row.getTag()));
	}
}

class RateSearchTextWatcher implements TextWatcher {
	private RateActivityMimOne activity;
	private EditText filterEdit;
	private RateListAdapter adapter;

	RateSearchTextWatcher(RateActivityMimOne activity, EditText filterEdit, RateListAdapter adapter) {
		this.activity = activity;
		this.filterEdit = filterEdit;
		this.adapter = adapter;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Matching is a case-insensitive substring test on the country name. For example, "ger" keeps
	 * "Algeria" and "Niger". An empty box matches every row and restores the full list.
	 */
	public void afterTextChanged(Editable s) {
		String typed = filterEdit.getText().toString().toLowerCase();
		activity.filteredList.clear();
		for (Object rate : activity.allRates) {
			if (((String) ((HashMap) rate).get("name")).toLowerCase().contains(typed)) {
				activity.filteredList.add(rate);
			}
		}
		adapter.notifyDataSetChanged();
	}
}

class RateStatusTextRunnable implements Runnable {
	private Activity activity;
	private String text;

	RateStatusTextRunnable(Activity activity, String text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void run() {
		((TextView) activity.findViewById(R.id.status_text)).setText(text);
	}
}

class RateStatusIconRunnable implements Runnable {
	private Activity activity;
	private int icon;

	RateStatusIconRunnable(Activity activity, int icon) {
		this.activity = activity;
		this.icon = icon;
	}

	@Override
	public void run() {
		((ImageView) activity.findViewById(R.id.status_icon)).setImageResource(icon);
	}
}
