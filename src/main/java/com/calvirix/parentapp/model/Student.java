/*
 * One student; Students stores each under its CardId, with its login result alongside.
 */
package com.calvirix.parentapp.model;

public class Student {
    public String CardId ;
    public String LastName;
    public LoginResult LoginResult;
}
