/*
 * Holds one recorded route point as a mutable value object: a latitude and longitude, time and
 * motion readings, a postal address split into parts, and several flags and labels marking stops.
 * All twenty-two fields are set together by the constructor and can later be replaced one by one
 * through setters. Nothing is checked or derived, so the object keeps exactly what callers pass.
 * toString prints every field for logging.
 */
package com.calvirix.parentapp.model.actual_route;

public class DataPoint {
    private int index;
    /**
     * Kept as text exactly as given; no parsing or format check happens here.
     */
    private String time;
    private double speed;
    private String dir;
    private double delta;
    private String address;
    private double latitude;
    private double longitude;
    /**
     * An int here, while PlanRouteItem keeps stop_time as a String, so values from the two models
     * cannot be compared without converting one of them.
     */
    private int stopTime;
    private String city;
    private String state;
    private String street;
    private String zip;
    /**
     * The snake_case field names carry into the accessor names, so the getter for this flag is
     * isIs_label rather than isLabel, and the same holds for the other boolean flags.
     */
    private boolean is_label;
    private String descr;
    private boolean is_stop_point;
    private int label_id;
    private boolean is_bus_stop;
    private String note;
    private int course;
    private String label;
    private boolean is_school_stop;

    // Constructor
    public DataPoint(int index, String time, double speed, String dir, double delta, String address, double latitude, double longitude,
                     int stopTime, String city, String state, String street, String zip, boolean isLabel, String descr,
                     boolean isStopPoint, int labelId, boolean isBusStop, String note, int course, String label, boolean isSchoolStop) {
        // The arguments are copied by position, and many share a type (several Strings, doubles,
        // ints and booleans), so a caller that swaps two of the same type still compiles and
        // silently stores them in the wrong fields.
        this.index = index;
        this.time = time;
        this.speed = speed;
        this.dir = dir;
        this.delta = delta;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.stopTime = stopTime;
        this.city = city;
        this.state = state;
        this.street = street;
        this.zip = zip;
        // The camelCase parameter isLabel fills the snake_case field is_label; isStopPoint,
        // labelId, isBusStop and isSchoolStop are renamed the same way below.
        this.is_label = isLabel;
        this.descr = descr;
        this.is_stop_point = isStopPoint;
        this.label_id = labelId;
        this.is_bus_stop = isBusStop;
        this.note = note;
        this.course = course;
        this.label = label;
        this.is_school_stop = isSchoolStop;
    }

    // Getters and Setters
    public int getIndex() { return index; }

    /**
     * Setters take any value, including null for the String fields, and do no validation, so a
     * caller can leave the point half-filled or inconsistent.
     */
    public void setIndex(int index) { this.index = index; }

    public String getTime() { return time; }

    public void setTime(String time) { this.time = time; }

    public double getSpeed() { return speed; }

    public void setSpeed(double speed) { this.speed = speed; }

    public String getDir() { return dir; }

    public void setDir(String dir) { this.dir = dir; }

    public double getDelta() { return delta; }

    public void setDelta(double delta) { this.delta = delta; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public int getStopTime() { return stopTime; }

    public void setStopTime(int stopTime) { this.stopTime = stopTime; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getState() { return state; }

    public void setState(String state) { this.state = state; }

    public String getStreet() { return street; }

    public void setStreet(String street) { this.street = street; }

    public String getZip() { return zip; }

    public void setZip(String zip) { this.zip = zip; }

    public boolean isIs_label() { return is_label; }

    public void setIs_label(boolean is_label) { this.is_label = is_label; }

    public String getDescr() { return descr; }

    public void setDescr(String descr) { this.descr = descr; }

    public boolean isIs_stop_point() { return is_stop_point; }

    public void setIs_stop_point(boolean is_stop_point) { this.is_stop_point = is_stop_point; }

    public int getLabel_id() { return label_id; }

    public void setLabel_id(int label_id) { this.label_id = label_id; }

    public boolean isIs_bus_stop() { return is_bus_stop; }

    public void setIs_bus_stop(boolean is_bus_stop) { this.is_bus_stop = is_bus_stop; }

    public String getNote() { return note; }

    public void setNote(String note) { this.note = note; }

    public int getCourse() { return course; }

    public void setCourse(int course) { this.course = course; }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    public boolean isIs_school_stop() { return is_school_stop; }

    public void setIs_school_stop(boolean is_school_stop) { this.is_school_stop = is_school_stop; }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and a null one prints as 'null' inside the
        // quotes, while numbers and booleans print bare. The labels use camelCase names (isLabel,
        // labelId) rather than the field names. For example, index 3 and time "08:15" make the
        // output begin DataPoint{index=3, time='08:15', speed=...
        return "DataPoint{" +
                "index=" + index +
                ", time='" + time + '\'' +
                ", speed=" + speed +
                ", dir='" + dir + '\'' +
                ", delta=" + delta +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", stopTime=" + stopTime +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", street='" + street + '\'' +
                ", zip='" + zip + '\'' +
                ", isLabel=" + is_label +
                ", descr='" + descr + '\'' +
                ", isStopPoint=" + is_stop_point +
                ", labelId=" + label_id +
                ", isBusStop=" + is_bus_stop +
                ", note='" + note + '\'' +
                ", course=" + course +
                ", label='" + label + '\'' +
                ", isSchoolStop=" + is_school_stop +
                '}';
    }
}
