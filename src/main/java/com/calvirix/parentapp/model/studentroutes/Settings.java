/*
 * Three on/off switches, each false unless it is set.
 */
package com.calvirix.parentapp.model.studentroutes;

public class Settings {
    public boolean allowMessaging;
    public boolean showRoute;
    public boolean studentsWithCards;
}
