/*
 * Keeps one process-wide list of message requests in static state, newest first, guarded by a
 * shared lock. createQueue must run before the others: while the list is null, the add, remove,
 * clear, mark-read and purge calls do nothing. addRequest also notifies a single registered
 * listener, and deleteOldRequests drops entries sent six or more hours ago. Callers get copies of
 * the list, so they can iterate them without the lock.
 */
package it.solvatia.sharedlibraries.data;

import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.server.MessageRequest;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class MessageQueue {
    /**
     * Null until createQueue runs; every change to it happens under lockObject.
     */
    private static List<MessageRequest> requests;

    private static final Object lockObject = new Object();
    private static OnMessageEvent messageListener;
    private static final int OLD_REQUESTS_TIME_THRESHOLD = 6;  //(INFO) Ore

    /**
     * Private and never called here, so the queue is used only through its static methods.
     */
    private MessageQueue(List<MessageRequest> requests) {
        MessageQueue.requests = requests;
    }

    public static void createQueue(){
        synchronized (lockObject){
            if (requests == null)
                requests = new ArrayList<MessageRequest>();
        }
    }

    public static void clearQueue(){
        if (requests != null) {
            synchronized (lockObject) {
                requests.clear();
            }
        }
    }

    public static void addRequest(MessageRequest r) {
        if (requests != null) {
            synchronized (lockObject) {
                // Inserted at index 0 so the list reads newest first.
                requests.add(0, r);

                //(INFO) Sollecito l'aggiornamento di eventuale interfaccia grafica
                //client che si è registrata come listener
                if (messageListener != null) {
                    // The listener runs on the thread that called addRequest, while the lock is
                    // held, so other queue calls wait until it returns.
                    messageListener.OnMessageReceived(r);
                }
            }
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and passing null stops
     * notifications.
     */
    public static void setOnMessageEvent(final OnMessageEvent eventListener) {
        messageListener = eventListener;
    }

    public static List<MessageRequest> getRequests() {
        //(INFO) Ritorno comunque una copia della lista
        synchronized (lockObject) {
            return new ArrayList<>(requests);
        }
    }

    public static void removeRequest(MessageRequest messageRequest) {
        if (requests != null) {
            synchronized (lockObject) {
                requests.remove(messageRequest);
            }
        }
    }

    /**
     * index is a position in the current list, for example one taken from a copy returned by
     * getRequests; an index outside the list throws IndexOutOfBoundsException.
     */
    public static void setRead(int index) {
        if (requests != null) {
            synchronized (lockObject) {
                MessageRequest request = requests.get(index);
                request.setRead(true);
            }
        }
    }

    /**
     * Removes only the first request with this id; breaking right after the removal stops the
     * for-each from going on over the changed list.
     */
    public static void removeRequest(int requestId) {
        if (requests != null) {
            synchronized (lockObject) {
                for (MessageRequest request : requests) {
                    if (request.getRequestId() == requestId) {
                        requests.remove(request);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Uses the iterator's remove so entries can be dropped while walking the list. If getDateDiff
     * yields elapsed hours, a request sent at 08:00 is removed from 14:00 on.
     */
    public static void deleteOldRequests() throws ParseException {
        if (requests != null) {
            synchronized (lockObject) {
                Iterator<MessageRequest> iterator = requests.iterator();
                while (iterator.hasNext()) {
                    MessageRequest request = iterator.next();
                    if (ApplicationHelper.getDateDiff(request.getSentDate(),
                            DateTime.now().toDate(), TimeUnit.HOURS) >= OLD_REQUESTS_TIME_THRESHOLD) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public interface OnMessageEvent {
        void OnMessageReceived(MessageRequest request);
    }
}
