package com.zalmevik.ui.activity.team.location;

import org.json.JSONObject;

/**
 * One person found nearby by the radar, read from a personLocations entry shaped as
 * FindFriends.UPointDat: personId at the top, name and userPic in its personView.
 */
public class PersonLocation {
    private String personId;
    private String name;
    private String userPic;

    public PersonLocation(JSONObject obj) {
        if (obj != null) {
            personId = obj.optString("personId");
            JSONObject personView = obj.optJSONObject("personView");
            if (personView == null) {
                personView = obj;
            }
            name = personView.optString("name");
            userPic = personView.optString("userPic");
        }
    }

    public String getPersonId() {
        return personId;
    }

    public String getName() {
        return name;
    }

    public String getUserPic() {
        return userPic;
    }
}
