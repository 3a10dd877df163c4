/*
 * Shows the preferences from the podcast_preferences XML and keeps each list preference's summary
 * equal to its selected entry. The DEFAULT_PLAY_MODE summary is refreshed in onResume, and the
 * change listener is registered only between onResume and onPause, so that refresh covers any
 * change made while paused.
 */
package com.mivorio.dev453956.app849486;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.podcast_preferences);
		
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(null != sharedPreferences)
		{
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		playModePreference.setSummary(playModePreference.getEntry().toString());
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(null != sharedPreferences)
		{
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Runs for any changed key; only ListPreference items get a new summary, and a key with no
		// matching preference yields null, which fails instanceof and is skipped.
		Preference preference = findPreference(key);
		if(preference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference)preference;
			preference.setSummary(listPreference.getEntry());
		}
	}
}
