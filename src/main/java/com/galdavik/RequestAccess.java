/*
 * Keeps the activity and publishes the newest instance statically; request moves to the UI thread,
 * checks storage write permission and asks for it.
 */
package com.galdavik;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks the user for the storage permission when the game wants it.
 */
public class RequestAccess
{
	public static RequestAccess instance;

	private final Activity activity;

	public RequestAccess(Activity activity)
	{
		this.activity = activity;
		instance = this;
	}

	public void request()
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Asks only when not yet granted; request code 1 comes back in the activity's
				// permission result callback.
				if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
			}
		});
	}
}
