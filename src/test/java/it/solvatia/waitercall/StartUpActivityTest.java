/*
 * Tests for the phone start screen. The screen first asks for the server address, then lists users
 * fetched from the server, and finally logs in. The tests run with native graphics on a fixed
 * phone-sized screen, so layout and screenshots are measured for real. launch resolves the
 * manifest's MAIN/LAUNCHER activities and starts the requested one with the launcher intent,
 * failing if it is not a launcher; WearAppTest reuses it. startWithServer stores the server
 * address, seeds one user and starts the message server before building the screen, so the screen
 * can fetch its user list when it is created.
 */
package it.solvatia.waitercall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import it.solvatia.TestSupport;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.encryption.MD5;
import it.solvatia.sharedlibraries.helpers.ApplicationMode;
import it.solvatia.sharedlibraries.singleton.AppSessionSingleton;
import it.solvatia.waitercall.activities.MainActivity;
import it.solvatia.waitercall.activities.StartUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartUpActivityTest extends TestSupport {

    /** Starts the activity that the manifest names as a launcher, as the launcher would. */
    public static Activity launch(Class<? extends Activity> launcher) throws Exception {
        // This is the intent shape a home-screen launcher sends.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Asks the package manager for every activity matching that intent; the loop starts only
        // the one whose class name was requested.
        for (ResolveInfo info : androidx.test.core.app.ApplicationProvider.getApplicationContext().getPackageManager()
                .queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(launcher.getName())) {
                // Copies the launcher intent and pins it to the resolved package and class, so the
                // activity starts with ACTION_MAIN and the launcher category, as it would from the
                // launcher.
                Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                return Robolectric.buildActivity(launcher, intent).setup().get();
            }
        }
        // Reached only when no launcher entry matches the requested class.
        throw new AssertionError(launcher.getName() + " is not a launcher in the manifest");
    }

    private StartUpActivity start() {
        return Robolectric.buildActivity(StartUpActivity.class).setup().get();
    }

    @Test
    public void launcherOpensFirstScreenBehindTheLicenceCheck() throws Exception {
        // A vibration setting of "2" gives the channel the pattern {0, 2000}: no delay, then 2000
        // ms of vibration.
        setting(R.string.vibration_config_key, "2");
        Activity activity = launch(StartUpActivity.class);
        idle();
        // The first start stores five preset messages.
        assertEquals(5, preferences.getStoredMessages().size());
        // The channel vibrates for the seconds of the vibration setting.
        assertArrayEquals(new long[]{0, 2000},
                context.getSystemService(NotificationManager.class).getNotificationChannel("wtcNotChann").getVibrationPattern());
        // With no stored server IP, the address field is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtServerIp).getVisibility());
        // After 31/12/2025 the licence is outdated: log-in and settings stay disabled.
        assertEquals(activity.getString(R.string.license_outdated), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(activity.findViewById(R.id.btnSettings).isEnabled());
        // The screenshot of the start screen must not be empty.
        assertTrue(savePicture(activity, "phone-start.png").length() > 0);
    }

    @Test
    public void serverModeStartsTheMessageServerAndMyWaiterCallTask() throws Exception {
        setting(R.string.pref_general_appmode, ApplicationMode.SERVER_CLIENT.getStingValue());
        start();
        // In server mode, startup leaves the message server running on serverPort and schedules a
        // task under the name myCallWaiterServiceTask.
        assertTrue(AppSessionSingleton.getInstance().getMessageServer().isAlive());
        assertEquals(serverPort, AppSessionSingleton.getInstance().getMessageServer().getListeningPort());
        assertNotNull(scheduled("myCallWaiterServiceTask"));
    }

    @Test
    public void serverIpIsSetFromTheFirstStep() {
        StartUpActivity activity = start();
        Button login = activity.findViewById(R.id.btnLogin);

        // With the address field empty, the first step is refused with a toast.
        activity.onLoginClick(login);
        assertEquals(activity.getString(R.string.error_startup_empty_server_ip), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.txtServerIp)).setText("127.0.0.1");
        // With an address entered, the button stores it, hides the address field, shows the user
        // spinner and relabels itself as login.
        activity.onLoginClick(login);
        assertEquals("127.0.0.1", preferences.getServerIp());
        assertEquals(View.GONE, activity.findViewById(R.id.txtServerIp).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spnUsername).getVisibility());
        assertEquals(activity.getString(R.string.login), login.getText().toString());
    }

    private StartUpActivity startWithServer() throws Exception {
        preferences.setServerIp("127.0.0.1");
        addServerUser("alice", "1234", SendReceiveMode.SEND_RECEIVE, true, false, "");
        AppSessionSingleton.getInstance().initMessageServer(serverPort, context);
        AppSessionSingleton.getInstance().getMessageServer().start();
        return start();
    }

    @Test
    public void userListComesFromTheServerAndRefreshes() throws Exception {
        StartUpActivity activity = startWithServer();
        Spinner users = activity.findViewById(R.id.spnUsername);
        // The spinner holds the one user the server had when the screen was created.
        assertEquals(1, users.getAdapter().getCount());

        addServerUser("bob", "5678", SendReceiveMode.RECEIVE, false, false, "");
        // After a second user is added, sendGetUsers fetches the list again and the spinner shows
        // two users.
        activity.sendGetUsers(null);
        assertEquals(2, users.getAdapter().getCount());
    }

    @Test
    public void unreachableServerShowsErrorAndSettings() {
        // An IP is stored but no server is started, so the user fetch fails. showedToast checks
        // every toast shown, not only the latest one.
        preferences.setServerIp("127.0.0.1");
        StartUpActivity activity = start();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_server_not_reachable)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSettings).getVisibility());
    }

    @Test
    public void logInSyncsWithTheServerAndOpensMain() throws Exception {
        StartUpActivity activity = startWithServer();
        ((EditText) activity.findViewById(R.id.txtPasswordStartUp)).setText("1234");
        // The password is typed in plain text. The checks below show it is stored hashed, and that
        // the loopback address with clientPort is recorded for the user both in the server's
        // stored users and in the client's.
        activity.onLoginClick(activity.findViewById(R.id.btnLogin));

        assertEquals(MainActivity.class.getName(), nextScreen(activity));
        assertEquals("alice", preferences.getClientUsername());
        assertEquals(MD5.getHash("1234"), preferences.getClientPassword());
        assertEquals("127.0.0.1:" + clientPort, preferences.getServerStoredUsers().get("alice").getAddress());
        assertEquals("127.0.0.1:" + clientPort, preferences.getStoredUsers().get("alice").getAddress());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        StartUpActivity activity = startWithServer();
        ((EditText) activity.findViewById(R.id.txtPasswordStartUp)).setText("wrong");
        activity.onLoginClick(activity.findViewById(R.id.btnLogin));

        assertEquals(activity.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        // A wrong password opens no next screen and leaves the user's address as the empty string
        // it was seeded with.
        assertNull(nextScreen(activity));
        assertEquals("", preferences.getServerStoredUsers().get("alice").getAddress());
    }
}
