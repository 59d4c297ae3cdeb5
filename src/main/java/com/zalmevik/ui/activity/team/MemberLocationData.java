/*
 * Plain holder of an id, GPS x/y strings, address, and PersonView.
 */
package com.zalmevik.ui.activity.team;

public class MemberLocationData {
    int id;
    String gpsX;
    String gpsY;
    String address;
    PersonView personView;
    int psersonId;
}
