/*
 * Integer constants for screen types, with zero meaning none.
 */
package com.calvirix.parentapp.model;

public class ScreenTypes {
    public static final int NONE = 0;
    public static final int STUDENT = 1;
    public static final int ROUTE = 2;
}
