package com.zalratra.lanbetec.facebook;

import android.app.IntentService;
import android.content.Intent;

public class FBEventsService extends IntentService {

	public FBEventsService(String name) {
		super(name);
		
		// If the process dies mid-work, the intent is dropped rather than redelivered.
		setIntentRedelivery(false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
	}

}
