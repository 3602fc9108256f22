/*
 * A stop's position and address, with the planned arrival kept as text.
 */
package com.calvirix.parentapp.model.studentroutes;

public class Stop {
    public double lat;
    public double lng;
    public String address;
    public String planned_arrival;
}
