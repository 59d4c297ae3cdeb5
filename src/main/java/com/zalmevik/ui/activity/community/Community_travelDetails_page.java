/*
 * Shows one travel article, chosen by the "id" extra, as a list with a header and a bottom action
 * bar. Initdata fetches the article JSON and PraseData copies it field by field into a
 * TravelResponseData. PraseData then posts ANALIZEDATA_SUCCEED to handler, which builds the
 * header, feeds the adapter and lights the praise and attention buttons. Touches on the bottom bar
 * send praise and attention requests, open the comment and share screens, or toggle an offline
 * copy. An offline copy needs a login and a bound phone number, and a dialog binds the number with
 * an SMS code. praiseId and FousId hold the server record ids that the undo requests send back.
 */
package com.zalmevik.ui.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NaliListView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.jsonParser.GsonAnalize;
import com.zalmevik.core.utils.DownloadStorage;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.community.mAdapter.TravelDetailsAdapter;
import com.zalmevik.ui.activity.community.travelBean.ArticleChapterBean;
import com.zalmevik.ui.activity.community.travelBean.CommentBean;
import com.zalmevik.ui.activity.community.travelBean.TravelResponseData;
import com.zalmevik.ui.activity.person.CommunityShareActivity;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.bean.PersonView;
import com.zalmevik.ui.ext.widgets.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Touches drive the bottom bar, clicks drive the back arrow and the day label, and scrolling keeps
 * the day label in step with the list.
 */
public class Community_travelDetails_page extends ZalmeVikActivity implements View.OnClickListener,View.OnTouchListener,AbsListView.OnScrollListener {


    /**
     * The only message code handler acts on; PraseData sends it once parsing has finished.
     */
    private static final int ANALIZEDATA_SUCCEED = 1;   // 数据解析成功

    /**
     * Stays null when the activity starts without extras. Every request URL uses it, and
     * DownloadStorage uses it as the key.
     */
    private String TravelId = null;

    private LinearLayout praise_button_ll;
    private LinearLayout comment_button_ll;
    private LinearLayout share_button_ll;
    private LinearLayout focus_button_ll;
    private LinearLayout download_botton_ll;

    private RectImageView praise_button;
    private RectImageView comment_button;
    private RectImageView share_button;
    private RectImageView focus_button;
    private RectImageView download_botton;

    private NaliListView listView;

    private String articleDetailJson;
    private TextView travel_day;


    private List<RectImageView> bottomViews = new ArrayList<>();        // 按钮集合

    private String TAG = "Community_travelDetails_page  ";

    /**
     * PraseData replaces it with a fresh bean on each parse; handler, the header and the share
     * action all read from it.
     */
    private TravelResponseData responseData = null;
    private TravelDetailsAdapter adapter = null;

    /**
     * Ids of the current praise and attention records. A non-null value means the action is
     * active. The handler sets them from isPraise and isAttention, create responses replace them,
     * and a successful undo sets them back to null.
     */
    private String praiseId = null;
    private String FousId   = null;

    /**
     * Time of the last touch that isFastClick accepted; it anchors the 300 ms window.
     */
    private long lastClickTime;

    /**
     * Created on first use by removeDownload or beginDownload and then reused.
     */
    private DownloadStorage downloadStorage = null;

    private RectImageView downloadImageView = null;
    /**
     * True until the handler has applied the first parsed data.
     */
    private boolean isfastLoad = true;


