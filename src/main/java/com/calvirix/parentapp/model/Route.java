/*
 * Holds one route's details as public strings and a status; Routes keys each stored route by its
 * DirectLinkID.
 */
package com.calvirix.parentapp.model;

public class Route {
    public int Status ;
    public String StartRouteDay ;
    public String VehicleName ;
    public String RouteName;
    public String StartRouteTime ;
    public String CompanyName ;
    public String Description ;
    public String DirectLink;
    public String DirectLinkID;
    public String ScheduleType;

}
