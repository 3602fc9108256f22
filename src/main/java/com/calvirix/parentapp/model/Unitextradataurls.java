/*
 * Holds one string field and serves as the unitExtraDataUrls value in Params.
 */
package com.calvirix.parentapp.model;

public class Unitextradataurls {
    public String ronitest ;
}
