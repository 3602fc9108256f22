/*
 * Login response held as public fields with no logic; each Student carries one, so it is saved
 * along with the student map.
 */
package com.calvirix.parentapp.model;

public class LoginResult {
    public int Status ;
    public boolean StudentWithCard;
    public String CardKey;
    public String CompanyName;
    public String Name;
    public String Email;
    public String Logo;
    public boolean AllowMessaging;
    public boolean UseTwoFactorAuthentication;
    public boolean ShowRoute;
    public String APIKey;
    public String Domain;
    public String URL;
    public String StudentId;
    public String SchoolName;
}
