/*
 * Route id and name, with its two times kept as plain text.
 */
package com.calvirix.parentapp.model.studentroutes;

public class Route {
    public int route_id;
    public String name;
    public String start_route;
    public String last_time_update;
}
