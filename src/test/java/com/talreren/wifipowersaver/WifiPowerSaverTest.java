/*
 * Robolectric tests drive the preferences screen and the wifi broadcast handling end to end. The
 * screen is opened through the package's launch intent, and settings are written straight into the
 * default shared preferences. Wifi-state and connection events are sent as broadcasts, and their
 * receivers run when the main looper is idled. Alarms are checked through the shadow AlarmManager,
 * which should hold at most one DISABLE_WIFI alarm, and firing that alarm sends its PendingIntent.
 * Helpers must be called in order: settings before broadcasts, and an armed alarm before fireAlarm
 * or clickNotification.
 */
package com.talreren.wifipowersaver;

import static com.talreren.wifipowersaver.WifiPowerSaverPreferencesActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiPowerSaverTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
	private final AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Captured when the test instance is built, before any helper runs, so it is the lower bound
	 * for every trigger time that armedAlarm checks.
	 */
	private final long start = SystemClock.elapsedRealtime();

	// The screen as the launcher starts it: the manifest's MAIN/LAUNCHER activity.
	private PreferenceActivity openScreen() throws Exception
	{
		// The activity class comes from the launch intent rather than being named, so the tests
		// follow whichever activity the manifest marks as launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> screen = Class.forName(launch.getComponent().getClassName());
		// setup() drives the activity through create, start and resume. asSubclass throws
		// ClassCastException if the launcher activity is not a PreferenceActivity.
		PreferenceActivity activity = Robolectric.buildActivity(screen.asSubclass(PreferenceActivity.class), launch).setup().get();
		// Idling runs posted work so summaries and alarms are in place before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void clickRow(PreferenceActivity activity, String key)
	{
		ListView list = activity.getListView();
		// Rows are matched by identity against the preference for the key, and each match is
		// clicked through the ListView as a tap would be. If no row matches, nothing is clicked
		// and the test goes on silently.
		for(int i = 0; i < list.getAdapter().getCount(); i++)
			if(list.getAdapter().getItem(i) == activity.findPreference(key))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String summary(PreferenceActivity activity, String key)
	{
		// String.valueOf turns a null summary into the text "null", so a missing summary fails the
		// assertEquals rather than throwing.
		return String.valueOf(activity.findPreference(key).getSummary());
	}

	private void settings(boolean saver, boolean notify, String enableOnClick)
	{
		// commit() writes synchronously, so the next broadcast's receiver already sees these
		// values.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putBoolean(KEY_USE_WIFI_POWER_SAVER, saver)
			.putBoolean(KEY_USE_NOTIFICATION, notify)
			.putString(KEY_ENABLE_WIFI_ON_NOTIFICATION_CLICK, enableOnClick)
			.commit();
	}

	private void broadcast(Intent intent)
	{
		// sendBroadcast only queues delivery; idling the main looper runs the receivers before
		// this returns.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void wifiStateChanged(int state)
	{
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
	}

	private void connectionChanged(boolean connected)
	{
		// The detailed state and the state are set together, so the receiver always sees a
		// consistently connected or disconnected info.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
			0, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
	}

	// The single DISABLE_WIFI alarm, checked to be due the given time after it was set during this
	// test; null when none is armed.
	private ScheduledAlarm armedAlarm(long after)
	{
		// Returns null when nothing is scheduled, so tests can assert that no alarm is armed.
		if(shadowOf(alarms).getScheduledAlarms().isEmpty())
			return null;
		// Exactly one alarm must be armed, so a re-arm that added a second alarm instead of
		// replacing the first fails here.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(WifiStateChangedBroadCastReceiver.DISABLE_WIFI, shadowOf(alarm.operation).getSavedIntent().getAction());
		// The trigger must lie in [start + after, now + after] on the elapsed-realtime clock. For
		// example, with after 60000, start 1000 and now 1500, it must fall between 61000 and
		// 61500.
		assertTrue(alarm.triggerAtTime >= start + after && alarm.triggerAtTime <= SystemClock.elapsedRealtime() + after);
		return alarm;
	}

	private void fireAlarm() throws Exception
	{
		// Expects the default 60000 ms timeout. With no alarm armed, armedAlarm returns null and
		// send() throws.
		armedAlarm(60000).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Wifi is switched on with the saver on, and the alarm that this arms fires.
	private void wifiOnUntilTheAlarm(boolean notify, String enableOnClick) throws Exception
	{
		// Settings come first so the enabled broadcast sees the saver on and arms the alarm that
		// fireAlarm then sends.
		settings(true, notify, enableOnClick);
		wifi.setWifiEnabled(true);
		wifiStateChanged(WifiManager.WIFI_STATE_ENABLED);
		fireAlarm();
	}

	private void clickNotification() throws Exception
	{
		// Takes the first active notification and throws if none is showing.
		notifications.getActiveNotifications()[0].getNotification().contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenOpensWithItsSummaries() throws Exception
	{
		PreferenceActivity screen = openScreen();

		// Nothing is stored yet, so these are the summaries for the default values.
		assertEquals("WIFI Power Saver is OFF", summary(screen, KEY_USE_WIFI_POWER_SAVER));
		assertEquals("After 1 minute without connection WIFI will be disabled.", summary(screen, KEY_WIFI_CONNECTION_TIMEOUT));
		assertEquals("Close the notification", summary(screen, KEY_ENABLE_WIFI_ON_NOTIFICATION_CLICK));
	}

	@Test
	public void checkingTheSaverArmsTheAlarmAndANewTimeoutReArmsIt() throws Exception
	{
		wifi.setWifiEnabled(true);
		PreferenceActivity screen = openScreen();

		// Wifi was switched on before the screen opened, and one click on the checkbox is expected
		// to arm the 60-second alarm.
		clickRow(screen, KEY_USE_WIFI_POWER_SAVER);
		assertEquals("WIFI Power Saver is ON", summary(screen, KEY_USE_WIFI_POWER_SAVER));
		assertNotNull(armedAlarm(60000));

		((ListPreference)screen.findPreference(KEY_WIFI_CONNECTION_TIMEOUT)).setValue("300000");
		assertEquals("After 5 minutes without connection WIFI will be disabled.", summary(screen, KEY_WIFI_CONNECTION_TIMEOUT));
		assertNotNull(armedAlarm(300000));

		clickRow(screen, KEY_USE_WIFI_POWER_SAVER);
		assertFalse(((CheckBoxPreference)screen.findPreference(KEY_USE_WIFI_POWER_SAVER)).isChecked());
		assertEquals("WIFI Power Saver is OFF", summary(screen, KEY_USE_WIFI_POWER_SAVER));
	}

	@Test
	public void choosingTheClickSettingShowsItsLabel() throws Exception
	{
		PreferenceActivity screen = openScreen();

		((ListPreference)screen.findPreference(KEY_ENABLE_WIFI_ON_NOTIFICATION_CLICK)).setValue("true");
		assertEquals("Enable wifi again", summary(screen, KEY_ENABLE_WIFI_ON_NOTIFICATION_CLICK));
	}

	@Test
	public void moreFromTalrerenOpensTheMarket() throws Exception
	{
		PreferenceActivity screen = openScreen();

		clickRow(screen, KEY_MORE_FROM_TALREREN);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://search?q=pub:examplepublisher", started.getDataString());
	}

	@Test
	public void wifiEnabledArmsTheAlarmOnlyWithTheSaverOnAndWifiDisabledCancelsIt() throws Exception
	{
		settings(false, true, "true");
		// With the saver off, an enabled broadcast must arm nothing.
		wifiStateChanged(WifiManager.WIFI_STATE_ENABLED);
		assertNull(armedAlarm(60000));

		wifiOnUntilTheAlarm(true, "true");
		assertNotNull(shadowOf(notifications).getNotification(76));
		// A new enabled broadcast after the alarm fired re-arms it and removes the notification
		// posted as 76.
		wifiStateChanged(WifiManager.WIFI_STATE_ENABLED);
		assertNotNull(armedAlarm(60000));
		assertNull(shadowOf(notifications).getNotification(76));

		// Disabling wifi cancels the armed alarm.
		wifiStateChanged(WifiManager.WIFI_STATE_DISABLED);
		assertNull(armedAlarm(60000));
	}

	@Test
	public void connectingCancelsTheAlarmAndDisconnectingArmsIt()
	{
		settings(true, false, "false");
		wifi.setWifiEnabled(false);
		// With wifi off, a disconnect arms nothing. With wifi on it arms the 60-second alarm, and
		// a connect cancels that alarm again.
		connectionChanged(false);
		assertNull(armedAlarm(60000));

		wifi.setWifiEnabled(true);
		connectionChanged(false);
		assertNotNull(armedAlarm(60000));
		connectionChanged(true);
		assertNull(armedAlarm(60000));
	}

	@Test
	public void alarmTurnsWifiOffAndNotifiesWithTextFollowingTheClickSetting() throws Exception
	{
		// Both click settings run in one test. Each pass re-arms through wifiOnUntilTheAlarm and
		// reads notification 76 again.
		for(String enableOnClick : new String[] {"true", "false"})
		{
			wifiOnUntilTheAlarm(true, enableOnClick);

			assertFalse(wifi.isWifiEnabled());
			Notification notification = shadowOf(notifications).getNotification(76);
			assertEquals(enableOnClick.equals("true") ? "Click here to enable wifi again" : "Click here to close notification",
				String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
	}

	@Test
	public void alarmLeavesWifiOnWhenTheSaverWasTurnedOffAndNotifiesOnlyWhenAsked() throws Exception
	{
		settings(true, false, "false");
		wifi.setWifiEnabled(true);
		wifiStateChanged(WifiManager.WIFI_STATE_ENABLED);
		// The saver is turned off after the alarm is armed but before it fires. So the alarm's
		// handler must read the setting when it runs, and it leaves wifi on.
		settings(false, true, "false");
		fireAlarm();
		assertTrue(wifi.isWifiEnabled());

		wifiOnUntilTheAlarm(false, "false");
		assertFalse(wifi.isWifiEnabled());
		// With notify off, the alarm turns wifi off but posts nothing.
		assertEquals(0, notifications.getActiveNotifications().length);
	}

	@Test
	public void clickingTheNotificationEnablesWifiOnlyWhenSetAndRemovesIt() throws Exception
	{
		for(String enableOnClick : new String[] {"true", "false"})
		{
			wifiOnUntilTheAlarm(true, enableOnClick);

			// Clicking turns wifi back on only for the "true" setting, and in both cases the
			// notification is removed.
			clickNotification();
			assertEquals(enableOnClick.equals("true"), wifi.isWifiEnabled());
			assertEquals(0, notifications.getActiveNotifications().length);
		}
	}
}
