/*
 * Shows one travel article's comment page: a header with cover image, author and counts, a
 * horizontal strip of users who praised it, a vertical comment list, and an input bar for
 * commenting, replying and toggling praise. initData sends three independent GET requests keyed by
 * the article id from the launching intent. Each success parses its "data" payload through
 * GsonData into a field and posts a code to the handler, which hands that field to the header or
 * an adapter. Posting, deleting and praising call the server, then patch the shown counts and
 * adapters locally instead of reloading. Reply mode lives in isReplyOther and ReplyId: item clicks
 * set it, and touching the comments container or sending a reply clears it.
 */
package com.zalmevik.ui.activity.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.jsonParser.GsonAnalize;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.community.mAdapter.CommentItemDecoration;
import com.zalmevik.ui.activity.community.mAdapter.CommentPraiseRecycleAdapter;
import com.zalmevik.ui.activity.community.mAdapter.Comment_RecyclerItemAdapter;
import com.zalmevik.ui.activity.community.travelBean.CommentBean;
import com.zalmevik.ui.activity.community.travelBean.PraiseBean;
import com.zalmevik.ui.activity.community.travelBean.TravelResponseData;
import com.zalmevik.ui.activity.community.travelBean.Travel_comentPageBean;
import com.zalmevik.ui.activity.community.waterRefresh.view.WaterDropListView;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.ext.widgets.CircleImageView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views, the item callback of the comment adapter and the
 * focus listener of the comment box, so every user action funnels into onClick, onItemOnClick,
 * onDeleteComment or onFocusChange.
 */
public class Travel_comment_page extends ZalmeVikActivity implements View.OnClickListener, Comment_RecyclerItemAdapter.onItemOnclickInterface,View.OnFocusChangeListener {

    private String TAG = "Travel_comment_page  ";

