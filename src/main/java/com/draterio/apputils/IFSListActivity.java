package com.draterio.apputils;

import android.app.ListActivity;

/**
 * The apps' base over ListActivity.
 */
public class IFSListActivity extends ListActivity {
}
