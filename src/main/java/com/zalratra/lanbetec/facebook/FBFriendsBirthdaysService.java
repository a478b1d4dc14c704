package com.zalratra.lanbetec.facebook;

import android.app.IntentService;
import android.content.Intent;

public class FBFriendsBirthdaysService extends IntentService {

	// The system starts a service through its no-argument constructor.
	public FBFriendsBirthdaysService() {
		this("FBFriendsBirthdaysService");
	}

	public FBFriendsBirthdaysService(String name) {
		super(name);
		
		// If the process dies mid-work, the intent is dropped rather than redelivered.
		setIntentRedelivery(false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
	}

}
