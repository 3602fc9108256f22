/*
 * Application subclass that exposes itself through a static accessor and sets up the messaging
 * module on demand: a database handler, preferences, the HTTP client and a background service.
 * initMessagingModule can be called repeatedly. The handler is created only once, and the service
 * is started only when it is not already running.
 */
package messagingmodule.wlius.com;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import messagingmodule.wlius.com.Services.WliMessagingService;
import messagingmodule.wlius.com.Utils.HttpClient;
import messagingmodule.wlius.com.Utils.PreferenceUtil;
import messagingmodule.wlius.com.db.DatabaseHandler;

public class WliMessagingApplication extends Application {

	public static final String ACTION_MESSAGE_READ = "com.wli.messaging.action_message_read";
	public static final String ACTION_MESSAGE_UPLOADED = "com.wli.messaging.action_message_uploaded";
	public static final String ACTION_MESSAGE_ARRIVED = "com.wli.messaging.action_message_arrived";
	public static final String ACTION_SEND_NOW = "com.wli.messaging.action_send_now";

	public static final String APP_TYPE = "student";
	static WliMessagingApplication _app;
	public static WliMessagingApplication getApp() { return _app;}
	DatabaseHandler databaseHandler;
	@Override
	public void onCreate() {
		super.onCreate();
		// getApp returns null until this runs, and initMessagingModule builds the handler from it.
		_app = this;
	}

	public void initMessagingModule(boolean doNotStartService) {
		if(databaseHandler == null)
			databaseHandler = new DatabaseHandler(getApp());
		PreferenceUtil.checkInit(this);
		HttpClient.init(this);
		if (!doNotStartService && !isServiceRunning(WliMessagingService.class)) {
			// From Android O on, the service is started as a foreground service, which obliges it
			// to call startForeground soon after it starts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//Start the service
				Intent intent = new Intent(this, WliMessagingService.class);
				startForegroundService(intent);

			} else {
				startService(new Intent(this, WliMessagingService.class));
			}


		}
	}

	public void destroyMessagingModule(){
		if (isServiceRunning(WliMessagingService.class))
			stopService(new Intent(this, WliMessagingService.class));
	}

	public DatabaseHandler getDatabaseHandler() {
		// Getting the handler also runs initialization with the service allowed, so this call may
		// start the service.
		initMessagingModule(false);
		return databaseHandler;
	}

	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Compares fully qualified class names against every running service that ActivityManager
		// reports.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
