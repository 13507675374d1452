package com.draterio.apputils;

import android.preference.PreferenceActivity;

/**
 * The apps' base over PreferenceActivity.
 */
public class IFSPreferenceActivity extends PreferenceActivity {
}
