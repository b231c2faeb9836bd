/*
 * Maps the two MyWaiterCall destination choices to the numbers the settings store, and back again.
 */
package it.solvatia.sharedlibraries.data;

/**
 * Who gets the MyWaiterCall table calls; stored by the settings as "0" or "1".
 */
public enum MyWaiterCallDestinations {
    ALL_LOGGED_USERS(0),
    SPECIFIC_DESTINATION(1);

    private int value;

    private MyWaiterCallDestinations(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search over the values; any number other than 0 or 1, e.g. 2, throws
     * IllegalArgumentException.
     */
    public static MyWaiterCallDestinations getMyWaiterCallDestination(int value) {
        for (MyWaiterCallDestinations destination : MyWaiterCallDestinations.values()) {
            if (destination.getValue() == value)
                return destination;
        }

        throw new IllegalArgumentException("MyWaiterCallDestinations not found.");
    }
}
