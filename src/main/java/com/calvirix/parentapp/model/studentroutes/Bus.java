/*
 * Bus id, course, position, address and colour; is_moving is a boxed Boolean that may be null.
 */
package com.calvirix.parentapp.model.studentroutes;

public class Bus {
    public long mdt_id;
    public int course_number;
    public double lat;
    public double lng;
    public String address;
    public Boolean is_moving;
    public String color;
}
