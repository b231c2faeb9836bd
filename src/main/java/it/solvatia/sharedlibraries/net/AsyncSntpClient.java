/*
 * Asks an SNTP server for the time on an AsyncTask, waits for the result, and returns it as a Joda
 * DateTime built from SntpClient.getNtpTime.
 */
package it.solvatia.sharedlibraries.net;

import android.os.AsyncTask;

import org.joda.time.DateTime;

public class AsyncSntpClient {

    private String timeServerHost;
    private int timeout;

    private SntpClient sntpClient;

    public AsyncSntpClient(String timeServerHost, int timeoutMillis) {
        this.sntpClient = new SntpClient();
        this.timeServerHost = timeServerHost;
        this.timeout = timeoutMillis;
    }


    /**
     * Returns null when SntpClient.requestTime reports failure or throws, because doInBackground
     * catches and prints those exceptions. Exceptions from execute() or get() are printed and then
     * rethrown.
     */
    public DateTime requestTime() throws Exception {

        DateTime resultDateTime = null;

        try {
            resultDateTime =
                new SendAndReceiveTask()
                    .execute()
                    .get();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return resultDateTime;
    }

    /**
     * This is a non-static inner class so it can read the enclosing client's sntpClient, host and
     * timeout. The params passed to doInBackground are ignored.
     */
    private class SendAndReceiveTask extends AsyncTask<String, Void, DateTime> {

        @Override
        protected DateTime doInBackground(String... params) {

            DateTime result = null;
            try {
                if ( sntpClient.requestTime(timeServerHost, timeout))
                    result = new DateTime(sntpClient.getNtpTime());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
