/*
 * Setters that write a ticket's trip data into the inherited PoolFieldModel store, each with a
 * single put under a fixed lower-case key. The trip data covers flight or train numbers, seat
 * grade, boarding and arrival times, cities, provinces and the passenger's identity.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.Date;

/** Travel data of a pooled ticket invoice. */
public class PoolTravelModel extends PoolFieldModel {

    public void setFlightTrainNums(String v) { put("flighttrainnums", v); }
    public void setSeatGrade(String v) { put("seatgrade", v); }
    public void setTimeGetOn(Date v) { put("timegeton", v); }
    public void setTimeGetOff(Date v) { put("timegetoff", v); }
    public void setInvoiceFromCity(String v) { put("invoicefromcity", v); }
    public void setInvoiceToCity(String v) { put("invoicetocity", v); }
    /**
     * These i-prefixed setters write the istart/idest keys, which are separate from the
     * invoicefromcity and invoicetocity keys written above.
     */
    public void setiStartProvince(String v) { put("istartprovince", v); }
    public void setiDestProvince(String v) { put("idestprovince", v); }
    public void setiStartCity(String v) { put("istartcity", v); }
    public void setiDestCity(String v) { put("idestcity", v); }
    public void setPassengerName(String v) { put("passengername", v); }
    public void setCustomerIdNumber(String v) { put("customeridnumber", v); }
}
