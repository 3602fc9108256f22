/*
 * Holds a resend reply: a numeric status and the two-factor flag.
 */
package com.calvirix.parentapp.model;

public class ResendResult {

    public int status;
    public boolean UseTwoFactorAuthentication;
}
