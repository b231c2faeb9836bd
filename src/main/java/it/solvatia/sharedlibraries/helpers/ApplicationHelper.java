/*
 * Static entry points over PreferenceHelper, RequestHelper and AppSessionSingleton's timer, with a
 * fresh PreferenceHelper on every call. Two timer jobs run here, and a static flag guards each so
 * it is scheduled at most once. The client sync job posts this device's address to the server and
 * stores the users it answers with. The MyWaiterCall job polls an HTTP service and forwards each
 * new table call as a message to the addresses of the logged-in server users. Both jobs read their
 * settings again on each run, except the polling time, which is read once when the job is
 * scheduled.
 */
package it.solvatia.sharedlibraries.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import it.solvatia.sharedlibraries.R;
import it.solvatia.sharedlibraries.data.MyWaiterCallDestinations;
import it.solvatia.sharedlibraries.data.UserData;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.myCallWaiterService.AddMessageRequest;
import it.solvatia.sharedlibraries.myCallWaiterService.WaiterCallServiceGetMessagesRequest;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRPC2getUsersResponse;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.singleton.AppSessionSingleton;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Application-wide settings and tasks, read and written through PreferenceHelper.
 */
public class ApplicationHelper {

    /**
     * Joda pattern for the fromDate sent to the MyWaiterCall service, with no milliseconds and no
     * zone: a time of 14:00:05.700 is sent as 14:00:05.
     */
    public static final String MYWAITERCALL_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Used as both the first delay and the period of the client sync: 30000 ms, so the first sync
     * runs 30 s after it is scheduled.
     */
    private static final long CLIENT_SYNC_PERIOD = 30000;

    /**
     * The start methods set these under the class lock, so a second call schedules nothing;
     * TestSupport resets them by reflection.
     */
    private static boolean clientSyncTaskScheduled = false;
    private static boolean myWaiterCallServiceTaskScheduled = false;

    //region settings
    public static ApplicationMode getAppMode(Context context) {
        // Any stored value other than SERVER_CLIENT's value, including a missing setting, gives
        // CLIENT.
        String appMode = new PreferenceHelper(context).getString(R.string.pref_general_appmode, ApplicationMode.CLIENT.getStingValue());
        return ApplicationMode.SERVER_CLIENT.getStingValue().equals(appMode) ? ApplicationMode.SERVER_CLIENT : ApplicationMode.CLIENT;
    }

    public static String getServerIp(Context context) {
        return new PreferenceHelper(context).getServerIp();
    }

    public static void setServerIp(String serverIp, Context context) {
        new PreferenceHelper(context).setServerIp(serverIp);
    }

    public static int getServerPort(Context context) {
        return new PreferenceHelper(context).getServerPort();
    }

    public static int getClientPort(Context context) {
        return new PreferenceHelper(context).getClientPort();
    }

    /**
     * "ip:port" of the MessageServer.
     */
    public static String getServerAddress(Context context) {
        return getServerIp(context) + ":" + getServerPort(context);
    }

    public static String getDeviceIp(Context context) {
        return NetUtils.getStaticIpV4Address(context.getApplicationContext());
    }

    /**
     * "ip:port" of this device's ClientServer: what sync sends and what others send messages to.
     */
    public static String getClientCurrentAddress(Context context) {
        return getDeviceIp(context) + ":" + getClientPort(context);
    }

    /**
     * The stored vibration length, in seconds.
     */
    public static long getVibrationParameter(Context context) {
        return new PreferenceHelper(context).getVibration();
    }

    public static MyWaiterCallDestinations getMyWaiterCallDestinations(Context context) {
        // The default "0" gives ALL_LOGGED_USERS when nothing is stored. A stored non-number makes
        // Integer.parseInt throw NumberFormatException, and a number other than 0 or 1 throws
        // IllegalArgumentException.
        String destination = new PreferenceHelper(context).getString(R.string.pref_mywaitercall_destination, "0");
        return MyWaiterCallDestinations.getMyWaiterCallDestination(Integer.parseInt(destination));
    }

    public static String getMyWaiterCallSpecificDestination(Context context) {
        // Compared with each server user's username in SPECIFIC_DESTINATION mode. It is empty when
        // unset, which matches only a user whose username is empty.
        return new PreferenceHelper(context).getString(R.string.pref_mywaitercall_destination_selection, "");
    }
    //endregion

    //region client
    public static String getClientUsername(Context context) {
        return new PreferenceHelper(context).getClientUsername();
    }