    /**
     * Runs the apply step on the thread that built the activity, so view updates happen there even
     * though parsing is started from a network callback.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case ANALIZEDATA_SUCCEED:   // 解析完数据，设置数据
                    Log.i(TAG,"设置数据  ");
                    setHeadData();
                    // An article with no chapters shows a fully white list background instead of
                    // the usual one.
                    if (responseData.articleChapterViews.size() == 0){
                        listView.setBackgroundColor(getResources().getColor(R.color.white));     // 如果没有内容，整个背景全部变白
                    }
                    // The adapter gets the raw JSON and the day label before UpAdapter, so both
                    // are ready when it builds its rows.
                    adapter.setPersistenceData(articleDetailJson);
                    adapter.setDayText(travel_day);
                    adapter.UpAdapter(responseData);

                    // These carry record ids, not flags. For example, isPraise 57 lights the
                    // praise button and stores "57", which a later unpraise sends back. A value of
                    // 0 leaves the button and the id untouched.
                    int praise = responseData.isPraise;
                    int attid  = responseData.isAttention;

                    Log.i(TAG,"praiseid "+praise+"  attid"+attid);

                    if (praise > 0) {
                        praise_button.setIfActive(true);
                        praiseId = "" + praise;
                    }

                    if (attid > 0) {
                        focus_button.setIfActive(true);
                        FousId  ="" + attid;
                    }

                    isfastLoad = false;

                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_notes_details);

        /**
         * 拿到参数ID
         */
        Bundle bundle = getIntent().getExtras();
        // Without extras the id stays null, and string concatenation then puts the text "null"
        // into the request URL.
        if (bundle != null) {
            TravelId = bundle.getString("id");
        }

        Log.i(TAG," TravelId "+ TravelId);

