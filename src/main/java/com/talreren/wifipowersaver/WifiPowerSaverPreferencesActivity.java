/*
 * Shows the settings screen built from the preferences XML resource and keeps the summary text of
 * the on/off checkbox, the timeout list and the notification-click list in step with their stored
 * values. onCreate must run first because every later method uses the preference fields it looks
 * up. The change listener is registered in onResume and removed in onPause, so edits are handled
 * only while the screen is in front. Turning the feature on or changing the timeout cancels any
 * pending disable alarm and may schedule a new one through the receiver's static helpers.
 */
package com.talreren.wifipowersaver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

public class WifiPowerSaverPreferencesActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener, OnPreferenceClickListener
{
	/**
	 * These keys are also read by the receiver from the default shared preferences, so renaming
	 * one disconnects the screen from values already stored under the old name.
	 */
	public static String KEY_USE_WIFI_POWER_SAVER = "useWifiPowerSaver";
	public static String KEY_WIFI_CONNECTION_TIMEOUT = "wifiConnectionTimeout";
	public static String KEY_USE_NOTIFICATION = "useNotification";
	public static String KEY_MORE_FROM_TALREREN = "moreFromTalreren";
	public static String KEY_ENABLE_WIFI_ON_NOTIFICATION_CLICK = "enableWifiOnNotifiactionClick";
	
	/**
	 * Found by key in onCreate; findPreference returns null for a key absent from the XML, and
	 * every later call on that field would then throw.
	 */
	private CheckBoxPreference useWifiPowerSaver;
	private ListPreference wifiConnectionTimeout;
	private ListPreference enableWifiOnNotificationClick;
	private Preference moreFromTalreRen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_layout);

		addPreferencesFromResource(R.xml.wifi_power_saver_preferences);

		// //////////////////////////////////////
		// summary
		useWifiPowerSaver = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_USE_WIFI_POWER_SAVER);
		wifiConnectionTimeout = (ListPreference)getPreferenceScreen().findPreference(KEY_WIFI_CONNECTION_TIMEOUT);
		enableWifiOnNotificationClick = (ListPreference)getPreferenceScreen().findPreference(KEY_ENABLE_WIFI_ON_NOTIFICATION_CLICK);
		moreFromTalreRen = getPreferenceScreen().findPreference(KEY_MORE_FROM_TALREREN);

		// //////////////////////////////////////
		// Click Listeners

		moreFromTalreRen.setOnPreferenceClickListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{

		// Both keys share one branch because the alarm and the timeout summary depend on the
		// on/off switch and the timeout value together.
		if(key.equals(KEY_USE_WIFI_POWER_SAVER) || key.equals(KEY_WIFI_CONNECTION_TIMEOUT))
		{
			if(useWifiPowerSaver.isChecked())
			{
				// Cancelling first drops an alarm set under the old timeout, so the wait restarts
				// from now: switching from 60000 to 300000 ms mid-wait gives a full 300000 ms from
				// this change.
				WifiStateChangedBroadCastReceiver.cancelDisableWifi(this);
				useWifiPowerSaver.setSummary("WIFI Power Saver is ON");
				if(WifiStateChangedBroadCastReceiver.isWifiEnabled(this))
				{
					WifiManager mgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = mgr.getConnectionInfo();
					// A null BSSID is taken as not being joined to an access point, so the alarm
					// is scheduled only while wifi is on but unconnected.
					if(info.getBSSID()==null)
						WifiStateChangedBroadCastReceiver.scheduleDisableWifi(this);
				}
			}
			else
			{
				useWifiPowerSaver.setSummary("WIFI Power Saver is OFF");
			}

			// getEntry gives the label shown for the stored value, not the raw millisecond string.
			wifiConnectionTimeout.setSummary("After "+this.wifiConnectionTimeout.getEntry()+" without connection WIFI will be disabled.");
		}
		else if(key.equals(KEY_ENABLE_WIFI_ON_NOTIFICATION_CLICK))
		{
			enableWifiOnNotificationClick.setSummary(enableWifiOnNotificationClick.getEntry());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(useWifiPowerSaver.isChecked())
		{
			useWifiPowerSaver.setSummary("WIFI Power Saver is ON");
		}
		else
		{
			useWifiPowerSaver.setSummary("WIFI Power Saver is OFF");
		}

		wifiConnectionTimeout.setSummary("After "+this.wifiConnectionTimeout.getEntry()+" without connection WIFI will be disabled.");
		// Summaries are set from stored values here because the listener fires only on later
		// changes, not on values that already exist.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		enableWifiOnNotificationClick.setSummary(enableWifiOnNotificationClick.getEntry());
	}

	@Override
	protected void onPause()
	{
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		if(preference.equals(moreFromTalreRen))
		{
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			marketLaunch.setData(Uri.parse("market://search?q=pub:examplepublisher"));
			startActivity(marketLaunch);
		}
		
		// Returning false leaves the click unconsumed, so default preference handling still runs.
		return false;
	}
}
