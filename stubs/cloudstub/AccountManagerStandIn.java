/*
 * Stand-in for the account-manager app (package com.draterio.accountmanager), a sign-in service
 * that is not rebuilt here. Under Robolectric it installs that package at the version the caller
 * gives, and answers the account selection that an activity started with an account whose server
 * URL points at the replacement cloud server.
 */
package cloudstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.draterio.apputils.AccountHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class AccountManagerStandIn {

    public static void install(int versionCode) {
        PackageInfo manager = new PackageInfo();
        manager.packageName = AccountHelper.MANAGER_PACKAGE;
        manager.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(manager);
    }

    /**
     * Answers the selection the activity started last with this account, carrying its extra back.
     */
    public static void selectAccount(Activity activity, String name, String serverUrl, String user, String password) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        if (!AccountHelper.ACTION_SELECT_ACCOUNT.equals(request.getAction())) {
            throw new IllegalStateException("no account selection was started: " + request);
        }
        Intent result = new Intent()
                .putExtra(AccountHelper.EXTRA_HELPER, request.getBundleExtra(AccountHelper.EXTRA_HELPER))
                .putExtra(AccountHelper.EXTRA_ACCOUNT_NAME, name)
                .putExtra(AccountHelper.EXTRA_SERVER_URL, serverUrl)
                .putExtra(AccountHelper.EXTRA_USER, user)
                .putExtra(AccountHelper.EXTRA_PASSWORD, password);
        shadow.receiveResult(request, Activity.RESULT_OK, result);
    }
}
