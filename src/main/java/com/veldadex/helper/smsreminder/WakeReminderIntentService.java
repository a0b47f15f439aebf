/*
 * Base for intent services that do reminder work while holding a partial wake lock.
 * acquireStaticLock is called before the service is started, and onHandleIntent releases one hold
 * once doReminderWork returns or throws. The lock is one static instance shared by every subclass
 * and is created on first use.
 */
package com.veldadex.helper.smsreminder;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Holds one shared partial wake lock from the alarm until the service has done its work.
 */
public abstract class WakeReminderIntentService extends IntentService {
	private static PowerManager.WakeLock lockStatic = null;

	abstract void doReminderWork(Intent intent);

	public WakeReminderIntentService(String name) {
		super(name);
	}

	public static synchronized void acquireStaticLock(Context context) {
		if (lockStatic == null) {
			PowerManager l_pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = l_pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "veldadex:reminder");
			// Reference counted: each acquire needs its own release, so two alarms in a row keep
			// the CPU awake until both are handled.
			lockStatic.setReferenceCounted(true);
		}
		lockStatic.acquire();
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doReminderWork(intent);
		} finally {
			synchronized (WakeReminderIntentService.class) {
				if (lockStatic != null && lockStatic.isHeld())
					lockStatic.release();
			}
		}
	}
}
