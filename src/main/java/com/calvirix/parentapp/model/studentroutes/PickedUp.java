/*
 * Pick-up place and time; lat and lng are boxed, so either may be null.
 */
package com.calvirix.parentapp.model.studentroutes;

public class PickedUp {
    public Double lat;
    public Double lng;
    public String address;
    public String pickedup_time;
}