    /**
     * Message codes shared by GsonData and the handler; a message carries only the code, and the
     * matching field (praiseData, commentData or traveldata) must already be written when it is
     * sent.
     */
    private final int TRAVEL_PRAISEDATA = 1;
    private final int TRAVEL_COMMENTDATA = 2;
    private final int TRAVEL_DETAIL_DATA = 3;
    /**
     * Article id from the "id" extra, used as the query parameter of every load and as the path
     * segment of comment and praise posts; it stays null when the activity starts without extras.
     */
    private String travelID;
    private WaterDropListView listView;
    private ImageView top_back;
    private EditText commentEdit;
    private TextView sendText;
    private CheckBox heartCheck;
    private RecyclerView PraiseRecycleView; //喜欢icon；
    private CommentPraiseRecycleAdapter praiseAdapter;
    private RecyclerView commentRecyclerView;
    /**
     * True while the next sent comment is a reply; set by onItemOnClick and read by SendComment
     * and createComment, which clears it after building the reply.
     */
    private boolean isReplyOther = false;
    private Travel_comentPageBean commentData;
    private List<PraiseBean> praiseData; //获取喜欢的人的数据
    private Comment_RecyclerItemAdapter itemAdapter;
    private ImageView travel_comment_bg;
    private TextView travel_comment_concern_num,travel_comment_num,travel_commentPraise_num;//顶部的关注Num
    private TextView travel_comment_likenum,travel_comment_commentnum,pic_num; //头部
    private TextView comment_Muser_title, comment_Muser_name;// 头部
    private CircleImageView userImg; //头部头像
    private TravelResponseData traveldata;
    /**
     * Praise record id of the current user's praise when above 0, and 0 when there is none; the
     * cancel request sends it as its id. It is filled from traveldata.isPraise on load, from the
     * new record after praising, and reset to 0 after cancelling.
     */
    private int hearid;
    /**
     * Author id of the comment being answered; 0 means no target, and it is only sent when
     * isReplyOther is also true.
     */
    private int ReplyId;  //回复的用户ID
    private boolean isloadOk = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_comments_mian);
        // Without extras travelID stays null and the requests go out with that value.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            travelID = bundle.getString("id");
        }
        // initView must run first because it creates the adapters that the handler and initData's
        // callbacks write into.
        initView();
        initData();
    }

    /**
     * Built during activity construction on the main thread, so it is bound to the main looper and
     * handleMessage updates views on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TRAVEL_PRAISEDATA:
                    Log.i(TAG, "TRAVEL_PRAISEDATA 成功");
                    // Replaces the praise strip's whole list with the parsed praiser list.
                    praiseAdapter.SetData(praiseData);
                    break;
                case TRAVEL_COMMENTDATA:
                    Log.i(TAG, "TRAVEL_COMMENTDATA 成功");
                    itemAdapter.Updata(commentData,false);
                    break;
                case TRAVEL_DETAIL_DATA:
                    Log.i(TAG, "TRAVEL_DETAIL_DATA 成功");
                    // Fills the header from traveldata, which GsonData set just before sending
                    // this code.
                    SetTravelDetailData();
            }
        }
    };


    private void initView() {
        top_back = (ImageView) findViewById(R.id.comment_back_top);
        top_back.setOnClickListener(this);
        commentRecyclerView = (RecyclerView) findViewById(R.id.travel_comment_RecyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL); //设置为上下滚动
        commentRecyclerView.setLayoutManager(manager);
        commentRecyclerView.setHasFixedSize(true);//设置为不变化
        commentRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Both lists use the same item decoration with a value of 4, applied by
        // CommentItemDecoration.
        commentRecyclerView.addItemDecoration(new CommentItemDecoration(4));
        commentRecyclerView.setAnimation(null);
        // The adapter starts with no data; content arrives when the TRAVEL_COMMENTDATA message is
        // handled.
        itemAdapter = new Comment_RecyclerItemAdapter(null, this);
        commentRecyclerView.setAdapter(itemAdapter);
        initHeadView();
        heartCheck = (CheckBox) findViewById(R.id.comment_hreat_checkbox);
        commentEdit = (EditText) findViewById(R.id.comment_hreat_editText);
        sendText = (TextView) findViewById(R.id.comment_hreat_sendBotton);
        sendText.setOnClickListener(this);
        commentEdit.setOnFocusChangeListener(this); //焦点监听
        heartCheck.setOnClickListener(this);
        final LinearLayout coments = (LinearLayout) findViewById(R.id.travecommes) ;
        // Touching the comments container pulls focus off the edit box, which fires onFocusChange
        // and hides the keyboard. It also empties the box and leaves reply mode; returning false
        // lets the touch still reach the children.
        coments.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                coments.setFocusable(true);
                coments.setFocusableInTouchMode(true);
                coments.requestFocus();
                commentEdit.setText("");
                isReplyOther = false;
                ReplyId = 0;
                return false;
            }

        });
    }


    /**
     * Binds the header views and sets up the praise strip as a horizontal list that starts empty
     * until the praise load arrives.
     */
    private void initHeadView(){
                  travel_comment_bg = (ImageView) findViewById(R.id.travel_comment_bg);
            travel_comment_concern_num = (TextView) findViewById(R.id.travel_comment_concern_num);
            travel_comment_num = (TextView) findViewById(R.id.travel_comment_num);
            travel_commentPraise_num = (TextView) findViewById(R.id.travel_commentlike_num);
        pic_num = (TextView)findViewById(R.id.mP_pic_num);
            travel_comment_likenum = (TextView) findViewById(R.id.travel_comment_likenum);
            travel_comment_commentnum = (TextView)findViewById(R.id.travel_comment_commentnum);
            PraiseRecycleView = (RecyclerView) findViewById(R.id.travel_comment_recycleView);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            PraiseRecycleView.setLayoutManager(linearLayoutManager);
            praiseAdapter = new CommentPraiseRecycleAdapter(this, null);
            PraiseRecycleView.setHasFixedSize(true);
            PraiseRecycleView.setItemAnimator(new DefaultItemAnimator());
            PraiseRecycleView.setAnimation(null);
            PraiseRecycleView.addItemDecoration(new CommentItemDecoration(4));
            PraiseRecycleView.setAdapter(praiseAdapter);
            comment_Muser_title = (TextView) findViewById(R.id.comment_Muser_title);
            comment_Muser_name = (TextView) findViewById(R.id.comment_Muser_name);
            userImg = (CircleImageView) findViewById(R.id.comment_Muser_img);
           TextView allcomment =  (TextView)findViewById(R.id.comment_All_comment);
          allcomment.setOnClickListener(this);
        Log.i(TAG, "初始头部");
    }







    /**
     * Sends three GETs sharing one parameter set, for the article detail, its comments and its
     * praisers. Responses may arrive in any order, and each only fills its own part of the page.
     * It runs again from onResume, so returning to this screen replaces the fields and adapter
     * data with fresh server results.
     */
    private void initData() {
        RequestParams rp = new RequestParams();
        rp.put("id", travelID);
        HttpRestClient.get("app/data/article/detail", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "  " + response.toString());
                // Only a response accepted by Utiles.ResponseIsSuccessd is parsed. getJSONObject
                // throws JSONException when "data" is missing or not an object, and that case is
                // only logged.
                if (Utiles.ResponseIsSuccessd(response)) {
                    try {
                        JSONObject object = response.getJSONObject("data");
                          if(object == null){
                             GsonData(TRAVEL_DETAIL_DATA,null);
                         }else {
                              GsonData(TRAVEL_DETAIL_DATA,object.toString());
                         }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if(errorResponse != null){
                    Log.i(TAG,"请求失败"+errorResponse.toString());
                }
            }
        }) ;
        // The comment payload is a JSON object holding the comment page, parsed into
        // Travel_comentPageBean.
        HttpRestClient.get("app/comment/article", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "  " + response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    try {
                        JSONObject object = response.getJSONObject("data");
                        if(object == null){
                            GsonData(TRAVEL_COMMENTDATA,null);
                        }else {
                            GsonData(TRAVEL_COMMENTDATA,object.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i(TAG, "请求失败");
            }
        }) ;
        // The praise payload is a JSON array, hence getJSONArray and a list parse into PraiseBean
        // items.
        HttpRestClient.get("app/praise/article", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "  " + response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    try {
                        JSONArray array = response.getJSONArray("data");
                        if(array == null){
                            GsonData(TRAVEL_PRAISEDATA,null);
                        }else {
                            GsonData(TRAVEL_PRAISEDATA,array.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i(TAG, "请求失败");
            }
        });
    }
    /**
     * Does nothing until the detail load has set traveldata. It fills the cover, counts, praise
     * state and author, and re-registers the checkbox and avatar listeners.
     */
    private void SetTravelDetailData(){
        Log.i(TAG, "设置 头部数据 ");
        if (traveldata != null) {
            Drawable drawable = Utiles.loaddingToDrawable(this, R.drawable.loadingimg, getWindowManager());
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The cover is scaled to the screen width with a height of width / 1.8, truncated to
            // int; a 1080 px wide screen gives 1080 × 600, and 720 px gives 720 × 400.
            Glide.with(this).load(traveldata.picPath)
                    .asBitmap()
                    .override(dm.widthPixels, (int) (dm.widthPixels / 1.8))
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(drawable)
                    .centerCrop()
                    .into(travel_comment_bg);
            // The header count views hold plain numbers, since createComment, deleComment and
            // isPraise later read their digits back to compute new counts.
            travel_comment_concern_num.setText(traveldata.seeCount+"");
            travel_comment_num.setText(traveldata.commentCount+"");
            travel_commentPraise_num.setText(traveldata.praiseCount+"");
            pic_num.setText(traveldata.imageCount+" 图");
            travel_comment_likenum.setText(traveldata.praiseCount+"");
            travel_comment_commentnum.setText(traveldata.commentCount+"");
            // The server's isPraise value serves both as the checkbox state (checked when above 0)
            // and as the id the cancel request will send.
            hearid = traveldata.isPraise;
            synchronized (Travel_comment_page.class){
                if (hearid > 0) {//设置是否已经点过赞
                    heartCheck.setChecked(true);
                } else {
                    heartCheck.setChecked(false);
                }
            }

            heartCheck.setOnClickListener(this);
            comment_Muser_title.setText(traveldata.title);
            // Assumes personView is present whenever traveldata parsed.
            comment_Muser_name.setText("By:" + traveldata.personView.nickName);
            Glide.with(this).load(traveldata.personView.userPic)
                    .asBitmap()
                    .skipMemoryCache(false)
                    .centerCrop()
                    .placeholder(R.drawable.defaultportrait)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(userImg);
            // Avatar taps go to onClick, which opens the author's page through toHisHome.
            userImg.setOnClickListener(this);
            }
        }

    /**
     * A null payload is ignored, so no message is sent and the previous field and view contents
     * stay. Otherwise the parsed result is stored in the field matching the type before the same
     * type is posted to the handler.
     */
    private void GsonData(int type,@Nullable String str){
        if(str != null){
        Log.i(TAG,"GsonData "+str);
        switch (type){
            case TRAVEL_DETAIL_DATA:
                     traveldata = GsonAnalize.getJsonParseBean(str, TravelResponseData.class);
                     handler.sendEmptyMessage(type);
                break;
            case TRAVEL_PRAISEDATA:
                     praiseData = GsonAnalize.getJsonParseList(str, PraiseBean.class);
                    handler.sendEmptyMessage(type);
                break;
            case TRAVEL_COMMENTDATA:
                     commentData =  GsonAnalize.getJsonParseBean(str, Travel_comentPageBean.class);
                    handler.sendEmptyMessage(type);
                break;
        }
        }
    }

    /**
     * Every action that posts to the server first checks Utiles.isFastClick and returns early on a
     * rapid repeat tap.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_back_top:
                finish();
                break;
            case R.id.comment_hreat_sendBotton: //发送评论
                if(Utiles.isFastClick()){
                    return;
                }
                if (Utiles.checkLogin()) {
                    SendComment();
                } else {
                    Utiles.ShowToast(this, "请先登录");
                }
                break;
            // A CheckBox toggles itself before its click listener runs, so isChecked is the new
            // state: checked asks to praise and unchecked asks to cancel. When the user is not
            // logged in, the box is forced back to unchecked.
            case R.id.comment_hreat_checkbox:
                if (Utiles.isFastClick()) {
                    return;
                }
                if (Utiles.checkLogin()) {
                    CheckBox checkBox = (CheckBox) v;
                    isPraise(checkBox.isChecked());
                } else {
                    Utiles.ShowToast(this, "请先登录");
                    heartCheck.setChecked(false);
                }

                break;
            case R.id.travel_comment_RecyclerView:
                commentEdit.clearFocus();
                isReplyOther = false;
                ReplyId = 0;
                break;
            case R.id.comment_Muser_img: //跳转他人页面。
                if(traveldata != null){
                    toHisHome(traveldata.personView.id+"");
                }
                break;
            // Opens the all-comments page for the same article id, passed under the same "id" key
            // this page reads.
            case R.id.comment_All_comment:
                if(!Utiles.isFastClick()){
                    Log.i("RD_topage","调用成功");
                    Bundle bundle = new Bundle();
                    bundle.putString("id",travelID);
                    Intent intent = new Intent(this, Trave_AllComment_page.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
           // Reloads detail, comments and praisers each time the page comes to the foreground.
           initData();
    }

    /**
     * Builds the JSON body from the trimmed box text and adds replyAuthorId, as a string, only
     * when both reply fields say this is a reply. On success the comment is built locally and
     * inserted without reloading the list. On failure the server's "errorReason" is shown when an
     * error body exists.
     */
    private void SendComment() {
        JSONObject object = new JSONObject();
        try {
            object.put("content", commentEdit.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ReplyId != 0 && isReplyOther) {
            try {
                object.put("replyAuthorId", ReplyId + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HttpRestClient restClient = new HttpRestClient(this);
        restClient.postJSON("app/comment/article/" + travelID, object.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("response  +++", response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                   CommentBean comment = createComment(response);
                    // createComment bumps both count views before it checks the payload, so the
                    // counts rise even when it returns null and nothing is inserted.
                    if(comment != null){
                        itemAdapter.insertComment(comment);
                        commentEdit.setText("");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    try {
                        String msg = errorResponse.getString("errorReason");
                        Utiles.ShowToast(Travel_comment_page.this, msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Updates the shown comment counts and builds the new comment from the response's "data". Each
     * field is read in its own try, so one missing key leaves only that field at its default. The
     * author name, id and picture come from the locally stored user info, not from the response.
     */
    private CommentBean createComment(JSONObject response) {
        //设置评论数目。
        String num = travel_comment_num.getText().toString().trim();
        // The new count is built from the text now shown in the header, not from server data.
        // Only its digits are read, so the layout's "0评论" shown before the header is filled
        // counts as 0. For example, a shown "12" becomes 13 in both count views.
        int cnum = Integer.valueOf(num.replaceAll("\\D", "")) + 1;
        travel_comment_num.setText(cnum + "");
        travel_comment_commentnum.setText(cnum+"");
        //由返回数据构建新评论；
        JSONObject object = null;
        // Stays null when the response has no "data" object, which tells SendComment to skip the
        // insert.
        CommentBean comment = null;
        try {
            object = response.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (object != null) {
            comment = new CommentBean();
            try {
                comment.id = object.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                comment.crtTime = object.getString("crtTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                comment.lastUpdateTime = object.getString("lastUpdateTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                comment.interactiveId = object.getInt("interactiveId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                comment.content = object.getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The user info comes from the application instance rather than the response, so the
            // inserted comment shows the signed-in user's name and picture.
            JSONObject author = MainApplication.getInstance().getUserInfo();
            try {
                comment.userName = author.getString("nickName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
                try {
                    comment.author = author.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    comment.autherPic = author.getString("userPic");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reply fields are read only in reply mode; the replied-to name comes from the
                // nested "person" object when present.
                if (isReplyOther) {
                    JSONObject person = null;
                    try {
                        comment.replyAuthorId = object.getInt("replyAuthorId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        person = object.getJSONObject("person");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (person != null) {
                    try {
                        comment.replyPersonName = person.getString("nickName");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    }
                }

            // Clearing this flag alone ends reply mode for the next send, because SendComment
            // needs it together with a nonzero ReplyId.
            isReplyOther = false;
        }
        return comment;
    }



    /**
     * 跳转他人
     */
    public void toHisHome(String id){
        // Opens the other person's page unless the id is the signed-in user's own; a null pid, as
        // when no one is logged in, always opens it.
        String pid = Utiles.GetPersonId();
        if((pid == null)||(!id.equals(pid))){
            Intent intent = new Intent();
            intent.setClass(this, Person_OtherHomepage.class);
            Bundle bundle = new Bundle();
            bundle.putString("id",id);
            intent.putExtras(bundle); // 保存数据
            // FLAG_ACTIVITY_CLEAR_TOP lets an existing instance of that page in the task be
            // reused, with the activities above it closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Tapping a comment's user name or text enters reply mode. The adapter's isReply flag decides
     * whether it counts as a reply, the comment's author becomes ReplyId, and the hint shows that
     * author's name. Taps on other views are ignored.
     */
    @Override
    public void onItemOnClick(View v, CommentBean comment, boolean isReply) {
        Log.i(TAG,"点了内容");
        switch (v.getId()) {
            case R.id.comment_item_userName:
            case R.id.comment_item_userText:
                isReplyOther = isReply;
                ReplyId = comment.author;
                commentEdit.setText("");
                commentEdit.setHint(" 回复" + comment.userName + ":");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeleteComment(View v,CommentBean comment) {
        // Deletion always passes through the confirmation dialog first.
        showTokenDialog(comment.id+"",comment);
    }

    /**
     * 删除评论弹窗
     */
    public void showTokenDialog(final String commentId ,final CommentBean comment) {
        // Only the positive button deletes; the negative button's empty handler just lets the
        // dialog close.
        new AlertDialog(this).builder().setTitle("提示").setMsg("确定要删除吗？")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleComment(commentId,comment);
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }

    /**
     * Posts the delete with the comment id in the query. On success it lowers both count views by
     * one from the digits shown, so a shown "5" becomes 4, and removes that comment object from
     * the adapter.
     */
    private synchronized void deleComment(String cid,final CommentBean comment) {
        if (cid != null) {
            HttpRestClient.post("app/comment/delete?id=" + cid, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e(TAG, " deleComment+response " + response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        Utiles.ShowToast(Travel_comment_page.this, "删除成功");
                        if (itemAdapter != null) {
                            String num = (String) travel_comment_commentnum.getText();
                            int cnum = Integer.valueOf(num.replaceAll("\\D", "")) - 1;
                            travel_comment_num.setText(cnum + "");
                            travel_comment_commentnum.setText(""+cnum);
                            itemAdapter.removeComment(comment);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (errorResponse != null) {
                        try {
                            String msg = errorResponse.getString("errorReason");
                            Utiles.ShowToast(Travel_comment_page.this, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends a praise or a cancel, depending on the checkbox's new state, and on success adjusts
     * the counts and the praiser strip locally. A praise posts to the article path with no body; a
     * cancel posts hearid as the query id.
     */
    public void isPraise(boolean isPraise) {
        if (isPraise) {
            HttpRestClient restClient = new HttpRestClient(this);
            restClient.postJSON("app/praise/article/" + travelID, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(TAG, "点赞成功   " + response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        PraiseBean praise = GetPraiseData(response);
                        // praise.id is stored as hearid, because the cancel request sends hearid
                        // as the id. GetPraiseData returns null when "data" is missing.
                        if (praise != null) {
                            hearid = praise.id;
                        }
                        String num = travel_commentPraise_num.getText().toString();
                        // The new count is the shown praise count plus one; a shown "3" becomes 4
                        // in both like-count views.
                        int lnum = Integer.valueOf(num.replaceAll("\\D", "")) + 1;
                        travel_comment_likenum.setText(lnum + "");
                        travel_commentPraise_num.setText(lnum + "");
                        if (praise != null) {
                            praiseAdapter.AddItem(praise);
                        }

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.i(TAG, " 失败");
                    if (errorResponse != null) {
                        String msg = null;
                        try {
                            msg = errorResponse.getString("errorReason");
                            Utiles.ShowToast(Travel_comment_page.this, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            HttpRestClient httpRestClient = new HttpRestClient(this);
            // The cancel sends the praise record id in hearid, so it depends on a header load or
            // an earlier praise having set that id.
            httpRestClient.post("app/praise/article?id=" + hearid, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(TAG, "取消成功");
                    if (Utiles.ResponseIsSuccessd(response)) {
                        Utiles.ShowToast(Travel_comment_page.this, "取消成功");
                        // The strip item is removed by hearid before hearid is reset to 0, because
                        // the removal needs the id.
                        praiseAdapter.removeItem(hearid);
                        String num = travel_commentPraise_num.getText().toString();
                        // The cancel lowers the shown count by one, so "4" becomes 3.
                        int nnum = Integer.valueOf(num.replaceAll("\\D", "")) - 1;
                        travel_comment_likenum.setText(nnum + "");
                        travel_commentPraise_num.setText(nnum + "");
                        hearid = 0;
                        heartCheck.setChecked(false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.i(TAG, " 取消失败");
                    if (errorResponse != null) {
                        try {
                            String msg = errorResponse.getString("errorReason");
                            Utiles.ShowToast(Travel_comment_page.this, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Takes the new praise id from the response's "data" and fills the praiser's id, picture and
     * name from the locally stored user info, each read in its own try. It returns null when
     * "data" is missing.
     */
    private PraiseBean GetPraiseData(JSONObject response) {
        PraiseBean praiseBean = null;
        JSONObject object = null;
        try {
            object = response.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (object != null) {
            praiseBean = new PraiseBean();
            try {
                praiseBean.id = object.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject person = MainApplication.getInstance().getUserInfo();
            try {
                praiseBean.personid = person.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                praiseBean.autherPic = person.getString("userPic");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                praiseBean.nickName = person.getString("nickName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return praiseBean;
    }

    /**
     * Runs both when the box gains and when it loses focus. Either way it clears the hint,
     * including a reply hint set by onItemOnClick, and hides the soft keyboard.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {//焦点监听事件
        switch (v.getId()){
            case R.id.comment_hreat_editText :
                commentEdit.setHint("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0); //强制隐藏键盘
                break;
        }
    }
}
