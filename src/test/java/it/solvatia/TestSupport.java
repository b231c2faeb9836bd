package it.solvatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.data.UserData;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.encryption.MD5;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.PreferenceHelper;
import it.solvatia.sharedlibraries.singleton.AppSessionSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Common set-up of the Robolectric tests: this device is 127.0.0.1, the server and client ports
 * are free ports of this machine, and the process-wide state (servers, timer, queue) is reset
 * after each test as a new process would have it.
 */
public abstract class TestSupport {

    protected Context context;
    protected PreferenceHelper preferences;
    protected int serverPort;
    protected int clientPort;

    @Before
    public void setUpDevice() throws Exception {
        context = ApplicationProvider.getApplicationContext();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        preferences = new PreferenceHelper(context);
        serverPort = freePort();
        clientPort = freePort();
        // Written as text, as the settings screens would write them, so getServerPort and
        // getClientPort parse them back.
        preferences.setServerPort(serverPort);
        preferences.setClientPort(clientPort);
    }

    @After
    public void resetProcess() throws Exception {
        AppSessionSingleton session = AppSessionSingleton.getInstance();
        // The MessageServer exists only when a test started one; stopClientServer is called either
        // way.
        if (session.getMessageServer() != null)
            session.getMessageServer().stop();
        session.stopClientServer();
        ((Timer) field(AppSessionSingleton.class, "mainTimer").get(session)).cancel();
        // Reflection on private fields: renaming any of these fields makes every test fail here
        // with NoSuchFieldException.
        field(AppSessionSingleton.class, "instance").set(null, null);
        // Cleared so that the next test's start calls schedule again instead of returning early.
        field(ApplicationHelper.class, "clientSyncTaskScheduled").set(null, false);
        field(ApplicationHelper.class, "myWaiterCallServiceTaskScheduled").set(null, false);
        MessageQueue.setOnMessageEvent(null);
        // The queue's listener and stored requests are dropped so that no test sees another test's
        // messages.
        field(MessageQueue.class, "requests").set(null, null);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The task that AppSessionSingleton keeps under that name, once scheduled. */
    protected static TimerTask scheduled(String name) throws Exception {
        Field field = AppSessionSingleton.class.getDeclaredField(name);
        field.setAccessible(true);
        return (TimerTask) field.get(AppSessionSingleton.getInstance());
    }

    protected static int freePort() throws Exception {
        // Port 0 asks the system for any free port; the socket is closed on return so the test
        // servers can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected static void idle() {
        // Runs what is queued on the main looper, such as toasts posted by showApplicationToast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the activity opened last, leaving out the permission requests; null if none. */
    protected static String nextScreen(Activity activity) {
        Intent intent;
        // Each call takes intents off the started-activity stack, so a second call does not see
        // the same screen.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents whose component is in an org.robolectric package are the permission requests
            // and are skipped.
            if (intent.getComponent() != null && !intent.getComponent().getPackageName().startsWith("org.robolectric"))
                return intent.getComponent().getClassName();
        }
        return null;
    }

    /** The swipe callback that the screen attached last to its queue. */
    protected static ItemTouchHelper.Callback swipeCallback(RecyclerView list) throws Exception {
        // The last item decoration is taken to be the ItemTouchHelper, and its private mCallback
        // is read.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(list.getItemDecorationCount() - 1);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(helper);
    }

    /** Lays the list out so that its rows are bound. */
    protected static RecyclerView laidOut(RecyclerView list) {
        // Sets a fixed size of 800 by 1200 pixels; without measure and layout no row views are
        // bound and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        return list;
    }

    protected static int rowColor(RecyclerView list, int position) {
        // The row at that position must be laid out and have a ColorDrawable background, otherwise
        // this throws.
        return ((ColorDrawable) list.findViewHolderForAdapterPosition(position).itemView.getBackground()).getColor();
    }

    /** Stores a setting as the settings screens store it. */
    protected void setting(int keyId, String value) {
        // commit writes synchronously, so the app code reads the value at once; the keys are
        // string resources, as on the screens.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(keyId), value).commit();
    }

    /** Server side: a user of the MessageServer, its password stored as MD5. */
    protected void addServerUser(String username, String password, SendReceiveMode mode, boolean configuration,
                                 boolean hidden, String address) {
        Users users = preferences.getServerStoredUsers();
        // The password is stored as its MD5 hash, the form that sync requests carry, and the
        // address is set as given.
        users.add(new UserData(username, MD5.getHash(password), address, mode, configuration, hidden, 3));
        preferences.storeServerUsers(users);
    }

    /** Client side: this device logged in as username, with the users the server sent. */
    protected void logIn(String username, SendReceiveMode mode, boolean configuration, Users users) {
        preferences.setServerIp("127.0.0.1");
        preferences.storeUsers(users);
        preferences.storeClientUsername(username);
        // Every client logs in with the hash of "pw", which matches a server user added with the
        // password "pw".
        preferences.storeClientPassword(MD5.getHash("pw"));
        preferences.storeClientAddress("127.0.0.1:" + clientPort);
        preferences.storeClientSendAndReceiveMode(mode);
        preferences.storeClientEnableConfigurationData(configuration);
    }

    /** A plain HTTP POST of a JSON body, standing for another phone. */
    protected static String post(String address, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes the whole body one token, and an empty body gives "". An error
        // status makes getInputStream throw.
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /** Draws the activity's window on a PNG under target/. */
    protected static File savePicture(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder is not created here and must
        // already exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
