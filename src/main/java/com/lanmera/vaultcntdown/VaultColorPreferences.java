/*
 * Lets the user pick a colour and a caption from two list preferences, shows each choice as the
 * list's summary, and copies every change into the plain "color" and "text" keys of the default
 * shared preferences that the wallpaper reads. onCreate loads the screen and fills in missing
 * choices, onResume refreshes the summaries and starts listening, and onPause stops listening.
 */
package com.lanmera.vaultcntdown;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class VaultColorPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
        private SharedPreferences sp;
        private ListPreference colorPreference;
        private ListPreference textPreference;
        public static final String COLOR_LIST = "colPref";
        public static final String TEXT_LIST = "texPref";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
        {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
                sp = PreferenceManager.getDefaultSharedPreferences(this);
                colorPreference = (ListPreference)getPreferenceScreen().findPreference(COLOR_LIST);
                textPreference = (ListPreference)getPreferenceScreen().findPreference(TEXT_LIST);
		// A null entry means no stored value matches the list, so the first item is selected;
		// otherwise the summaries built in onResume would call toString on null.
		if(colorPreference.getEntry() == null) 
                {
			colorPreference.setValueIndex(0);
		}

		if(textPreference.getEntry() == null) 
                {
			textPreference.setValueIndex(0);
		}
	}

	@Override
	protected void onResume() 
        {
		super.onResume();
		colorPreference.setSummary("Current color: " + colorPreference.getEntry().toString());
		textPreference.setSummary("Current message: " + textPreference.getEntry().toString());
                getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() 
        {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
        {
            // Writing "color" or "text" below fires this listener again with that key, which
            // matches neither branch, so the copy does not loop.
            if(key.equals(COLOR_LIST)) 
            {
                sp.edit().putString("color", colorPreference.getValue().toString()).apply();
                colorPreference.setSummary("Current color: " + colorPreference.getEntry().toString());
            } 
            else if(key.equals(TEXT_LIST)) 
            {
                sp.edit().putString("text", textPreference.getValue().toString()).apply();
                textPreference.setSummary("Current message: " + textPreference.getEntry().toString());
            }
        }
}
