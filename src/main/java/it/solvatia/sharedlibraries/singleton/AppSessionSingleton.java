/*
 * Holds one process-wide session owning the message and client servers, a Wi-Fi lock and a shared
 * Timer. Callers reach it through getInstance and call the init methods, which create each
 * resource only on first use, so repeat calls reuse what exists; stopClientServer and
 * releaseWifiLock undo the client server and the lock. Both schedule methods put their tasks on
 * the same Timer, whose single thread runs them one after another.
 */
package it.solvatia.sharedlibraries.singleton;

import android.content.Context;
import android.net.wifi.WifiManager;

import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.server.ClientServer;
import it.solvatia.sharedlibraries.server.MessageServer;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AppSessionSingleton {

    private static AppSessionSingleton instance = null;

    private MessageServer messageServer = null;
    private TimerTask clientSyncTask = null;
    private Timer mainTimer = new Timer();
    private ClientServer clientServer = null;
    private TimerTask myCallWaiterServiceTask = null;
    private WifiManager.WifiLock wifiLock = null;

    private AppSessionSingleton() {

    }

    /**
     * Created lazily on the first call; every later call returns that same object.
     */
    public static AppSessionSingleton getInstance() {
        if (instance == null)
            instance = new AppSessionSingleton();
        return instance;
    }

    /**
     * Only the first call creates the server; later calls keep it and ignore their port and
     * context.
     */
    public void initMessageServer(int port, Context context) {
        if (this.messageServer == null)
            this.messageServer = new MessageServer(port, context);
    }

    /**
     * Port comes from the app settings via ApplicationHelper; start runs only when the server is
     * not already alive, and IOException reaches the caller.
     */
    public void initClientServer(Context context) throws IOException {
        if ( this.clientServer == null )
            this.clientServer = new ClientServer(ApplicationHelper.getClientPort(context));
        if ( !this.clientServer.isAlive() )
            this.clientServer.start();

    }

    public void stopClientServer(){
        // Connections are closed before stop, and nothing happens if the server was never created
        // or is not running; the instance itself is kept.
        if (this.clientServer != null && this.clientServer.isAlive()) {
            this.clientServer.closeAllConnections();
            this.clientServer.stop();
        }
    }

    /**
     * WIFI_MODE_FULL keeps the Wi-Fi radio active. One lock is made and kept, so releaseWifiLock
     * always reaches it; it is acquired only when not already held.
     */
    public void initWifiLock(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (this.wifiLock == null)
            this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "waiterCallWifiLock");
        if ( this.wifiLock != null && !this.wifiLock.isHeld() )
            this.wifiLock.acquire();
    }

    public void releaseWifiLock(){
        if ( this.wifiLock != null && this.wifiLock.isHeld() )
            this.wifiLock.release();
    }


    public ClientServer getClientServer() {
        return this.clientServer;
    }

    public MessageServer getMessageServer() {
        return this.messageServer;
    }

    /**
     * A non-null task runs after delay ms and then every period ms with fixed delay; passing a
     * TimerTask that was already scheduled throws IllegalStateException.
     */
    public void scheduleSyncTask(TimerTask syncTask, long delay, long period){
        this.clientSyncTask = syncTask;
        if ( this.clientSyncTask != null )
            this.mainTimer.schedule(syncTask, delay, period);
    }

    public void scheduleWaiterCallServiceTask(TimerTask callWaiterTask, long delay, long period){
        this.myCallWaiterServiceTask = callWaiterTask;
        if ( this.myCallWaiterServiceTask != null )
            this.mainTimer.schedule(this.myCallWaiterServiceTask, delay, period);
    }
}