        // The request is only started here. The step that uses listView and adapter runs later,
        // from the response, after InitView has created them.
        Initdata();
        InitView();
    }

    /**
     * Looks up the views, attaches the adapter and wires listeners. Each bottom LinearLayout and
     * its RectImageView have different ids, and onTouch maps both ids to the same action.
     */
    private void InitView() {
        listView = (NaliListView) findViewById(R.id.travel_details_Listview);

        travel_day = (TextView) findViewById(R.id.travel_day);
        travel_day.setOnClickListener(this);

        adapter  = new TravelDetailsAdapter(this,getWindowManager());

        listView.setAdapter(adapter);

        praise_button_ll    = (LinearLayout) findViewById(R.id.community_agree_LL);
        comment_button_ll   = (LinearLayout) findViewById(R.id.community_comment_LL);
        share_button_ll     = (LinearLayout) findViewById(R.id.community_share_LL);
        focus_button_ll     = (LinearLayout) findViewById(R.id.community_focus_LL);
        download_botton_ll  = (LinearLayout) findViewById(R.id.community_download_LL);

        praise_button   = (RectImageView) findViewById(R.id.community_agree_RIVButton);
        comment_button  = (RectImageView) findViewById(R.id.community_comment_RIVButton);
        share_button    = (RectImageView) findViewById(R.id.community_share_RIVButton);
        focus_button    = (RectImageView) findViewById(R.id.community_focus_RIVButton);
        download_botton = (RectImageView) findViewById(R.id.community_download_RIVBotton);

        praise_button_ll.setOnTouchListener(this);
        comment_button_ll.setOnTouchListener(this);
        share_button_ll.setOnTouchListener(this);
        focus_button_ll.setOnTouchListener(this);
        download_botton.setOnTouchListener(this);

        praise_button.setOnTouchListener(this);
        comment_button.setOnTouchListener(this);
        share_button.setOnTouchListener(this);
        focus_button.setOnTouchListener(this);
        download_botton.setOnTouchListener(this);

        // Scroll events let onScroll update the day label as chapters pass the top.
        listView.setOnScrollListener(this);


        ImageView back = (ImageView) findViewById(R.id.travel_details_back);
        back.setOnClickListener(this);

        /**
         * 初始化下载按钮，如果之前已下载过则置为亮色
         */
        String saveJSon = new DownloadStorage(this).get(TravelId);
        if (saveJSon != null) {
            download_botton.setChecked(true);
        }

    }


    /**
     * 初始化数据
     *
     */
    private void Initdata() {  // 填装数据

        // GETs the article. On success the "data" object is kept as a string in articleDetailJson,
        // which later goes to the adapter and, when saved, into DownloadStorage.
        HttpRestClient.get("app/articleChapter/article?id="+ TravelId, null, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

               Log.i(TAG," "+ response.toString());

                // Only a response that Utiles accepts as successful is parsed; anything else is
                // dropped without a message.
                if (Utiles.ResponseIsSuccessd(response)){

                    try {
                        articleDetailJson = response.getJSONObject("data").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PraseData(articleDetailJson);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure that carries a JSON body shows its errorReason; a failure without a
                // body shows nothing.
                if (errorResponse != null) {
                    Log.i(TAG," "+ errorResponse.toString());
                    try {
                        Utiles.ShowToast(Community_travelDetails_page.this, errorResponse.getString("errorReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }


        });

    }

    /**
     * Each field is read inside its own try, so a missing or mistyped key leaves only that field
     * at the bean's default and the remaining fields still fill. For example, an article without
     * "days" still gets its title and counts.
     */
    private void PraseData(String response) {

        Log.i(TAG,"解析数据+  "+ response);

        JSONObject data = null;
        responseData    = new TravelResponseData();

        try {
            data = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the string could not be parsed, the bean stays empty but the message below is still
        // sent.
        if (data != null) {
            /**
             * 主要数据
             */
            try {
                // Id of the viewer's attention record; the handler treats any value above 0 as
                // followed.
                responseData.isAttention = data.getInt("isAttention");
            } catch (JSONException e) {
            }
            try {
                responseData.imageCount = data.getInt("imageCount");
            } catch (JSONException e) {
            }
            try {
                responseData.lastUpdateTime = data.getString("lastUpdateTime");
            } catch (JSONException e) {
            }
            try {
                responseData.state = data.getString("state");
            } catch (JSONException e) {
            }
            try {
                responseData.type = data.getString("type");
            } catch (JSONException e) {
            }

            try {
                responseData.endTime = data.getString("endTime");
            } catch (JSONException e) {
            }

            try {
                responseData.startTime = data.getString("startTime");
            } catch (JSONException e) {
            }

            try {
                responseData.picPath = data.getString("picPath");
            } catch (JSONException e) {
            }

            try {
                responseData.id = data.getInt("id");
            } catch (JSONException e) {
            }
            try {
                responseData.isPraise = data.getInt("isPraise");
            } catch (JSONException e) {
            }
            try {
                responseData.resourceId = data.getInt("resourceId");
            } catch (JSONException e) {
            }
            try {
                responseData.title = data.getString("title");
            } catch (JSONException e) {
            }
            try {
                responseData.interactiveId = data.getInt("interactiveId");
            } catch (JSONException e) {
            }
            try {
                responseData.crtTime = data.getString("crtTime");
            } catch (JSONException e) {
            }
            try {
                responseData.personId = data.getInt("personId");
            } catch (JSONException e) {
            }
            try {
                responseData.picHeight = data.getInt("picHeight");
            } catch (JSONException e) {
            }
            try {
                responseData.praiseCount = data.getInt("praiseCount");
            } catch (JSONException e) {
            }
            try {
                responseData.sn = data.getInt("sn");
            } catch (JSONException e) {
            }
            try {
                responseData.commentCount = data.getInt("commentCount");
            } catch (JSONException e) {
            }
            try {
                responseData.seeCount = data.getInt("seeCount");
            } catch (JSONException e) {
            }
            try {
                responseData.picWidth = data.getInt("picWidth");
            } catch (JSONException e) {
            }
            try {
                responseData.content = data.getString("content");
            } catch (JSONException e) {
            }
            try {
                responseData.days = data.getInt("days");
            } catch (JSONException e) {
            }
            try {
                responseData.address = data.getString("address");
            } catch (JSONException e) {
            }

            /**
             * personview
             */
            JSONObject personview = null;
            try {
                personview = data.getJSONObject("personView");
            } catch (JSONException e) {
            }

            // The author block is optional. Without it personView is left unset, and setHeadData
            // skips the portrait and the author name.
            if (personview != null) { // 提取个人信息
                Log.i(TAG,"提取个人信息");
                PersonView mPerson = new PersonView();
                try {
                    mPerson.id = personview.getInt("id");
                } catch (JSONException e) {
                }

                try {
                    mPerson.mobile = personview.getString("mobile");
                } catch (JSONException e) {
                }

                try {
                    mPerson.sex = personview.getInt("sex");
                } catch (JSONException e) {
                }
                try {
                    mPerson.name = personview.getString("name");
                } catch (JSONException e) {
                }

                try {
                    mPerson.nickName = personview.getString("nickName");
                } catch (JSONException e) {
                }
                try {
                    mPerson.userPic = personview.getString("userPic");
                } catch (JSONException e) {
                }
                try {
                    mPerson.width = personview.getInt("width");
                } catch (JSONException e) {
                }

                try {
                    mPerson.height = personview.getInt("height");
                } catch (JSONException e) {
                }
                try {
                    mPerson.areaMobile = personview.getString("areaMobile");
                } catch (JSONException e) {
                }
                try {
                    mPerson.bgPic = personview.getInt("bgPic");
                } catch (JSONException e) {
                }
                try {
                    mPerson.signature = personview.getString("signature");
                } catch (JSONException e) {
                }
                responseData.personView = mPerson;
            }

            /**
             * articleChapterViews
             */
            JSONArray array = null;
            try {
                array = data.getJSONArray("articleChapterViews");
            } catch (JSONException e) {
            }

            // Chapters and comments are parsed from the array text into bean lists by the Gson
            // helper. A missing array leaves the field as the bean set it.
            if (array != null) {

                responseData.articleChapterViews = GsonAnalize.getJsonParseList(array.toString(), ArticleChapterBean.class);
            }

            /**
             * comments
             */
            JSONArray comments = null;
            try {
                comments = data.getJSONArray("comments");
            } catch (JSONException e) {
            }

            if (comments != null) {
                responseData.comments = GsonAnalize.getJsonParseList(comments.toString(), CommentBean.class);
            }

        }

        // Sent whether or not parsing succeeded, so the screen is always filled with whatever was
        // read.
        handler.sendEmptyMessage(ANALIZEDATA_SUCCEED);  // 通知设置数据
    }

    // 设置Listview的head
    private void setHeadData() {
        // A new header view is inflated on every call and filled from responseData.
        View listHead = View.inflate(this, R.layout.travel_details_list_head, null);   // 拿到头布局
        /**
         * 头部初始化
         */
        if (responseData != null) {

            ImageView backGroundImg = (ImageView) listHead.findViewById(R.id.mP_item_backgroud);
            // The cover image is cached on disk in all forms, shows a loading placeholder until it
            // arrives, and is center-cropped into the view.
            Glide.with(this).load(responseData.picPath).asBitmap().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.loadingimg).centerCrop().into(backGroundImg);

            CircleImageView userImg = (CircleImageView) listHead.findViewById(R.id.Travel_details_userImg);

            final PersonView personView = responseData.personView;

            // Data without an author object leaves the default portrait and no link to a home page.
            if (personView != null) {
                Glide.with(this).load(personView.userPic).asBitmap().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.defaultportrait).centerCrop().into(userImg);
                userImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toHisHome("" + personView.id);
                    }
                });
            }

            TextView title = (TextView) listHead.findViewById(R.id.travel_item_title);

            TextView crtTime = (TextView) listHead.findViewById(R.id.travel_details_crtTime);
            TextView endTime = (TextView) listHead.findViewById(R.id.travel_details_endTime);

            TextView userName = (TextView) listHead.findViewById(R.id.travel_details_userName);
            TextView commentCount = (TextView) listHead.findViewById(R.id.travel_comment_num);
            TextView likeCount    = (TextView) listHead.findViewById(R.id.travel_likeCount);
            TextView headContent  = (TextView) listHead.findViewById(R.id.Travel_details_head_content);

            title.setText(responseData.title);

            String startTimeT = responseData.startTime;
            // Keeps only the date part before the first space, e.g. "2015-06-01 08:00:00" becomes
            // "2015-06-01". A value without a space is shown whole, a missing one as empty.
            crtTime.setText(startTimeT == null ? "" : startTimeT.split(" ")[0]);   // 只留下空格之前的部分

            String endTimeT = responseData.endTime;
            endTime.setText(endTimeT == null ? "" : endTimeT.split(" ")[0]);   // 只留下空格之前的部分

            // With no author the name line is empty; otherwise it reads "By: " followed by the
            // nickname.
            userName.setText(personView == null ? "" : "By: "+personView.nickName);
            commentCount.setText(""+responseData.commentCount);
            likeCount.setText(""+responseData.praiseCount);

            // The server sends escapes as two literal characters, such as a backslash followed by
            // n. These three replacements turn them into real newline, carriage return and tab
            // characters, so "Day1\nDay2" as sent shows on two lines.
            String mContent = responseData.content.replace("\\n", "\n");  //回车换行
            mContent = mContent.replace("\\r","\r");
            mContent = mContent.replace("\\t", "\t");

            headContent.setText(mContent);

            // 已有头部则先移除，再加上新的头部
            Log.i(TAG," 头   "+listView.getHeaderViewsCount());
            if (listView.getHeaderViewsCount() != 0) {
                listView.removeHeaderView(listHead);
                Log.i(TAG," 移除了头部");
            }

            listView.addHeaderView(listHead);
        }
    }

    /**
     * Opens another user's home page, but not the viewer's own. When nobody is logged in the id is
     * null, so the page always opens. CLEAR_TOP reuses an existing instance of that page in the
     * back stack.
     */
    public void toHisHome(String id){
        String pid = Utiles.GetPersonId();
        if (pid == null || !id.equals(pid)) {
            Intent intent = new Intent();
            intent.setClass(Community_travelDetails_page.this, Person_OtherHomepage.class);
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.travel_day:   // 跳转至行程单
                // The label reads "行程单" at the top of the list; otherwise it holds the day shown
                // by the adapter.
                String text = travel_day.getText().toString().trim();

                if (text.equals("行程单")) {
                    // An empty index opens the itinerary without picking a day.
                    showJourneyList("");  // 当前的
                }else{
                    // The day label "第N天" hands on its number N as the index.
                    String day = text.replaceAll("\\D", "");
                    Log.i(TAG," 跳转行程单 下标 "+day);

                    showJourneyList(day);
                }
                break;

            case R.id.travel_details_back:  // 返回键
                finish();
                break;
        }

    }

    /**
     * Opens Travel_itinerary with this article's id and the day index as a string; the index may
     * be empty.
     */
    public void showJourneyList(String str) {
        Log.i(TAG, "showJourneyList=" + str);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("id", TravelId);
        bundle.putString("index", str);
        intent.putExtras(bundle);
        intent.setClass(this, Travel_itinerary.class);
        startActivity(intent);
    }

    /**
     * Every event passes through isFastClick, including UP. An UP that comes under 300 ms after
     * the accepted DOWN is therefore skipped: for example, DOWN at 1000 ms is accepted and UP at
     * 1150 ms is ignored. onResume clears the comment and share highlights for that case. Actions
     * fire on DOWN, and returning false leaves the event to the view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (!isFastClick()) {   // 不是快速点击   才能执行

            if (event.getAction() == MotionEvent.ACTION_UP) {
                comment_button.setIfActive(false);
                share_button.setIfActive(false);
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                switch (v.getId()) {
                case R.id.community_agree_LL:
                case R.id.community_agree_RIVButton:
                    // Unpraise dims the button at once and relights it if the request fails.
                    // Praise lights the button only after the server returns the new record id.
                    if (praise_button.isChecked()) {
                        praise_button.setIfActive(false);
                        agreeRequest(false);
                    } else {
                        agreeRequest(true);
                    }
                    break;
                case R.id.community_comment_LL:
                case R.id.community_comment_RIVButton:
                    // The comment button lights as the comment screen opens; onResume dims it
                    // again on return.
                    comment_button.setIfActive(true);   // 评论按钮立马亮起来
                    Bundle bundle = new Bundle();
                    bundle.putString("id", TravelId);

                    Intent intent = new Intent();
                    intent.setClass(Community_travelDetails_page.this, Travel_comment_page.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                // Opens the share screen with the article title and cover, marked as someone
                // else's article ("owned" "0"). It reads responseData, so the article must already
                // be loaded.
                case R.id.community_share_RIVButton:
                    share_button.setIfActive(true);
                    intent = new Intent(this, CommunityShareActivity.class);

                    bundle = new Bundle();
                    bundle.putString("id", "" + TravelId);
                    bundle.putString("title", "" + responseData.title);
                    bundle.putString("owned","0");
                    bundle.putString("type", "KEY_SHARE_OTHERS_ARTICLE");
                    bundle.putString("picPath", responseData.picPath);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case R.id.community_focus_LL:
                case R.id.community_focus_RIVButton:
                    // Attention follows the same toggle: the current checked state chooses between
                    // follow and unfollow, and the request callbacks set the highlight.
                    if (focus_button.isChecked()) {
                        focus(false);
                    } else {
                        focus(true);
                    }
                    break;
                case R.id.community_download_LL:
                case R.id.community_download_RIVBotton:

                    // The button flips at once. download() may still refuse for a user who is not
                    // logged in, while removal always clears the local copy.
                    if (download_botton.isChecked()) {  // 如果已选中，点击以后删除。
                        removeDownload();
                        download_botton.setIfActive(false);
                    } else {
                        download();
                        download_botton.setIfActive(true);
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (share_button != null) {
            share_button.setIfActive(false);
            comment_button.setIfActive(false);
        }

        if (!isfastLoad) { // 数据加载后为FALSE

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the country picker started from the phone dialog. For example, a returned
        // code "86" shows as "+86". city_code is null until that dialog has been built.
        if (requestCode == 100 && data != null && city_code != null) {
            city_code.setText("+" + data.getStringExtra("code"));
        }
    }

    /**
     * 删除下载
     */
    private void removeDownload() {
        // Drops the id from the saved list and deletes both the stored JSON and the entry under
        // the id plus "_fileName".
        if (downloadStorage == null) {
            downloadStorage = new DownloadStorage(this);
        }
        downloadStorage.removeId(TravelId);
        downloadStorage.delete(TravelId);
        downloadStorage.delete(TravelId + "_fileName");
    }

    /**
     * 判断是否快速点击
     * @return true --- 快速点击， false --- 慢点击
     */
    public boolean isFastClick() {
        // Only accepted events move lastClickTime. For events at 0, 200 and 400 ms, the first is
        // accepted, 200 is rejected because it is under 300 ms, and 400 is accepted because it is
        // measured from 0.
        long currentTime = System.currentTimeMillis();
        boolean isFastClick = true;
        if (currentTime - lastClickTime < 300) {
            isFastClick = true;
        } else {
            lastClickTime = currentTime;
            isFastClick = false;
        }
        return isFastClick;
    }

    public void agreeRequest(boolean isLike){

        // A user who is not logged in gets a prompt and no request is sent.
        if (!Utiles.checkLogin()){  // 未登录
            Utiles.ShowToast(this,"请登录后再操作");
            return;
        }

        // Current persistence and session keys are put on HttpRestClient before either request is
        // sent.
        HttpRestClient.setPersistenceKey(MainApplication.getInstance().getPersistenceKey());
        HttpRestClient.setSessionId(MainApplication.getInstance().getSessionKey());

        if (isLike){
            // Praise POSTs the article id in the path. Success reads data.id into praiseId, and
            // the button lights only if an id came back.
            String action_url = "app/praise/article/"+ TravelId;
            RequestParams requestParams = new RequestParams();

            HttpRestClient.post(action_url, requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i("data","  "+ response.toString() );
                    if (Utiles.ResponseIsSuccessd(response)){
                        Utiles.ShowToast(Community_travelDetails_page.this,"点赞成功");
                        JSONObject data = null;
                        try {
                            data = response.getJSONObject("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            praiseId = data.getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (praiseId != null) {
                            praise_button.setIfActive(true);
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failed praise leaves the button dimmed and shows the server's reason when
                    // one is present.
                    praise_button.setIfActive(false);
                    if (errorResponse != null) {
                        Log.i(TAG, " -- " + errorResponse.toString());

                        try {
                            Utiles.ShowToast(Community_travelDetails_page.this, errorResponse.getString("errorReason"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }else{

            // Unpraise sends the stored praiseId both in the query and as a form field. Success
            // forgets the id; failure relights the button that onTouch had already dimmed.
            RequestParams requestParams = new RequestParams();
            requestParams.put("id",praiseId);

            HttpRestClient mHttpRestClient = new HttpRestClient(getApplicationContext());
            mHttpRestClient.post("app/praise/article?id="+praiseId, requestParams, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
                    Log.i("CommunityDetail", "获取成功 设置JS  数据  +" + response);
                    if (Utiles.ResponseIsSuccessd(response)) {
                        praise_button.setIfActive(false);
                        praiseId = null;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    praise_button.setIfActive(true);
                    if (errorResponse != null) {
                        Log.i(TAG, "   " + errorResponse.toString());
                        try {
                            Log.i(TAG, errorResponse.getString("errorReason"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Follow POSTs the article id and, on success, stores the new record's id in FousId. Unfollow
     * POSTs FousId and clears it on success. Each failure restores the highlight the button had
     * before.
     */
    public  void focus(Boolean isChecked){
        if (isChecked){
            Log.i("put de Id"," "+ TravelId);

            HttpRestClient.setPersistenceKey(MainApplication.getInstance().getPersistenceKey());
            HttpRestClient.setSessionId(MainApplication.getInstance().getSessionKey());

            HttpRestClient mHttpRestClient = new HttpRestClient(getApplicationContext());
            mHttpRestClient.post("app/attention?articleId="+ TravelId, null, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i("关注",  "  " + response.toString());

                    // The button lights only on a successful response; a failed request dims it in
                    // onFailure.
                    if (Utiles.ResponseIsSuccessd(response)) {
                        focus_button.setIfActive(true);

                        JSONObject objectData = null;
                        Log.i("关注成功", "  " + response.toString());
                        Utiles.ShowToast(Community_travelDetails_page.this, "关注成功!");

                        try {
                            objectData = response.getJSONObject("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            FousId =""+ objectData.getInt("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    focus_button.setIfActive(false);
                    if (errorResponse != null) {
                        Log.i(TAG, "focus() -" + errorResponse.toString());
                        try {
                            Utiles.ShowToast(Community_travelDetails_page.this, errorResponse.getString("errorReason"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }else{

            Log.i(TAG,"  FousId  "+ FousId);

            HttpRestClient.setPersistenceKey(MainApplication.getInstance().getPersistenceKey());
            HttpRestClient.setSessionId(MainApplication.getInstance().getSessionKey());

            HttpRestClient mHttpRestClient = new HttpRestClient(getApplicationContext());

            mHttpRestClient.post("app/attention/article?id=" + FousId, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i("关注",  "  " + response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        focus_button.setIfActive(false);
                        Log.i("取消关注成功", "  " + response.toString());

                        FousId = null;
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    focus_button.setIfActive(true);
                    if (errorResponse != null) {
                        Log.i(TAG, "focus--FousId" + errorResponse.toString());
                        try {
                            Utiles.ShowToast(Community_travelDetails_page.this, errorResponse.getString("errorReason"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * An empty or missing stored persistenceKey counts as logged out. Otherwise the user profile
     * is fetched to check for a bound phone number before saving.
     */
    private void download() {

        MysharedPre mysharedPre = new MysharedPre(this);

        String key = mysharedPre.GetShared("persistenceKey");
        if (key == null || key.equals("")) {
            Toast.makeText(this, "当前用户没登陆， 不可下载", Toast.LENGTH_SHORT).show();
        } else {
            HttpRestClient.get("app/person/info", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(TAG, "拉取得数据  " + response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        JSONObject data = null;
                        try {
                            data = response.getJSONObject("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String mobile = null;

                        try {
                            mobile = data.getString("mobile");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // org.json returns JSON null as the text "null", so that text, an empty
                        // value or a missing field all count as no phone. Any of these opens the
                        // binding dialog instead of saving.
                        if (mobile == null || "".equals(mobile) || "null".equals(mobile)) {
                            download_botton.setIfActive(true);
                            showPhoneConfirm();
                        } else {
                            beginDownload();
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
                    // Any failure of the profile request is reported as not logged in.
                    Toast.makeText(Community_travelDetails_page.this, "当前用户没登陆， 不可下载", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Saves locally only: it records the id and stores articleDetailJson under it, which is the
     * entry InitView later checks to mark the button. The toast is shown before the save.
     */
    private void beginDownload(){
        // 拿到了手机号直接下载
        Utiles.ShowToast(Community_travelDetails_page.this, "下载完成");

        if (downloadStorage == null) {
            downloadStorage = new DownloadStorage(this);
        }
        downloadStorage.add(TravelId);
        downloadStorage.save(TravelId, articleDetailJson);  // 要下载的内容
    }

    /**
     * Views of the phone dialog, refilled each time it is built. Its click handlers,
     * addPhoneNumber, sendVerifyCode and onActivityResult read them.
     */
    EditText verify_code = null;
    TextView city_code = null;
    EditText mobile = null;
    TextView send_verify = null;

    /**
     * Built once with the activity and reused for every showing of the phone dialog.
     */
    final MaterialDialog mMaterialDialog = new MaterialDialog(this);

    /**
     * Inflates a fresh form on each call. Send code needs a mobile number, and confirm needs both
     * the number and the code before calling addPhoneNumber. The area code field opens the country
     * picker as request 100, and cancel closes the dialog.
     */
    private void showPhoneConfirm(){

        if (mMaterialDialog != null) {

            View view = LayoutInflater.from(this).inflate(R.layout.phone_fill, null);

            verify_code = (EditText) view.findViewById(R.id.verify_code);
            mobile = (EditText) view.findViewById(R.id.mobile);

            send_verify = (Button) view.findViewById(R.id.send_verify);

            send_verify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mobile.getText().toString().equals("")) {
                        mobile.requestFocus();
                        Toast.makeText(Community_travelDetails_page.this, "手机号码没有输入", Toast.LENGTH_SHORT).show();
                    } else {
                        sendVerifyCode();
                    }
                }
            });

            city_code = (TextView) view.findViewById(R.id.city_code);
            city_code.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Community_travelDetails_page.this, CountySelect.class);
                    startActivityForResult(intent, 100);
                }
            });



            Button confirmBtn = (Button) view.findViewById(R.id.confirm);
            Button cancelBtn  = (Button) view.findViewById(R.id.cancel);

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mobile.getText().toString().equals("")) {
                        mobile.requestFocus();
                        Toast.makeText(Community_travelDetails_page.this, "手机号码没有输入", Toast.LENGTH_SHORT).show();
                    }
                    else if (verify_code.getText().toString().equals("")) {
                        verify_code.requestFocus();
                        Toast.makeText(Community_travelDetails_page.this, "验证码没有输入", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        addPhoneNumber();
                    }
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMaterialDialog.dismiss();
                }
            });

            mMaterialDialog.setView(view).show();
        } else {
            Toast.makeText(getApplicationContext(), "You should init firstly!", Toast.LENGTH_SHORT).show();
        }


        mMaterialDialog.setNegativeButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mMaterialDialog.setPositiveButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mMaterialDialog.show();
    }

    /**
     * Binds the phone number with the entered code. The area code is sent without its "+", so
     * "+86" becomes "86". Success closes the dialog and starts the download.
     */
    private void addPhoneNumber() {
        // The body goes as a JSON string through postJSON with userName, area and captcha taken
        // from the dialog fields.
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("userName", mobile.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            requestParams.put("area", city_code.getText().toString().replace("+", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            requestParams.put("captcha", verify_code.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("addPhoneNumber", "addPhoneNumber");
        HttpRestClient httpRestClient = new HttpRestClient(this);
        httpRestClient.postJSON("app/account/change/mobile", requestParams.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (Utiles.ResponseIsSuccessd(response)) {
                    Utiles.ShowToast(Community_travelDetails_page.this, "操作成功");
                    mMaterialDialog.dismiss();
                    beginDownload();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure keeps the dialog open so the user can correct the input, and shows the
                // server's reason.
                if (errorResponse != null) {
                    try {
                        Utiles.ShowToast(Community_travelDetails_page.this, errorResponse.getString("errorReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 发送短信验证码
     */
    private void sendVerifyCode() {
        // Asks the server to send an SMS code for the number and area in the dialog; area drops
        // its "+" as in addPhoneNumber.
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("area", city_code.getText().toString().replace("+", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            requestParams.put("userName", mobile.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("requestParams", "requestParams=" + requestParams.toString());

        HttpRestClient httpRestClient = new HttpRestClient(this);
        httpRestClient.postJSON("app/sendSMS/change", requestParams.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {

                    Log.i(TAG, "errorResponse " + errorResponse.toString());
                    try {
                        // The failure toast puts a fixed prefix before the server's reason.
                        Utiles.ShowToast(Community_travelDetails_page.this, "发送失败  " + errorResponse.getString("errorReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "response  " + response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    Utiles.ShowToast(Community_travelDetails_page.this, "申请验证码成功！");
                }
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (view.getFirstVisiblePosition() == 0) {

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem > 0) {
            if (adapter != null) {
                adapter.setDateHashMap(firstVisibleItem);
            }
        } else {
            if (adapter != null) {
                travel_day.setText("行程单");
            }
        }
    }
}
