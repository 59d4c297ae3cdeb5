/*
 * Holds app-wide state for the running process: the instance the platform creates, the list of
 * open activities, the last activity on the stack, the map's start and end points, and login data.
 * The login key, user info, team status and team id live in shared preferences, with fields
 * caching the last value read or written. Each of those preference calls builds a MysharedPre on
 * whichever activity setLastStackActivity last received. Other code reaches this object through
 * the static getInstance.
 */
package com.zalmevik;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.zalmevik.core.utils.MysharedPre;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application {
    /**
     * The instance the platform creates, set in its onCreate, so getInstance shares its context
     * and state.
     */
    private static MainApplication instance;

    /**
     * Preference keys for the user info JSON text, the team status and the team id.
     */
    public static final String KEY_userInfoData = "userInfoData";
    public static final String KEY_TeamsStatu = "TeamsStatu";
    public static final String KEY_TeamsId = "TEAMID";
    /**
     * Static cache of the login key; getPersistenceKey refreshes it from preferences on every
     * call, and getPersistenceKeyAtFirst only while it is null.
     */
    private static String persistenceKey = null;

    /**
     * Activities registered through addActivity; exit finishes each of them and then empties the
     * list.
     */
    private ArrayList<Activity> activities = new ArrayList<Activity>();
    private static Activity lastStackActivity;

    public static Activity getLastStackActivity() {
        return lastStackActivity;
    }

    /**
     * Null is ignored, so the last non-null activity stays in place.
     */
    public static synchronized void setLastStackActivity(Activity activity) {
        if (activity != null) {
            lastStackActivity = activity;
        }
    }

    private String sessionKey = null;

    private LatLng startlocation;
    private LatLng endlocation;

    //设置用户是否登陆
    public boolean isLogin  = false;
    /**
     * The logCount<3 log checks depend on this counter, which stays 0 in this class, so those logs always
     * print.
     */
    int logCount = 0;
    private Context context = null;
    /**
     * Static, so the last user info read or saved is kept across calls, and getUserInfo returns it
     * when the stored text fails to parse.
     */
    private static JSONObject userInfoData = null;
    private int teamId = -1;
    private int TEAMS_STATU = -1;
    private String push_channelId = null;
    private String countyData = null;
    private boolean isShowCommunity = false;
    private static String sign = "sign";

    private AMapLocation mapLocation;

    /**
     * Team status values stored under KEY_TeamsStatu: leader is 1, member is 2, no team is 3.
     */
    public static final int TEAMS_STATU_LEADER = 1; //队长
    public static final int TEAMS_STATU_MEMBER = 2; //队员
    public static final int TEAMS_STATU_NO_TEAM = 3;

    public AMapLocation getMapLocation() {
        return mapLocation;
    }

    public void setMapLocation(AMapLocation mapLocation) {
        this.mapLocation = mapLocation;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance returns this object from this point on.
        instance = this;
        context = getApplicationContext();
    }

    public void addActivity(Activity act) {
        activities.add(act);
    }

    public void deleteActivity(Activity act) {
        activities.remove(act);
    }

    public void exit() {
        for (Activity act : activities)
            act.finish();
        activities.clear();
    }

    public void setStartLocation(LatLng latLng) {
        startlocation = latLng;
    }

    public LatLng getStartLatLng() {
        return startlocation;
    }

    public void setEndLocation(LatLng latLng) {
        this.endlocation = latLng;
    }

    public LatLng getEndLatLng() {
        return endlocation;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Reads the key from preferences on every call and sets isLogin to whether one was found; for
     * example, with no saved key it returns null and leaves isLogin false.
     */
    public String getPersistenceKey() {
        persistenceKey = new MysharedPre(lastStackActivity).GetShared("persistenceKey");

        if(logCount<3)
        Log.i("取出 ", "persistenceKey " + (persistenceKey != null));
        if (persistenceKey != null) {
            isLogin = true;
        } else {
            isLogin = false;
        }
        return persistenceKey;
    }

    /**
     * Reads preferences only while the cached key is null, and does so through the given activity
     * rather than lastStackActivity; a non-null cache is returned as is.
     */
    public String getPersistenceKeyAtFirst(Activity activity) {
        if(logCount<3)
            Log.i("取出 ", "persistenceKey " + (persistenceKey != null));
        if (persistenceKey == null) {
            persistenceKey = new MysharedPre(activity).GetShared("persistenceKey");
        }
        return persistenceKey;
    }

    /**
     * A null key is ignored, so this never removes a saved key.
     */
    public void setPersistenceKey(String persistenceKey) {
        Log.i("设置 MainApplication----", (persistenceKey != null) + "");
        MysharedPre mysharedPre = new MysharedPre(lastStackActivity);
        if (persistenceKey != null) {
            mysharedPre.SaveShared("persistenceKey", persistenceKey);
            this.persistenceKey =persistenceKey;
            if(logCount<3)
            Log.i("保存 ", "persistenceKey " + (persistenceKey != null));
        }
    }

    /**
     * Returns the cached user info when nothing is stored or when the stored text is not valid
     * JSON.
     */
    public JSONObject getUserInfo() {
        Log.i("getUserInfo", "MainApplication's getUserInfo() calling");
        MysharedPre mysharedPre = new MysharedPre(lastStackActivity);
        if (mysharedPre != null) {
            try {
                String str = mysharedPre.GetShared(KEY_userInfoData);
                if (mysharedPre.GetShared(KEY_userInfoData)!=null)
                userInfoData = new JSONObject( mysharedPre.GetShared(KEY_userInfoData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userInfoData;
    }

    /**
     * A null user info is ignored; otherwise the JSON text is saved and the object cached.
     */
    public void setUserInfo(JSONObject userInfo) {
        MysharedPre mysharedPre = new MysharedPre(lastStackActivity);

        if (mysharedPre != null) {
            if(userInfo!=null&&userInfo.toString()!=null){
                mysharedPre.SaveShared(KEY_userInfoData, userInfo.toString());
                userInfoData = userInfo;
            }

        }
    }

    /**
     * Read from preferences on every call; the field only mirrors the last value read or written,
     * as with the team id below.
     */
    public  int getTeamsStatu() {
        TEAMS_STATU =  new MysharedPre(lastStackActivity).GetSharedInt(KEY_TeamsStatu);
        return TEAMS_STATU;
    }

    public  void setTeamsStatu(int teamsStatu) {
        MysharedPre mysharedPre = new MysharedPre(lastStackActivity);
        mysharedPre.SaveShared(KEY_TeamsStatu, teamsStatu);
        TEAMS_STATU = teamsStatu;
    }

    public int getTeamId() {
        teamId = new MysharedPre(lastStackActivity).GetSharedInt(KEY_TeamsId);
        return teamId;
    }

    public synchronized void setTeamId(int teamId) {
        MysharedPre mysharedPre = new MysharedPre(lastStackActivity);
        mysharedPre.SaveShared(KEY_TeamsId, teamId);
        this.teamId = teamId;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getPush_channelId() {
        return push_channelId;
    }

    public void setPush_channelId(String push_channelId) {
        this.push_channelId = push_channelId;
    }

    public String getCountyData() {
        return countyData;
    }

    public void setCountyData(String countyData) {
        this.countyData = countyData;
    }

    public boolean isShowCommunity() {
        return isShowCommunity;
    }

    public void setIsShowCommunity(boolean isShowCommunity) {
        Log.i("  ","  === 设置--"+isShowCommunity);
        this.isShowCommunity = isShowCommunity;
    }
}
