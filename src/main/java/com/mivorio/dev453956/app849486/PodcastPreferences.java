/*
 * Settings screen that places PodcastPreferencesFragment into the layout's content container and
 * makes the layout's toolbar, when present, the action bar with an up button. getDefaultPlayMode
 * lets other code read the saved DEFAULT_PLAY_MODE value without opening this screen.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	protected Toolbar toolbar;
	
	/**
	 * Falls back to STREAM when nothing is stored; a stored string that is not a PlayMode name
	 * makes valueOf throw IllegalArgumentException.
	 */
	public static PlayMode getDefaultPlayMode(Context context)
	{
		PlayMode defaultPlayMode = PlayMode.STREAM;
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if(null != sharedPreferences)
		{
			defaultPlayMode = PlayMode.valueOf(sharedPreferences.getString(
					"DEFAULT_PLAY_MODE", 
					PlayMode.STREAM.name()));
		}
		
		return defaultPlayMode;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction().replace(
				R.id.podcast_pref_content, 
				new PodcastPreferencesFragment()).commit();
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(null != toolbar)
		{
			setSupportActionBar(toolbar);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if(null != actionBar)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		AdLoader.onActivityStopped(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		// Up simply finishes this activity rather than navigating to a declared parent, and the
		// item still passes to super.
		if(id == android.R.id.home)
		{
			finish();
		}
			
		return super.onOptionsItemSelected(item);
	}
}
