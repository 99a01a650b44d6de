/*
 * Mutable record of one supplier call for the sync log. Trace id, server and function are fixed by
 * the three-argument constructor, because they have no setters. Status, message, request,
 * response, bill number and time are filled in as the call proceeds. clone takes an independent
 * snapshot, so one base entry can be copied and then changed per call.
 */
package kd.fi.er.business.trip.exception;

import java.util.Date;

/**
 * One call to a travel supplier, as written into the sync log (er_trip_log).
 * Status "A" is success, "B" failure.
 */
public class TripSyncLogParam implements Cloneable {

    /**
     * Set only by the three-argument constructor. The no-argument constructor leaves it null.
     */
    private String traceid;
    private String server;
    private String function;
    private String status;
    private String message;
    private String requesturl;
    private String requestdata;
    private String responsedata;
    private String billno;
    /**
     * Has a setter but no getter in this class.
     */
    private Date synctime;

    /**
     * Every field stays null until set.
     */
    public TripSyncLogParam() {
    }

    public TripSyncLogParam(String traceid, String server, String function) {
        this.traceid = traceid;
        this.server = server;
        this.function = function;
    }

    /** A copy of this call's values, so that later changes of this one do not reach it. */
    @Override
    public TripSyncLogParam clone() {
        try {
            // super.clone copies fields shallowly. The Strings can be shared because they are
            // immutable.
            TripSyncLogParam copy = (TripSyncLogParam) super.clone();
            // Date is mutable. Without this copy, setTime on the original's date would also change
            // the clone.
            copy.synctime = synctime == null ? null : new Date(synctime.getTime());
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot occur while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    public String getTraceid() {
        return traceid;
    }

    public String getServer() {
        return server;
    }

    public String getFunction() {
        return function;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequesturl() {
        return requesturl;
    }

    public void setRequesturl(String requesturl) {
        this.requesturl = requesturl;
    }

    public String getRequestdata() {
        return requestdata;
    }

    public void setRequestdata(String requestdata) {
        this.requestdata = requestdata;
    }

    public String getResponsedata() {
        return responsedata;
    }

    public void setResponsedata(String responsedata) {
        this.responsedata = responsedata;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    /**
     * Stores the caller's Date itself, so later changes to it by the caller show here but not in
     * clones taken earlier.
     */
    public void setSynctime(Date synctime) {
        this.synctime = synctime;
    }
}
