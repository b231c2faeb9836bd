package it.solvatia.sharedlibraries.net;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Socket asyncrono
 */
public class AsyncSocket {
    /**
     * As passed to the private methods, true means the work runs on the calling thread. The async*
     * methods pass its negation, which sends the work through an AsyncTask.
     */
    private static final boolean RUN_INLINE = true;
    // COSTANTI
    private static final int DEFAULT_CONNECTION_TIMEOUT = 3000;
    /**
     * Used by the two-argument constructor. A value of zero or less makes readData wait with no
     * time limit.
     */
    private static final int DEFAULT_RESPONSE_TIMEOUT = 10000;
    private String ipAddress;
    private int port;
    private int responseTimeout;
    private Socket socket = null;
    private BufferedReader in;
    private PrintWriter out;
    private OnDataReceivedListener onDataReceivedListener;
    private volatile boolean canListen = false;

    /**
     * Inizializza una AsyncSocket.
     *
     * @param ipAddress       Indirizzo IP
     * @param port            Porta
     * @param responseTimeout Timeout in millisecondi
     */
    public AsyncSocket(String ipAddress, int port, int responseTimeout) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.responseTimeout = responseTimeout;
        this.onDataReceivedListener = null;
        this.out = null;
        this.in = null;
    }

    /**
     * Inizializza una AsyncSocket.
     *
     * @param ipAddress Indirizzo IP
     * @param port      Porta
     */
    public AsyncSocket(String ipAddress, int port) {
        this(ipAddress, port, DEFAULT_RESPONSE_TIMEOUT);
    }

    /**
     * Imposta il listener.
     *
     * @param onDataReceivedListener Listener dei dati ricevuti
     */
    public void setOnDataReceivedListener(OnDataReceivedListener onDataReceivedListener) {
        this.onDataReceivedListener = onDataReceivedListener;
    }

    /**
     * Connessione asincrona.
     *
     * @return Returns TRUE on success, FALSE otherwise
     */
    public boolean asyncConnect() {
        return connect(!RUN_INLINE);
    }

    /**
     * Connessione sincrona.
     *
     * @return Returns TRUE on success, FALSE otherwise
     */
    public boolean syncConnect() {
        return connect(RUN_INLINE);
    }

    /**
     * Disconnessione asincrona.
     *
     * @return Returns TRUE on success, FALSE otherwise
     */
    public boolean asyncDisconnect() {
        return disconnect(!RUN_INLINE);
    }

    /**
     * Disconnessione sincrona.
     *
     * @return Returns TRUE on success, FALSE otherwise
     */
    public boolean syncDisconnect() {
        return disconnect(RUN_INLINE);
    }

    /**
     * Invia i dati ed attende la risposta in modo asincrono.
     *
     * @param s Stringa da inviare
     * @return Dati ricevuti, null in caso di errore
     */
    public String asyncSendAndReceive(String s) {
        return sendAndReceive(s, !RUN_INLINE);
    }

    /**
     * Attende la risposta in modo asincrono.
     *
     * @return Stringa ricevuta, null in caso di errore
     */
    public String asyncWaitAndReceive() {
        return waitAndReceive(!RUN_INLINE);
    }

    /**
     * Riceve i dati in modo sincrono.
     *
     * @return Stringa ricevuta, null in caso di errore
     */
    public String syncReceive() {
        return waitAndReceive(RUN_INLINE);
    }

    /**
     * Invia i dati ed attende la risposta in modo sincrono.
     *
     * @param s Stringa da inviare
     * @return Dati ricevuti, null in caso di errore
     */
    public String syncSendAndReceive(String s) {
        return sendAndReceive(s, RUN_INLINE);
    }

    /**
     * Invia i dati in modo asincrono ed entra in fase di listening.
     *
     * @param s Stringa da inviare
     * @return Returns TRUE on success, FALSE otherwise
     */
    public boolean asyncSendAndListen(String s) {
        return sendAndListen(s, !RUN_INLINE);
    }

    /**
     * Invia i dati in modo sincrono ed entra in fase di listening.
     *
     * @param s Stringa da inviare
     * @return Returns TRUE on success, FALSE otherwise
     */
    public boolean syncSendAndListen(String s) {
        return sendAndListen(s, RUN_INLINE);
    }

    /**
     * Invia i dati in modo asincrono (Esegue Fire & Forget).
     *
     * @param s Stringa da inviare
     * @return Returns TRUE on success, FALSE otherwise
     */
    public boolean asyncSend(String s) {
        return send(s, !RUN_INLINE);
    }

    /**
     * Invia i dati in modo sincrono (Esegue Fire & Forget).
     *
     * @param s Stringa da inviare
     * @return Returns TRUE on success, FALSE otherwise
     */
    public boolean syncSend(String s) {
        return send(s, RUN_INLINE);
    }

    /**
     * Avvia la fase di listening.
     */
    public void startListener() {
        this.canListen = true;

        // run() is called directly, so the listen loop runs on the current thread. This method
        // returns only when the loop ends: after stopListener, after the listen timeout is
        // checked, or on a read error.
        Runnable runnable = new ListenTask();
        runnable.run();
    }

    /**
     * Stoppa la fase di listening.
     */
    public void stopListener() {
        this.canListen = false;
    }

    /**
     * Socket connesso (TRUE), altrimenti disconnesso(FALSE)
     *
     * @return Socket connesso (TRUE), altrimenti disconnesso (FALSE).
     */
    public boolean isConnected() {
        return ((this.socket != null) && (this.socket.isConnected()));
    }

    // PRIVATE METHODS

    private boolean connect(boolean inline) {
        // When inline is true the connect runs on this thread. Otherwise an AsyncTask runs it and
        // get() blocks this thread until it finishes. Any exception yields false.
        boolean result = false;

        try {
            if (inline) {
                this.connectSocket();
                result = (this.socket != null && this.socket.isConnected());
            } else {
                ConnectTask connectTask = new ConnectTask(this);
                connectTask.execute();

                // get() blocks the calling thread until doInBackground returns.
                result = connectTask.get();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    private boolean disconnect(boolean inline) {
        // Same inline-or-AsyncTask split as connect. Any exception yields false.
        boolean result = false;

        try {
            if (inline) {
                this.disconnectSocket();
                // After disconnectSocket returns, socket is null, so this is true whenever no
                // exception was thrown.
                result = (this.socket == null || this.socket.isConnected());
            } else {
                DisconnectTask disconnectTask = new DisconnectTask(this);
                disconnectTask.execute();

                result = disconnectTask.get();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    private boolean send(String s, boolean inline) {
        boolean result = false;

        try {
            if (inline) {
                this.writeData(s);
                // True only means the write call returned without an exception.
                result = true;
            } else {
                SendTask sendTask = new SendTask(this);
                sendTask.execute(s);

                result = sendTask.get();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    private boolean sendAndListen(String s, boolean inline) {
        boolean result = false;

        try {
            if (inline) {
                this.writeData(s);
                // The listener runs on this thread, so this line returns only after listening
                // ends.
                this.startListener();
                result = true;
            } else {
                SendAndListenTask sendAndListenTask = new SendAndListenTask(this);
                sendAndListenTask.execute(s);

                result = sendAndListenTask.get();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    private String sendAndReceive(String s, boolean inline) {
        String result = "";

        try {
            if (inline) {
                result = this.writeAndReadData(s);
            } else {
                SendAndReceiveTask sendAndReceiveTask = new SendAndReceiveTask(this);
                sendAndReceiveTask.execute(s);

                result = sendAndReceiveTask.get();
            }
        } catch (Exception ex) {
            // On failure null is returned, so it is not taken for received data.
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    private String waitAndReceive(boolean inline) {
        String result = "";

        try {
            if (inline) {
                result = this.readData();
            } else {
                WaitAndReceiveTask waitAndReceiveTask = new WaitAndReceiveTask(this);
                waitAndReceiveTask.execute();
                result = waitAndReceiveTask.get();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Creates and connects a socket when none is connected; a connected socket is reused as it is.
     */
    private void connectSocket() throws Exception {
        try {
            if (this.socket == null || !this.socket.isConnected()) {
                this.socket = new Socket();
                this.socket.connect(new InetSocketAddress(this.ipAddress, this.port), DEFAULT_CONNECTION_TIMEOUT);
            }

            if (!this.socket.isConnected())
                throw new Exception("Socket not connected.");
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Closes the writer, the reader, then the socket, nulling each one so a later connect builds a
     * new socket.
     */
    private void disconnectSocket() throws Exception {
        try {
            if (out != null) {
                out.flush();
                out.close();
                out = null;
            }

            if (this.in != null) {
                this.in.close();
                this.in = null;
            }

            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    private void writeData(String data) throws IOException {
        // A new PrintWriter wraps the stream on each call. print adds no line terminator, and
        // autoflush applies only to println, so the explicit flush is what pushes the data out.
        this.out = new PrintWriter(socket.getOutputStream(), true);
        this.out.print(data);
        this.out.flush();
    }

    /**
     * Polls rather than blocking, and spins until at least one character arrives. A
     * responseTimeout of zero or less means no limit. Returns "" on timeout, for example when
     * 10000 ms pass with nothing received.
     */
    private String readData(int responseTimeout) throws Exception {
        if (!this.socket.isConnected())
            throw new Exception("Socket not connected.");

        this.in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));

        long startTime = System.currentTimeMillis();
        String data = "";
        while (data.length() == 0) {
            // ready() keeps read() from blocking. The inner loop stops at the first gap in
            // available input, so one reply may be split across calls.
            while (this.in.ready()) {
                int dataChr = this.in.read();
                if (dataChr == -1)
                    break;

                data += (char) dataChr;
            }

            // Check if timeout has passed
            long currentTime = System.currentTimeMillis();
            long msPassed = currentTime - startTime;
            // Checked only between polls; once any character has been read, the outer loop exits
            // anyway.
            if (responseTimeout > 0 && msPassed > responseTimeout)
                break;
        }

        return data;
    }

    private String writeAndReadData(String data) throws Exception {
        try {
            // Check if the socket is connected
            if (this.socket == null || !this.socket.isConnected())
                throw new Exception("Socket not connected.");

            // Check if there's data to send
            if (data == null || data.equals(""))
                throw new Exception("NO DATA TO SEND");

            // Send data
            this.writeData(data);

            // Read response
            String result = this.readData(this.responseTimeout);

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    private String readData() throws Exception {
        return readData(responseTimeout);
    }

    // INNER CLASSES

    private static class ConnectTask extends AsyncTask<String, Void, Boolean> {
        /**
         * The weak reference keeps the task from holding the AsyncSocket alive. If it has been
         * cleared, the task returns false without doing anything.
         */
        private WeakReference<AsyncSocket> socketReference;

        public ConnectTask(AsyncSocket asyncSocket) {
            this.socketReference = new WeakReference<>(asyncSocket);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                AsyncSocket asyncSocket = socketReference.get();
                if (asyncSocket == null) return false;

                asyncSocket.connectSocket();

                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }

    private static class DisconnectTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<AsyncSocket> socketReference;

        public DisconnectTask(AsyncSocket asyncSocket) {
            this.socketReference = new WeakReference<>(asyncSocket);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                AsyncSocket asyncSocket = socketReference.get();
                if (asyncSocket == null) return false;

                asyncSocket.disconnectSocket();

                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }

    private static class SendTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<AsyncSocket> socketReference;

        public SendTask(AsyncSocket asyncSocket) {
            this.socketReference = new WeakReference<>(asyncSocket);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                AsyncSocket asyncSocket = socketReference.get();
                if (asyncSocket == null) return false;

                asyncSocket.writeData(params[0]);

                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }

    private static class SendAndListenTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<AsyncSocket> socketReference;

        public SendAndListenTask(AsyncSocket asyncSocket) {
            this.socketReference = new WeakReference<>(asyncSocket);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                AsyncSocket asyncSocket = socketReference.get();
                if (asyncSocket == null) return false;

                asyncSocket.writeData(params[0]);
                // startListener runs its loop on this worker thread, so get() in sendAndListen
                // waits until listening ends.
                asyncSocket.startListener();

                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }

    private static class SendAndReceiveTask extends AsyncTask<String, Void, String> {
        private WeakReference<AsyncSocket> socketReference;

        public SendAndReceiveTask(AsyncSocket asyncSocket) {
            this.socketReference = new WeakReference<>(asyncSocket);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                AsyncSocket asyncSocket = socketReference.get();
                if (asyncSocket == null) return "";

                return asyncSocket.writeAndReadData(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    private static class WaitAndReceiveTask extends AsyncTask<String, Void, String> {
        private WeakReference<AsyncSocket> socketReference;

        public WaitAndReceiveTask(AsyncSocket asyncSocket) {
            this.socketReference = new WeakReference<>(asyncSocket);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                AsyncSocket asyncSocket = socketReference.get();
                if (asyncSocket == null) return "";

                return asyncSocket.readData();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    private class ListenTask implements Runnable {
        /**
         * Milliseconds from loop start, checked after each read.
         */
        int listenTimeout = 20000;

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();

            // canListen is read once per pass; each read waits at most 100 ms, so stopListener
            // and the timeout take effect even when nothing arrives.
            while (canListen) {
                try {
                    // Tries to receive data
                    String receivedData = readData(100);
                    if (receivedData.length() > 0) {
                        if (onDataReceivedListener != null)
                            onDataReceivedListener.onDataReceived(receivedData);
                    }

                    // Check if timeout has passed
                    long currentTime = System.currentTimeMillis();
                    long msPassed = currentTime - startTime;
                    if (listenTimeout > 0 && msPassed > listenTimeout)
                        break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any read error ends listening without notifying the listener.
                    break;
                }
            }
        }
    }

    /**
     * Called on whichever thread runs ListenTask, and only with non-empty data.
     */
    public interface OnDataReceivedListener {
        public void onDataReceived(String data);
    }
}
