package com.mivorio.dev453956.app849486;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the current entry of each ListPreference as its summary. The change listener is registered
 * only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;
	
	@Override
	public final void a()
	{
		// Must run after super.onCreate, as the message says.
		if (a_4 == null) {
		    throw new RuntimeException(
		            "This should be called after super.onCreate.");
		}
		PreferenceScreen newPreferenceScreen = a_4.a(d_3, b());
		boolean result = false;
		android.support.v7.preference.d preferenceManager = a_4;
		if (newPreferenceScreen != preferenceManager.c) {
		    if (preferenceManager.c != null) {
		        preferenceManager.c.l();
		    }
		    preferenceManager.c = newPreferenceScreen;
		    result = true;
		} else {
		    result = false;
		}
		if (result & newPreferenceScreen != null) {
		    b = true;
		    if (c && (!e.hasMessages(1))) {
		        e.obtainMessage(1).sendToTarget();
		    }
		}
		
		// Same key that PodcastPreferences.getDefaultPlayMode reads. onResume uses this without a
		// null check, so the preference layout must define the key.
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
		if(null != sharedPreferences)
		{
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Refreshed here because changes made while paused never reached the listener.
		playModePreference.a((CharSequence) ((ListPreference)playModePreference).f().toString());
		
		SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
		if(null != sharedPreferences)
		{
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference preference = a(key);
		// Preferences of other types are left unchanged.
		if(preference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference)preference;
			preference.a(listPreference.f());
		}
	}
}
