/*
 * Checks whether an HTTP GET to a URL gets any response within a timeout, either blocking the
 * caller or reporting through a callback. Each method starts a watcher thread, which in turn
 * starts a request thread. The request thread sets the watcher's volatile responded flag once
 * execute returns. Meanwhile the watcher polls that flag every ATTEMPTS_INTERVAL milliseconds
 * until it is set or the timeout runs out. The request thread is never stopped, so a late reply is
 * simply ignored.
 */
package it.solvatia.sharedlibraries.helpers;

import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

public class NetworkHelper {
    /**
     * This is the polling step in milliseconds, and timeOut is consumed in whole steps of this
     * size.
     */
    private static final int ATTEMPTS_INTERVAL = 100;

    public static boolean isReachable(String url, int timeOut){
        try {
            // A one-element array lets the anonymous thread hand its result back, since it can
            // only read the enclosing method's locals.
            final boolean[] result = {false};
            final Thread httpThread = new Thread()
            {
                private volatile boolean responded = false;
                @Override
                public void run() {
                    new Thread() {
                        @Override
                        public void run() {
                            HttpGet httpget = new HttpGet(url);
                            try (CloseableHttpClient httpclient = HttpClientBuilder.create().build()) {
                                // Any completed response counts, whatever its status code; only an
                                // exception leaves responded false.
                                httpclient.execute(httpget);
                                responded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                    int timePassed = 0;
                    try {
                        // The wait rounds up to whole steps: a timeOut of 250 stops after three
                        // sleeps, about 300 ms. A timeOut of 0 or less ends without waiting.
                        while(!responded && timePassed < timeOut){
                            Thread.sleep(ATTEMPTS_INTERVAL);
                            if(!responded)
                                timePassed += ATTEMPTS_INTERVAL;
                        }
                    } catch (InterruptedException ignored) {
                    } finally {
                        // The result is stored in finally, so an interrupt still reports whatever
                        // the flag holds at that moment.
                        result[0] = responded;
                    }
                }
            };
            httpThread.start();
            // join blocks the caller until the watcher finishes, so this call can take roughly the
            // whole timeout.
            httpThread.join();
            return result[0];
        } catch (Exception e) {
            return false;
        }
    }


    public interface OnResponseReceived {
        void onResponse(boolean reachable);
    }
    public static void checkIfReachable(final String url, final int timeOut, final OnResponseReceived onResponseReceived){
        try
        {
            new Thread()
            {
                private volatile boolean responded = false;
                @Override
                public void run() {
                    new Thread() {
                        @Override
                        public void run() {
                            HttpGet httpget = new HttpGet(url);
                            try (CloseableHttpClient httpclient = HttpClientBuilder.create().build()) {
                                httpclient.execute(httpget);
                                responded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                    int timePassed = 0;
                    try {
                        while(!responded && timePassed < timeOut){
                            Thread.sleep(ATTEMPTS_INTERVAL);
                            if(!responded)
                                timePassed += ATTEMPTS_INTERVAL;
                        }
                    } catch (InterruptedException ignored) {
                    } finally {
                        if(onResponseReceived != null) {
                            // The callback runs on the watcher thread, not on the thread that
                            // called checkIfReachable.
                            onResponseReceived.onResponse(responded);
                        }
                    }
                }
            }.start();
        }
        catch (Exception e) {
            // Only failures while creating or starting the watcher reach this point, because the
            // request and the wait happen later on other threads.
            if(onResponseReceived != null) {
                onResponseReceived.onResponse(false);
            }
        }
    }
}
