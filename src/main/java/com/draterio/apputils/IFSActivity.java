package com.draterio.apputils;

import android.app.Activity;

/**
 * The apps' base over Activity.
 */
public class IFSActivity extends Activity {
}
