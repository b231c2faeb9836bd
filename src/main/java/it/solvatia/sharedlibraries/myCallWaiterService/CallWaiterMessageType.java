/*
 * Message kinds carried in AddMessageRequest.messageType. Gson writes each one by its constant
 * name.
 */
package it.solvatia.sharedlibraries.myCallWaiterService;

public enum CallWaiterMessageType {
    UNSET,
    ORDER_FOOD,
    ORDER_BEVERAGE,
    WAITER_CALL,
    BILL
}
