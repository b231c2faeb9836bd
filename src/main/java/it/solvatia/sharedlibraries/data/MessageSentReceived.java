/*
 * Maps the two message directions to the integer codes 0 and 1 and back.
 */
package it.solvatia.sharedlibraries.data;

public enum MessageSentReceived {
    SENT(0),
    RECEIVED(1);

    private int value;

    private MessageSentReceived(int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    /**
     * Linear search over both values; any other code throws IllegalArgumentException instead of
     * returning null.
     */
    public static MessageSentReceived getSentOrReceived(int value){
        for (MessageSentReceived state:MessageSentReceived.values()) {
            if (state.getValue() == value)
                return state;
        }
        throw new IllegalArgumentException("MessageSentReceived not found.");
    }
}
