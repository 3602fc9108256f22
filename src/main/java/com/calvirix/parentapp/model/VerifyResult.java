/*
 * Verification reply with a numeric status and a text description.
 */
package com.calvirix.parentapp.model;

public class VerifyResult {
    public int status ;
    public String description;
}
