/*
 * Plain data holder for one resident; Room and Bed start as null.
 */
package com.lannodor.watch_user;

public class ResidentDto {
    public String residentId;
    public String first;
    public String last;
    public String name;
    public String Room = null;
    public String Bed = null;
}
