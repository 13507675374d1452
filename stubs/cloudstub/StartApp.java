/*
 * The README's start: runs the app's launcher, client.LoginActivity, under Robolectric (the
 * Android host here), with the replacement cloud server and the account-manager stand-in in
 * place, and prints the title and the visible texts of the screen that comes up.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package cloudstub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draterio.notifyme.client.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer server = new CloudServer(0, "IFSNotifyMe", "demo", "demo",
                new File("stubs/cloudstub/notifications.json"), new File("stubs/cloudstub/documents"));
        try {
            AccountManagerStandIn.install(8);
            Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            System.out.println("Title: " + screen.getTitle());
            print(screen.getWindow().getDecorView());
            System.out.println("Replacement cloud server was at " + server.getUrl());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
