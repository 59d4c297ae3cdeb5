/*
 * Plain holder for one user's profile: contact details, settings, counts, time strings, session
 * values and display fields. Every field is public with no logic.
 */
package com.zalmevik.ui.bean;

import android.accounts.Account;

public class PersonView {
    public int id;
    public int authorityId;
    public int messageCount;
    public String mobile;
    public String areaMobile;
    public String email;
    /**
     * isPush, isWifi, openRadar and isSharePosition are boxed Booleans, so each can be null, and
     * unboxing one that was never set throws NullPointerException.
     */
    public Boolean isPush;
    public Boolean isWifi;
    public String areaUrgentMobile;
    public String urgentMobile;
    public Account account;
    public String userName;
    public Boolean openRadar;
    public Boolean isSharePosition;
    public int fansCount;
    public int goCountryCount;
    public int attentionPersonCount;
    public int articleCount;
    public String crtTime;
    public String lastUpdateTime;
    public String persistenceKey;
    public String sessionId;
    public String memberState;
    public ArticleView articleView;
    public int isAttention;
    public String name;
    public String userPic;
    public int sharePositionCount;
    public int height;
    public int width;
    public int bgPic;
    public String language;
    public int teamId;
    public String horoscope;
    public int sex;
    public String nickName;
    public String signature;
    public String lastLoginData;
}