    public static String getClientPassword(Context context) {
        return new PreferenceHelper(context).getClientPassword();
    }

    public static String getSendReceiveMode(Context context) {
        return new PreferenceHelper(context).getClientSendAndReceiveMode();
    }

    public static boolean getClientEnableConfigurationData(Context context) {
        return new PreferenceHelper(context).getClientEnableConfigurationData();
    }

    /**
     * The users as the server last sent them.
     */
    public static Users getDestinations(Context context) {
        // Reads the client's copy under stored_users, which syncClient writes; returns an empty
        // Users when none is stored.
        return new PreferenceHelper(context).getStoredUsers();
    }

    public static void logOut(Context context) {
        // Blanking the username is what stops syncClient, because it skips any run with an empty
        // username.
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        preferenceHelper.storeClientUsername("");
        preferenceHelper.storeClientPassword("");
        preferenceHelper.storeClientAddress("");
    }
    //endregion

    //region server
    public static Users getServerUsers(Context context) {
        return new PreferenceHelper(context).getServerStoredUsers();
    }

    public static void storeSingleUserServer(Context context, UserData userData) {
        // Read-modify-write of the whole server list: the stored JSON is parsed, userData goes in
        // through Users.put, and the list is written back.
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        Users users = preferenceHelper.getServerStoredUsers();
        users.put(userData);
        preferenceHelper.storeServerUsers(users);
    }
    //endregion

    //region utilities
    /**
     * second minus first, in the given unit.
     */
    public static long getDateDiff(Date first, Date second, TimeUnit timeUnit) {
        // TimeUnit.convert truncates. For example, first at 1000 ms and second at 4500 ms in
        // SECONDS gives 3, and a second date before the first gives a negative result.
        return timeUnit.convert(second.getTime() - first.getTime(), TimeUnit.MILLISECONDS);
    }

    public static File getLogFolder(Context context, boolean create) {
        File logFolder = new File(context.getExternalFilesDir(null), "logs");
        // Applies only when create is true: an existing folder passes, otherwise mkdirs must
        // succeed or IllegalStateException is thrown. With create false, the File is returned
        // whether or not it exists.
        if (create && !logFolder.exists() && !logFolder.mkdirs())
            throw new IllegalStateException("Cannot create " + logFolder.getAbsolutePath());
        return logFolder;
    }

