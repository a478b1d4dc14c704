package com.zalratra.lanbetec.facebook;

import android.app.IntentService;
import android.content.Intent;

public class FBEventsService extends IntentService {

	// The system starts a service through its no-argument constructor.
	public FBEventsService() {
		this("FBEventsService");
	}

	public FBEventsService(String name) {
		super(name);
		
		// If the process dies mid-work, the intent is dropped rather than redelivered.
		setIntentRedelivery(false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
	}

}
