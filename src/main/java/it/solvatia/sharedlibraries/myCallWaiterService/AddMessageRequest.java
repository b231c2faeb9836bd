/*
 * Gson-serialized request body for adding one call-waiter message: each field maps to the JSON key
 * in its @SerializedName. The full constructor fills the message fields and leaves the id at 0.
 */
package it.solvatia.sharedlibraries.myCallWaiterService;

import com.google.gson.annotations.SerializedName;

public class AddMessageRequest {

    /**
     * Status string "NEW". It is static, so Gson's default rules leave it out of the JSON.
     */
    public static String STATUS_NEW = "NEW";

    @SerializedName("Id")
    private int id;

    @SerializedName("MessageText")
    private String messageText;

    /**
     * The JSON key is written "Messagetype", with a lowercase t, unlike the other keys. Gson
     * writes the enum value by its constant name, such as WAITER_CALL.
     */
    @SerializedName("Messagetype")
    private CallWaiterMessageType messageType;

    @SerializedName("PointOfSaleCode")
    private String pointOfSaleCode;

    @SerializedName("Status")
    private String status;

    @SerializedName("TableCode")
    private String tableCode;

    @SerializedName("TableDescription")
    private String tableDescription;

    public AddMessageRequest() { }
    /**
     * The id keeps its default of 0. tableDescription is set to "" rather than left null because
     * Gson skips null fields by default, so this keeps "TableDescription" in the output as an
     * empty string.
     */
    public AddMessageRequest(String messageText, CallWaiterMessageType messageType, String pointOfSaleCode, String status, String tableCode) {
        this.messageText = messageText;
        this.messageType = messageType;
        this.pointOfSaleCode = pointOfSaleCode;
        this.status = status;
        this.tableCode = tableCode;
        this.tableDescription = "";
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public CallWaiterMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(CallWaiterMessageType messageType) {
        this.messageType = messageType;
    }

    public String getPointOfSaleCode() {
        return pointOfSaleCode;
    }

    public void setPointOfSaleCode(String pointOfSaleCode) {
        this.pointOfSaleCode = pointOfSaleCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTableCode() {
        return tableCode;
    }

    public void setTableCode(String tableCode) {
        this.tableCode = tableCode;
    }

    public String getTableDescription() {
        return tableDescription;
    }

    public void setTableDescription(String value) {
        this.tableDescription = value;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
}