    /**
     * Keeps only the recent messages of MessageLog.txt.
     */
    public static void maintainlogs(Context context) {
        // Any Exception from creating the folder or trimming the log is printed and swallowed.
        try {
            IOHelper.mantainLog(new File(getLogFolder(context, true), "MessageLog.txt"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe from any thread: the toast is shown on the main thread.
     */
    public static void showApplicationToast(final Context context, final String text, final int duration) {
        // Posting to the main Looper lets timer and server threads show toasts; the toast appears
        // only once the main thread runs the post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, a new View stands in, so hideKeyboardFrom always gets a non-null
        // view.
        hideKeyboardFrom(activity, view == null ? new View(activity) : view);
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    //endregion

    //region tasks
    /**
     * While a client is logged in, syncs it with the server every 30 s: the server keeps this
     * device's address and the stored users stay fresh. Scheduled once per process.
     */
    public static synchronized void startClientSyncTask(Context context) {
        // The flag is checked and set under the class lock, so concurrent callers schedule only
        // one task.
        if (clientSyncTaskScheduled)
            return;
        clientSyncTaskScheduled = true;

        // The application context outlives any calling Activity, so the long-running task keeps no
        // Activity alive.
        final Context appContext = context.getApplicationContext();
        AppSessionSingleton.getInstance().scheduleSyncTask(new TimerTask() {
            @Override
            public void run() {
                syncClient(appContext);
            }
        }, CLIENT_SYNC_PERIOD, CLIENT_SYNC_PERIOD);
    }

    static void syncClient(Context context) {
        String username = getClientUsername(context);
        // An empty username means not logged in (logOut stores ""), so nothing is sent.
        if (username.isEmpty())
            return;

        String response = RequestHelper.sendSyncRequest(getServerAddress(context), username,
                getClientPassword(context), getClientCurrentAddress(context), context);
        // The stored users are replaced only on a success response with a non-null result;
        // otherwise the previous copy stays.
        if (NetUtils.isSuccessReponse(response)) {
            Users users = StringsHelper.fromJson(response, JsonRPC2getUsersResponse.class).getResponseResult();
            if (users != null)
                new PreferenceHelper(context).storeUsers(users);
        }
    }

    /**
     * Every polling time of the MyWaiterCall settings, asks the MyWaiterCall service for the
     * point of sale's calls since the last poll and forwards each to the logged-in users, or to
     * the specific destination, once. Scheduled once per process.
     */
    public static synchronized void startMyWaiterCallServiceTask(Context context) {
        if (myWaiterCallServiceTaskScheduled)
            return;
        myWaiterCallServiceTaskScheduled = true;

        final Context appContext = context.getApplicationContext();
        // The setting is in seconds, with 30 as the default and as the fallback passed to
        // tryParseInt. For example, "45" gives 45000 ms, used as both the first delay and the
        // period. It is read only here, so a change is not picked up by a task already scheduled.
        long pollingTime = 1000L * NumbersHelper.tryParseInt(
                new PreferenceHelper(context).getString(R.string.pref_mywaitercall_polling_time, "30"), 30);
        AppSessionSingleton.getInstance().scheduleWaiterCallServiceTask(new TimerTask() {
            // Per-task state carried between runs: the start time of the previous poll and the
            // call ids it saw.
            private DateTime lastPoll = DateTime.now();
            private Set<Integer> lastCalls = new HashSet<>();

            @Override
            public void run() {
                // Taken before the request, so the next poll starts from this run's start and
                // covers calls made while the request was in flight.
                DateTime now = DateTime.now();
                lastCalls = pollMyWaiterCallService(appContext, lastPoll, lastCalls);
                lastPoll = now;
            }
        }, pollingTime, pollingTime);
    }

    /**
     * Returns the ids of the calls the service answered. fromDate is cut to whole seconds, so the
     * calls of the previous poll's last second come again: those in previousCalls are not
     * forwarded twice.
     */
    static Set<Integer> pollMyWaiterCallService(Context context, DateTime fromDate, Set<Integer> previousCalls) {
        Set<Integer> answeredCalls = new HashSet<>();
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        String serviceAddress = preferenceHelper.getString(R.string.pref_mywaitercall_service_address, "");
        // With no service address, no request is made and an empty set is returned, which empties
        // previousCalls for the next run.
        if (serviceAddress.isEmpty())
            return answeredCalls;

        WaiterCallServiceGetMessagesRequest request = new WaiterCallServiceGetMessagesRequest(
                preferenceHelper.getString(R.string.pref_mywaitercall_pointofsale_code, ""),
                fromDate.toString(MYWAITERCALL_DATE_PATTERN));
        String response = RequestHelper.sendJsonRequest("http://" + serviceAddress + "/messages/get", StringsHelper.toJson(request));

        AddMessageRequest[] calls;
        try {
            // Text that does not parse as an array of calls is printed and treated as no calls.
            calls = StringsHelper.fromJson(response, AddMessageRequest[].class);
        } catch (Exception e) {
            e.printStackTrace();
            return answeredCalls;
        }
        if (calls == null)
            return answeredCalls;

        boolean specificDestination = getMyWaiterCallDestinations(context).equals(MyWaiterCallDestinations.SPECIFIC_DESTINATION);
        String destination = getMyWaiterCallSpecificDestination(context);
        for (AddMessageRequest call : calls) {
            // Every answered id is kept, repeated or not, so a call seen in this poll is skipped
            // in the next poll only; the returned set replaces previousCalls.
            answeredCalls.add(call.getId());
            if (previousCalls.contains(call.getId()))
                continue;
            // Server users are re-read from preferences for each call, so an address stored in the
            // meantime is used by the next call.
            for (UserData user : getServerUsers(context)) {
                // A user counts as logged in when the server holds a non-empty address for it. In
                // SPECIFIC_DESTINATION mode it must also have the specific username, so a call
                // reaches zero or more users.
                boolean logged = user.getAddress() != null && !user.getAddress().isEmpty();
                if (logged && (!specificDestination || user.getUsername().equals(destination))) {
                    // The call's id is reused as the request id, and its table code fills the
                    // sender slot; the text is the type, a colon and the call text.
                    MessageRequest message = new MessageRequest(call.getId(), call.getTableCode(), user.getUsername(),
                            call.getMessageType() + ": " + call.getMessageText(), MessageSentReceived.SENT);
                    // Unlike the String overload, this one builds no request and adds nothing to
                    // the MessageQueue.
                    RequestHelper.sendMessageRequest(user.getAddress(), message, context);
                }
            }
        }
        return answeredCalls;
    }
    //endregion
}
