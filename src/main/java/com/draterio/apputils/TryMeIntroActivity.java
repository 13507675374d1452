package com.draterio.apputils;

/**
 * Intro shown before try mode when an app declares it in its manifest; IFSLoginActivity starts it
 * for a result with REQUEST_CODE.
 */
public class TryMeIntroActivity extends IFSActivity {
	public static final int REQUEST_CODE = 2;
}
