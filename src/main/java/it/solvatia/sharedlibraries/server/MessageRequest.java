/*
 * Holds one message as it moves through the RPC layer: request id, user name, destination, text,
 * sent or received state, a sent time, and read and forwarding-error flags. The sent time is kept
 * as a string in SENT_DATE_PATTERN_FORMAT. It is written from a Joda DateTime when the object is
 * built or when setSentDate is called, and it is turned back into a java.util.Date only by
 * getSentDate.
 */
package it.solvatia.sharedlibraries.server;

import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.server.RPCcomunications.RPCServerRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

public class MessageRequest implements RPCServerRequest {

    /**
     * In both Joda and SimpleDateFormat, kk counts hours from 1 to 24, so 14:07 prints as 14:07
     * but midnight prints as 24:00; seconds are not kept.
     */
    public final static String SENT_DATE_PATTERN_FORMAT = "dd/MM/yy kk:mm";
    private int requestId;
    private String userName;
    private String destination;
    private String content;
    private MessageSentReceived messageState;
    private String sentDate;
    private boolean errForwarding;
    private boolean read;

    public MessageRequest(int requestId, String userName, String destination, String content, MessageSentReceived messageState) {
        this.requestId = requestId;
        this.userName = userName;
        this.destination = destination;
        this.content = content;
        this.messageState = messageState;
        // Stamped with the current time in the default time zone when the object is built;
        // setSentDate can overwrite it later.
        this.sentDate = DateTime.now().toString(SENT_DATE_PATTERN_FORMAT);

        // A new message starts unread and with no forwarding error.
        this.errForwarding = false;
        this.read = false;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public MessageSentReceived getMessageState() {
        return messageState;
    }

    public void setMessageState(MessageSentReceived messageSent) {
        this.messageState = messageSent;
    }

    /**
     * Parses the stored text with the same pattern in the default time zone; the two-digit year is
     * placed in a century window around the current time, and text that does not fit the pattern
     * raises ParseException.
     */
    public Date getSentDate() throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SENT_DATE_PATTERN_FORMAT);
        return dateFormat.parse(sentDate);
    }

    /**
     * Formatting keeps only minutes, so two times in the same minute store the same string, and
     * getSentDate returns them with zero seconds.
     */
    public void setSentDate(DateTime sentDate) {
        this.sentDate = sentDate.toString(SENT_DATE_PATTERN_FORMAT);
    }

    public boolean isErrForwarding() {
        return errForwarding;
    }

    public void setErrForwarding(boolean errForwarding) {
        this.errForwarding = errForwarding;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
