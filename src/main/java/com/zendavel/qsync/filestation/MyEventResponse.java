/*
 * Deprecated Gson-mapped reply pairing a "total" count string with the "event" array of
 * MyEventResult entries.
 */
package com.zendavel.qsync.filestation;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@Deprecated
public class MyEventResponse {
    /**
     * Unlike the sibling responses, total defaults to "0" rather than "", so a missing key reads
     * as a zero count.
     */
    @SerializedName("total")
    private String total = "0";

    @SerializedName("event")
    private ArrayList<MyEventResult> myEventResult = null;

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public ArrayList<MyEventResult> getMyEventResult() {
        return myEventResult;
    }

    public void setMyEventResult(ArrayList<MyEventResult> myEventResult) {
        this.myEventResult = myEventResult;
    }
}
