/*
 * Lists the comments on one article whose id comes from the intent, and loads further pages as the
 * list is scrolled to its bottom. The user can post a comment or a reply, delete a comment, and
 * set or cancel a praise. The HTTP callbacks parse each response into commentData and send a
 * message code to handler, which updates the adapter and the praise checkbox. isReplyOther and
 * ReplyId carry the reply target from a tapped item to the next send, and hearid carries the
 * praise record id from loading or praising to cancelling. isLoadingMore makes sure only one page
 * request is pending at a time.
 */
package com.zalmevik.ui.activity.community;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.zalmevik.ui.activity.community.mAdapter.Comment_ALL_Adapter;
import com.zalmevik.ui.activity.community.travelBean.CommentBean;
import com.zalmevik.ui.activity.community.travelBean.Travel_comentPageBean;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部评论页面
 */
public class Trave_AllComment_page extends ZalmeVikActivity implements View.OnClickListener, Comment_ALL_Adapter.onItemOnclickInterface, View.OnFocusChangeListener {
    private RecyclerView commentRecyView;
    private Comment_ALL_Adapter allcommentAdapter;
    private static final int COMMENTDATASUCCESS = 1;//评论数据获取成功
    private static final int LOADINGMROE_SUCCESS = 2;//加载更多
    private static final int DATAISEMPTY = -1;//数据为空
    private String TAG = "Trave_AllComment_page  ";
    private EditText EditComment;
    /**
     * Each parse replaces this with the latest page only, which is what the scroll listener reads
     * to find the next page's start.
     */
    private Travel_comentPageBean commentData;
    private String TravelId = null;
    /**
     * Set from the page's isPraise field or from a praise response, and reset to 0 after a cancel;
     * it is the id sent when cancelling.
     */
    private int hearid;//点赞ID
    private boolean isReplyOther = false;//false 是回复  true是回复评论
    private CheckBox heartBox;
    private int ReplyId;//对方的ID
    private LinearLayoutManager mLayoutManager;
    /**
     * Set in LoadMore and cleared in every callback of that request.
     */
    private boolean isLoadingMore = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_all_commentpag);
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            TravelId = b.getString("id");
        }
        // initView must run first so the adapter and checkbox exist before any response reaches
        // the handler.
        initView();
        initdata();//获取 评论数据
    }

    /**
     * 获取评论数据
     */
    private void initdata() {
        // With no "id" extra, nothing is requested and the list stays as the adapter built it.
        if (TravelId != null) {
            RequestParams rp = new RequestParams();
            rp.put("id", TravelId);
            HttpRestClient.get("app/comment/article" , rp, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(TAG,"  "+response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        JSONObject object = null;
                        try {
                            object = response.getJSONObject("data");
                            JSONArray array = object.getJSONArray("comments");
                            // An empty first page goes straight to DATAISEMPTY, so the adapter
                            // shows its footer and nothing is parsed.
                            if(array.length() == 0){
                                handler.sendEmptyMessage(DATAISEMPTY);
                            }else
                                GsonData(object.toString(),false);
                        } catch (JSONException e) {
                            // A malformed body is only printed; no message is sent, so the list is
                            // left unchanged.
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.i(TAG,"请求失败");
                }
            });
        }

    }
    //处理返回数据
    private void  GsonData(@Nullable String json,boolean isLoadingMore){
        // Null comes from the load-more path when it has no data object; it shows the footer.
        if(json == null){
            handler.sendEmptyMessage(DATAISEMPTY);
        }else {
            Log.i(TAG,"GsonData "+json);
            // Overwrites commentData, so after a load-more it holds only the new page, not the
            // whole list.
            commentData = GsonAnalize.getJsonParseBean(json, Travel_comentPageBean.class);
            // A load-more page skips the empty check and is always handed to the adapter in append
            // mode.
            if(isLoadingMore)
                handler.sendEmptyMessage(LOADINGMROE_SUCCESS);
            else{
                if(commentData.comments.size() == 0){
                    handler.sendEmptyMessage(DATAISEMPTY);
                }else
                    handler.sendEmptyMessage(COMMENTDATASUCCESS);
            }

        }
    }
    /**
     * 控件初始化
     */
    private void initView() {
        //返回按钮
        ImageView back = (ImageView) findViewById(R.id.commentall_back_top);
        back.setOnClickListener(this);
        //热心值
        heartBox = (CheckBox) findViewById(R.id.commentAll_hreat_checkbox);
        heartBox.setOnClickListener(this);
        EditComment = (EditText) findViewById(R.id.commentAll_editText);
        EditComment.setOnFocusChangeListener(this);
        EditComment.setOnClickListener(this);
        //发送评论
        TextView sendComment = (TextView) findViewById(R.id.commentAll_sendBotton);
        sendComment.setOnClickListener(this);

        commentRecyView = (RecyclerView) findViewById(R.id.commentall_recyclerView);  //获取对应的RecyclerView
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        commentRecyView.setLayoutManager(mLayoutManager);
        commentRecyView.setHasFixedSize(true);    //使RecyclerView保持固定的大小,这样会提高RecyclerView的性能
        commentRecyView.setItemAnimator(new DefaultItemAnimator());    //设置ItemAnimator
        commentRecyView.addItemDecoration(new CommentItemDecoration(4));//添加分割线
        commentRecyView.setAnimation(null);
        // Touching the list cancels any pending reply: the hint, isReplyOther and ReplyId are
        // cleared. Returning false lets the RecyclerView still scroll.
        commentRecyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                commentRecyView.setFocusable(true);
                commentRecyView.setFocusableInTouchMode(true);
                commentRecyView.requestFocus();
                EditComment.setHint("");
                isReplyOther = false;
                ReplyId = 0;
                return false;
            }
        });
        // The adapter starts with no data and is filled later through Updata from the handler.
        allcommentAdapter = new Comment_ALL_Adapter(null,this);
        commentRecyView.setAdapter(allcommentAdapter);
        //设置RecyclerView滚动事件
        commentRecyView.setOnScrollListener(new RecyclerView.OnScrollListener(){
            // Updated in onScrolled so that the idle check below sees the last visible position.
            int lastVisibleItem;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //当RecyclerView滚动到底部的时候，有可能是上拉到底
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisibleItem + 1 == allcommentAdapter.getItemCount()) {
                        if (commentData != null ) {
                            int Commentlength = commentData.comments.size();
                            if(Commentlength>0) {
                                // The id of the last comment in the most recent page becomes the
                                // cursor, so the server returns the comments after it.
                                int lastid = commentData.comments.get(Commentlength - 1).id;
                                //加载更多
                                LoadMore(lastid);
                            }
                        }
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            }
        });
    }
    //加载更多
    private void LoadMore(int lastId){
        Log.i(TAG," lastId  "+lastId);
        // One page at a time: a scroll to the bottom while a page is pending asks for nothing.
        if (isLoadingMore) return;
        isLoadingMore = true;
        // Both id and lastId are put into the URL query, so no RequestParams are passed.
        HttpRestClient.get("app/comment/article?id=" +TravelId+ "&lastId=" + lastId , null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The flag is cleared before the response is checked, so a failed or empty
                    // page still allows the next scroll to retry.
                    isLoadingMore = false;
                    Log.i(TAG,"  "+response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        JSONObject object = null;
                        try {
                            object = response.getJSONObject("data");
                            if( object == null){
                                // Reports the page as empty, which shows the footer.
                                GsonData(null, false);
                            }else
                                GsonData(object.toString(),true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                isLoadingMore = false;
                Log.i(TAG,"请求失败");
            }
            // This second override handles error bodies that are not JSON, so the flag is cleared
            // on that path too.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                isLoadingMore = false;
            }
        });

    }
    //事件单击事件监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commentall_back_top:
                finish();
                break;
            case R.id.commentAll_hreat_checkbox: //热心值
                // isFastClick filters out repeated taps before any request is made.
                if (!Utiles.isFastClick()) {
                    if (Utiles.checkLogin()) {
                        // The click has already toggled the box, so isChecked is the new state:
                        // checked sends a praise, unchecked sends a cancel.
                        isPraise(((CheckBox) v).isChecked());
                    }else{
                        // Reverts the toggle when the user is not logged in, so the box does not
                        // show a praise that was never sent.
                        heartBox.setChecked(false);
                        Utiles.ShowToast(this, "请先登录");
                    }
                }
                break;
            case R.id.commentAll_sendBotton:  //发送
                if (!Utiles.isFastClick()) {
                    if (Utiles.checkLogin()) {
                        if (commentRecyView != null) {
                            // Moving focus to the list takes it from the edit text, whose focus
                            // listener then hides the keyboard.
                            commentRecyView.setFocusable(true);
                            commentRecyView.setFocusableInTouchMode(true);
                            commentRecyView.requestFocus();
                        }
                        Sendcomment();
                    }else{
                        Utiles.ShowToast(this, "请先登录");
                    }
                }
                break;
            default:
                break;
        }
    }

    private void Sendcomment(){
        JSONObject object = new JSONObject();
        try {
            // The content is trimmed; an empty result is still posted.
            object.put("content", EditComment.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A reply target is added only when an item was tapped and the list has not been touched
        // since; the id is sent as a string.
        if (ReplyId != 0 && isReplyOther) {
            try {
                object.put("replyAuthorId",""+ReplyId);  //对方人员的id
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        HttpRestClient httpRestClient = new HttpRestClient(Trave_AllComment_page.this);
        // The comment is posted as a JSON body to a path that ends with the article id.
        httpRestClient.postJSON("app/comment/article/" + TravelId, object.toString(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("response  +++",response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    // The new row is built locally from the response and inserted, so the list is
                    // not reloaded.
                    CommentBean item = createComment(response);
                    if(item != null) {
                        allcommentAdapter.insertComment(item);  //刷新列表
                        EditComment.setText("");
                        EditComment.setHint("");
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    try {
                        // Shows the server's errorReason; a failure without a JSON body shows
                        // nothing.
                        Utiles.ShowToast(Trave_AllComment_page.this, errorResponse.getString("errorReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onItemOnClick(View v, CommentBean data,boolean isReply) {
        Log.i(TAG,"点了内容");
        switch (v.getId()) {
            case R.id.comment_item_userName: //点击了姓名
            case R.id.comment_item_userText: //点击内容
                // The adapter's flag decides whether the next send is a reply; ReplyId is the
                // tapped comment's author id.
                isReplyOther = isReply;
                ReplyId = data.author;
                EditComment.setHint(" 回复 " + data.userName + ":");
                break;
            default:
                break;

        }

    }

    @Override
    public void onDeleteComment(View v, CommentBean cb) {
        // Only asks for confirmation; the delete request is sent from the dialog's positive
        // button.
        showTokenDialog(""+cb.id,cb);
    }

    private void SendComment(){
        // Builds the same body, request and response handling as Sendcomment.
        JSONObject object = new JSONObject();
        try {
            object.put("content", EditComment.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ReplyId != 0 && isReplyOther) {
            try {
                object.put("replyAuthorId",""+ReplyId);  //对方人员的id
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        HttpRestClient httpRestClient = new HttpRestClient(Trave_AllComment_page.this);
        httpRestClient.postJSON("app/comment/article/" + TravelId, object.toString(), new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("response  +++",response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    CommentBean item = createComment(response);
                    if(item != null) {
                        allcommentAdapter.insertComment(item);  //刷新列表
                        EditComment.setText("");
                        EditComment.setHint("");
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    try {
                        Utiles.ShowToast(Trave_AllComment_page.this, errorResponse.getString("errorReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Merges the server's data object with the current user's nickName, id and userPic taken from
     * the stored user info. Each field is read in its own try, so a missing key leaves that field
     * at its default and the rest are still filled. It returns null when the response has no data
     * object.
     */
    private CommentBean  createComment(JSONObject response){
        JSONObject object = null;
        try {
            object = response.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommentBean item = null;
        if(object != null) {
            item = new CommentBean();
            try {
                item.id = object.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                item.crtTime = object.getString("crtTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                item.lastUpdateTime = object.getString("lastUpdateTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                item.interactiveId = object.getInt("interactiveId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                item.content = object.getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject author = MainApplication.getInstance().getUserInfo();
            try {
                item.userName = author.getString("nickName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                item.author = author.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                item.autherPic = author.getString("userPic");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reply fields are read only while isReplyOther is still set from the tapped item.
            if (isReplyOther) {
                JSONObject person = null;
                try {
                    item.replyAuthorId = object.getInt("replyAuthorId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    person = object.getJSONObject("person");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // When "person" is missing, person stays null.
                    item.replyPersonName = person.getString("nickName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Cleared after every created comment, so the next send is a plain comment unless
            // another item is tapped; ReplyId keeps its value but is not sent without this flag.
            isReplyOther = false;
        }
        return  item;
    }

    /**
     * 删除评论提示框
     */
    public void showTokenDialog( final String commentId,final CommentBean cb) {
        // The negative button's handler is empty; only the positive button starts the delete.
        new AlertDialog(this).builder().setTitle("提示").setMsg("确定要删除吗？")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleComment(commentId,cb);
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }

    //删除评论
    private synchronized void deleComment(String cid,final CommentBean cb) {
        if (cid != null) {
            // The comment id goes in the query string and no body is sent.
            HttpRestClient.post("app/comment/delete?id="+cid, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e(TAG, " deleComment+response " + response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        Utiles.ShowToast(Trave_AllComment_page.this, "删除成功");
                        // The row is removed only after the server confirms, using the bean
                        // captured when the dialog opened.
                        if(allcommentAdapter!=null)
                            allcommentAdapter.removeComment(cb);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (errorResponse != null) {
                        try {
                            Utiles.ShowToast(Trave_AllComment_page.this, errorResponse.getString("errorReason"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }


    /**
     * Created with no looper argument while the activity is constructed, so it runs on the main
     * thread and the callbacks' message codes reach the views there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DATAISEMPTY: //数据为空
                    Log.i(TAG," 设置文字  ");
                    allcommentAdapter.SetFoot();
                    break;
                case COMMENTDATASUCCESS:
                    // A positive isPraise means the user has already praised; the same value is
                    // kept as the record id used for cancelling.
                    hearid = commentData.isPraise;
                    if(hearid>0){
                        heartBox.setChecked(true);
                    }
                    // False marks the first page; the load-more case below passes true so the
                    // adapter receives a page to add.
                    allcommentAdapter.Updata(commentData,false);

                    break;
                case LOADINGMROE_SUCCESS : //加载更多
                    allcommentAdapter.Updata(commentData,true);
                    break;
                default:
                    break;
            }
        }
    };

    public void isPraise(boolean isPraise) {//热心值
        if (isPraise) {
            // The praise is posted with no body to a path that ends with the article id.
            new HttpRestClient(this).postJSON("app/praise/article/" + TravelId, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(TAG,"点赞成功   "+response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        Utiles.ShowToast(Trave_AllComment_page.this, "点赞成功");
                        JSONObject object = null;
                        try {
                            object = response.getJSONObject("data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Stores the new praise record's id, so a later uncheck can cancel
                            // this praise.
                            hearid = object.getInt("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    Log.i(TAG," 失败");
                    if (errorResponse != null) {
                        try {
                            Utiles.ShowToast(Trave_AllComment_page.this, errorResponse.getString("errorReason"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {    //取消点赞
            HttpRestClient httpRestClient = new HttpRestClient(this);
            // Cancelling sends hearid in the query; if no id was ever stored it is 0.
            httpRestClient.post("app/praise/article?id=" + hearid,null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(TAG,"取消成功");
                    if (Utiles.ResponseIsSuccessd(response)) {
                        Utiles.ShowToast(Trave_AllComment_page.this, "取消成功");
                        // Reset only on success, so a failed cancel keeps the id for another try.
                        hearid = 0;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.i(TAG," 取消失败");
                    if (errorResponse != null) {
                        try {
                            Utiles.ShowToast(Trave_AllComment_page.this, errorResponse.getString("errorReason"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()){
            case R.id.commentAll_editText:
                Log.i(TAG," 文本输入器  "+hasFocus);
                // Runs on every focus change of the edit text, whether it gains or loses focus, so
                // the keyboard is hidden in both cases.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
        }


    }
}
