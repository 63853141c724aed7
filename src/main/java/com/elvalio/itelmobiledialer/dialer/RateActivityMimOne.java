package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bakarvoip.scydoo.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class RateActivityMimOne extends Activity {
	
	private TextView headerView;
	private Handler handler;
	
	private BroadcastReceiver receiver = new RateActivityReceiver(this);
	
	LayoutInflater inflater;
	 ArrayList allRates;
	 ArrayList filteredList;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_activity_layout_mim_one);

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
        
        EditText filterEdit = (EditText)findViewById(R.id.searchBox);
        
        ListView lv = (ListView) findViewById(android.R.id.list);
        
    	inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	String temp[] = CountryUtil.countryNames;
		String temp_code[] = CountryUtil.countryCodes;		
		int temp_photo[] = CountryUtil.countryPhotos;
			
		  allRates = new ArrayList();
		   int len = temp.length;
		   
		   for( int i=0; i<len; i++) 
		   {
		      HashMap<String, Object> data = new HashMap<String, Object>();
		      data.put("name", temp[i]);
		      data.put("code", temp_code[i]);
		      data.put("photo", temp_photo[i]);
		      allRates.add(data);
		   }
		       
		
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
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) 
	{
		boolean handlede = false;
		
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	finish();
	    	handlede = true;
	    }
	    
	    return handlede;
	}
	
	public void backPressed(View view) {
		finish();
	}	

	final void setHeader(String header) {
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
