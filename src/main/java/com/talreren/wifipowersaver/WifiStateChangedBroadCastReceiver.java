/*
 * Turns wifi off after it has stayed powered on without a connection for a configured time. System
 * wifi-state and connection broadcasts schedule or cancel a one-shot alarm that later sends
 * DISABLE_WIFI back to this same receiver. Settings are read fresh from the default shared
 * preferences on each call, so no state is kept between broadcasts beyond the alarm and one
 * notification id. After disabling, an optional notification is posted whose click sends
 * NOTIFICATION_CLICKED here, which may turn wifi back on and clears the notification.
 */
package com.talreren.wifipowersaver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class WifiStateChangedBroadCastReceiver extends BroadcastReceiver
{
	private static final String WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";
	private static final String WIFI_CONNECTION_CHANGED = "android.net.wifi.STATE_CHANGE";
	/**
	 * Actions sent only by this class's own PendingIntents, each addressed explicitly to this
	 * receiver.
	 */
	public static final String DISABLE_WIFI = "com.talreren.wifipowersaver.DISABLE_WIFI";
	public static final String NOTIFICATION_CLICKED = "com.talreren.wifipowersaver.NOTIFICATION_CLICKED";

	/**
	 * One fixed id means a new notification replaces the previous one and cancelNotification
	 * removes whichever is showing.
	 */
	private static final int NOTIFICATION_ID = 76;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if(WIFI_STATE_CHANGED.equals(action))
		{
			// Transitional states such as enabling or disabling match neither branch and are
			// ignored.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			if(state == WifiManager.WIFI_STATE_ENABLED && useWifiPowerSaver(context))
			{
				scheduleDisableWifi(context);
				// When wifi comes back on with click-to-enable set, the disabled-wifi notification
				// has no remaining purpose and is removed.
				if(enableWifiOnNotificationClick(context))
					cancelNotification(context);
			}
			else if(state == WifiManager.WIFI_STATE_DISABLED)
			{
				cancelDisableWifi(context);
			}
		}
		else if(WIFI_CONNECTION_CHANGED.equals(action))
		{
			// A connection cancels the countdown; any other connection state restarts it, but only
			// while wifi is powered on and the feature is enabled.
			NetworkInfo wifistate = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

			if(wifistate.isConnected())
			{
				cancelDisableWifi(context);
			}
			else
			{
				if(isWifiEnabled(context) && useWifiPowerSaver(context))
				{
					scheduleDisableWifi(context);
				}
			}
		}
		else if(DISABLE_WIFI.equals(action))
		{
			// The setting is checked again when the alarm fires, because it may have been switched
			// off after scheduling.
			if(useWifiPowerSaver(context))
				disableWifi(context);
		}
		else if(NOTIFICATION_CLICKED.equals(action))
		{
			if(enableWifiOnNotificationClick(context))
				enableWifi(context);

			// clear notification
			cancelNotification(context);
		}
	}

	protected static void scheduleDisableWifi(Context context)
	{
		int waitForCheckTime = getWifiConnectionTimeout(context);

		// The timeout in milliseconds is added to elapsedRealtime, and the wakeup type fires even
		// while the device sleeps; with the default 60000 the alarm fires one minute after this
		// call.
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, WifiStateChangedBroadCastReceiver.class);
		i.setAction(DISABLE_WIFI);
		// Schedule and cancel build equal PendingIntents (same class, action and request code 0),
		// so a new schedule replaces an earlier alarm instead of adding another, and cancel finds
		// it.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		// one time
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + waitForCheckTime, pi);
	}

	protected static void cancelDisableWifi(Context context)
	{
		// cancel the pending disable alarm
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, WifiStateChangedBroadCastReceiver.class);
		i.setAction(DISABLE_WIFI);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		mgr.cancel(pi);
	}

	private static boolean useWifiPowerSaver(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(WifiPowerSaverPreferencesActivity.KEY_USE_WIFI_POWER_SAVER, false);
	}

	private static int getWifiConnectionTimeout(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The list stores numbers as strings, so the value is parsed; a missing key gives 60000
		// ms, and non-numeric text would throw NumberFormatException.
		return Integer.parseInt(prefs.getString(WifiPowerSaverPreferencesActivity.KEY_WIFI_CONNECTION_TIMEOUT, "60000"));
	}

	private static boolean useNotification(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(WifiPowerSaverPreferencesActivity.KEY_USE_NOTIFICATION, false);
	}

	private static boolean enableWifiOnNotificationClick(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as list text, so only "true", in any letter case, yields true; a missing key
		// gives false.
		return Boolean.parseBoolean(prefs.getString(WifiPowerSaverPreferencesActivity.KEY_ENABLE_WIFI_ON_NOTIFICATION_CLICK, "false"));
	}

	private static void disableWifi(Context context)
	{
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(false);

		// notification
		if(useNotification(context))
			notifyWifiWasTurnedOff(context);
	}

	private static void enableWifi(Context context)
	{
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
	}

	private static void notifyWifiWasTurnedOff(Context context)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.notification_icon; // icon from resources
		CharSequence tickerText = "WIFI Power Saver disabled wifi"; // ticker-text
		long when = System.currentTimeMillis(); // notification time

		Notification notification = new Notification(icon, tickerText, when);
		// Plain assignment sets the base flags; the next branch adds FLAG_NO_CLEAR only when a
		// click re-enables wifi, so that notification survives clear-all and must be clicked.
		notification.flags = Notification.FLAG_INSISTENT;

		CharSequence contentTitle = "WIFI Power Saver disabled wifi";
		CharSequence contentText = "Click here to close notification";
		if(enableWifiOnNotificationClick(context))
		{
			notification.flags |= Notification.FLAG_NO_CLEAR;
			contentText = "Click here to enable wifi again";
		}

		Intent notificationIntent = new Intent(context, WifiStateChangedBroadCastReceiver.class);
		notificationIntent.setAction(NOTIFICATION_CLICKED);
		// The click is delivered as a broadcast to this receiver rather than opening an activity,
		// so it is handled by the NOTIFICATION_CLICKED branch of onReceive.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);

		// clicking closes the notification or enables wifi again
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	private static void cancelNotification(Context context)
	{
		NotificationManager notificationManager =
						(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

	protected static boolean isWifiEnabled(Context context)
	{
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}
}
