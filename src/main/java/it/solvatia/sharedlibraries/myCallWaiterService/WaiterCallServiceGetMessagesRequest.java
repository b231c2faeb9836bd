/*
 * Gson request body that asks for a point of sale's messages from a given date. Both values are
 * plain strings under the keys "PointOfSaleCode" and "FromDate".
 */
package it.solvatia.sharedlibraries.myCallWaiterService;

import com.google.gson.annotations.SerializedName;

public class WaiterCallServiceGetMessagesRequest {

    @SerializedName("PointOfSaleCode")
    private String pointOfSaleCode;

    @SerializedName("FromDate")
    private String fromDate;

    /**
     * fromDate is stored exactly as given. No format is checked or applied here, so the caller
     * supplies the final string.
     */
    public WaiterCallServiceGetMessagesRequest(String pointOfSaleCode, String fromDate) {
        this.pointOfSaleCode = pointOfSaleCode;
        this.fromDate = fromDate;
    }

    public String getPointOfSaleCode() {
        return pointOfSaleCode;
    }

    public void setPointOfSaleCode(String pointOfSaleCode) {
        this.pointOfSaleCode = pointOfSaleCode;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }
}
