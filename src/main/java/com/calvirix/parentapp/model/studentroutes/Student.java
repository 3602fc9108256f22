/*
 * A student's numeric id and name, with no behaviour.
 */
package com.calvirix.parentapp.model.studentroutes;

public class Student {
    public int id;
    public String name;
}
