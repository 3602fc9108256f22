/*
 * Gathers one student's route state: the nested student, pick-up, route, bus, stop and settings
 * objects, plus status codes, status names and a cancelled flag. Any nested object stays null
 * unless set.
 */
package com.calvirix.parentapp.model.studentroutes;

public class StudentRouteInfo {
    public Student student;
    public String student_description;
    public int student_status;
    public String student_status_name;
    public PickedUp pickedup;
    public Route route;
    public String route_description;
    public Bus bus;
    public Stop stop;
    public Settings settings;
    public int route_status;
    public boolean canceled;

}
