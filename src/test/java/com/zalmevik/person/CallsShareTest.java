/*
 * Exercises the emergency-call screen and location sharing against Backend. Person_help_Call gets
 * its country from CountySelect through pickCountry, which replays the result the picker returns;
 * the screen then binds that country's alarm and sos numbers and its consulates, and its call
 * handlers start ACTION_CALL intents. The sharing test adds a member in Person_addShareLocation,
 * follows the member's row to Team_SeeOneLocation, and checks that PersonLocationMap shows the
 * sharer only to a user the position was shared with.
 */
package com.zalmevik.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;
import com.zalmevik.ui.activity.person.PersonLocationMap;
import com.zalmevik.ui.activity.person.Person_addShareLocation;
import com.zalmevik.ui.activity.person.Person_help_Call;
import com.zalmevik.ui.activity.team.Team_SeeOneLocation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 64-65: emergency calls abroad; sharing one's location and seeing a sharer. */
@RunWith(RobolectricTestRunner.class)
public class CallsShareTest extends PersonBase {

    /** Picks a country in CountySelect the way its page does and hands the result back to the screen. */
    private static void pickCountry(android.app.Activity from, String nameEn) throws Exception {
        // Takes the pending for-result start of CountySelect; the plain getNextStartedActivity
        // then drops the same start, so a later next on the screen does not return it again.
        ShadowActivity.IntentForResult pick = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        CountySelect select = open(CountySelect.class, pick.intent);
        select.onWebViewReady("");
        // Waits for the picker's page to be bound with data holding the English name, then selects
        // only rows whose name_en matches exactly, since the text check alone also passes on
        // partial matches.
        JSONArray rows = new JSONObject(js(web(select), "BindData", nameEn)).getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            if (nameEn.equals(rows.getJSONObject(i).optString("name_en"))) {
                select.selectCountry(rows.getJSONObject(i).toString());
            }
        }
        // Hands the picker's result code and intent back to the calling screen as its activity
        // result.
        shadowOf(from).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    @Test
    public void emergencyNumbersOfTheChosenCountryAreCalled() throws Exception {
        me(phone(), "出境游");
        Person_help_Call help = open(Person_help_Call.class, new Intent());
        NativeWebView w = web(help);
        help.onWebViewReady("");
        // selectPosition starts CountySelect for a result, which pickCountry consumes.
        help.selectPosition("");
        pickCountry(help, "Japan");
        // Choosing Japan rebinds the page through BindCountry; its JSON carries the alarm and sos
        // numbers and, under data, the consulates.
        JSONObject japan = new JSONObject(js(w, "BindCountry", "Japan"));
        assertEquals("110", japan.optString("alarm"));
        assertEquals("119", japan.optString("sos"));

        // A handler receives the number as JSON with mobile, so 119 becomes the tel:119 data of an
        // ACTION_CALL intent.
        help.callEmergency("{\"mobile\":\"" + japan.optString("sos") + "\"}");
        Intent call = next(help);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:119", call.getDataString());
        String consulate = japan.getJSONObject("data").getJSONArray("consulates").getJSONObject(0).optString("mobile");
        help.callConsulate("{\"mobile\":\"" + consulate + "\"}");
        assertEquals("tel:" + consulate, next(help).getDataString());
        // An empty number and a dash both start nothing, so no activity follows either call.
        help.callPolice("{\"mobile\":\"\"}");
        help.callConsulate("{\"mobile\":\"——\"}");
        assertNull("no number, no call", shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void shareMyLocationByPhoneAndTheOtherSeesWhereIAm() throws Exception {
        String mine = phone();
        String other = phone();
        String key = me(mine, "分享者");
        int myId = Backend.loginApp(key).optInt("id");
        String friend = Backend.newUser(other, "好友");
        // Both users store a last position, so whichever side is looked at has one to show.
        call("POST", "app/personLocation", key, "{\"gpsX\":\"25.6\",\"gpsY\":\"100.25\",\"address\":\"大理\"}");
        call("POST", "app/personLocation", friend, "{\"gpsX\":\"26.9\",\"gpsY\":\"100.2\",\"address\":\"丽江\"}");

        Person_addShareLocation share = open(Person_addShareLocation.class, new Intent());
        NativeWebView w = web(share);
        share.onWebViewReady("");
        // The list page is first bound with an empty data array, since no one is shared with yet.
        js(w, "BindData", "\"data\":[]");
        share.findViewById(R.id.person_img_setting).performClick();
        js(w, "addShareLocal", "");
        // The page hands back the entered phone and area number; the user's own number is refused
        // with a toast.
        share.addShareMemberSuccess("{\"phone\":\"" + mine + "\",\"areaNum\":\"86\"}");
        assertEquals("无法与自己共享位置", ShadowToast.getTextOfLatestToast());
        share.addShareMemberSuccess("{\"phone\":\"" + other + "\",\"areaNum\":\"86\"}");
        // Adding the other number makes the page receive addMember with the friend's nickname; the
        // row's toPersonId is the person a tap on that row opens.
        JSONObject row = new JSONObject(js(w, "addMember", "好友")).getJSONObject("data");
        share.clickMember("{\"id\":\"" + row.optInt("toPersonId") + "\"}"); // the tapped row's person, as the page sends it
        Intent see = next(share);
        assertEquals(Team_SeeOneLocation.class.getName(), see.getComponent().getClassName());
        // The type extra two comes back in the seen screen's BindData below.
        assertEquals("two", see.getStringExtra("type"));
        // Opened before the friend shares back, the screen only shows the not-shared toast.
        open(Team_SeeOneLocation.class, see);
        Backend.await(() -> ShadowToast.showedToast("对方没有向你共享位置"));
        // The friend shares with the sharer, passing mobile and area as query parameters instead
        // of a JSON body.
        call("POST", "app/sharePosition?mobile=" + mine + "&area=86", friend, null);
        Team_SeeOneLocation seen = open(Team_SeeOneLocation.class, see);
        seen.onWebViewReady("");
        JSONObject where = new JSONObject(js(web(seen), "BindData", "好友"));
        assertEquals("two", where.optString("type"));
        assertEquals("丽江", where.getJSONObject("data").optString("address"));

        // Logged in as the friend, who was added as a share member above, the app shows the sharer
        // on PersonLocationMap with the nickname as title and 25.6 as latitude.
        Backend.loginApp(friend);
        PersonLocationMap map = open(PersonLocationMap.class, extras("id", "" + myId));
        MapView mapView = map.findViewById(R.id.person_mapview);
        Backend.await(() -> mapView.getMap().getMarkers().size() == 1);
        Marker m = mapView.getMap().getMarkers().get(0);
        assertEquals("分享者", m.getTitle());
        assertEquals(25.6, m.getPosition().latitude, 1e-6);

        // A stranger no one shared with gets the not-shared toast for the same id.
        String stranger = Backend.newUser(phone(), "路人");
        Backend.loginApp(stranger);
        open(PersonLocationMap.class, extras("id", "" + myId));
        Backend.await(() -> ShadowToast.showedToast("对方没有向你共享位置"));
    }
}
