/*
 * Runs a radar screen that finds nearby people and lets the user pick some of them to invite to a
 * team. On create it draws a sweep image rotating about the screen centre, loads the user's own
 * picture and starts a loop that fetches nearby people every 3 seconds; each person not yet shown
 * is placed at a random spot in personRL. Tapping an entry or the select-all box adds or removes
 * ids in dataMap, and the complete button posts those ids as one comma-joined string to the team
 * invite endpoint. The loop runs while isQuit is false and is tracked by isPolling, so onPause,
 * onResume and close can stop and restart it without starting two loops.
 */
package com.zalmevik.ui.activity.team.findFriends;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.DragableRelativeLayoutView;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.ext.widgets.radar.SearchDevicesView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.team.location.PersonLocation;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the complete button and the person entries, and as the check
 * listener for the select-all box.
 */
public class FindFriends extends ZalmeVikActivity implements OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Holds every parsed location from every poll; it is only appended to, so later polls replay
     * earlier entries through addPerson.
     */
    List<PersonLocation> userInfoList = new ArrayList<PersonLocation>();
    private FrameLayout frameLayout;
    private boolean isAddTeam = false;
    SearchDevicesView search_device_view;
    ListView list;
    ImageView searchPointer = null;
    /**
     * Maps each shown person's id, in its original case, to its entry view, and is the set the
     * select-all box walks over.
     */
    HashMap<String, DragableRelativeLayoutView> listOfView = new HashMap<String, DragableRelativeLayoutView>();
    private RelativeLayout personRL;

    /**
     * Holds the lowercase ids already drawn; only the keys matter, and they keep a person from
     * being added twice.
     */
    private HashMap<String, String> addedPerson = new HashMap<String, String>();

    /**
     * Picks a random top-left point that keeps a box of the given size at least one box-width and
     * box-height away from each screen edge. Each screen dimension must be more than twice the box
     * size, or nextInt or the modulo throws.
     */
    public Point getRamdomPosition(int width, int height) {
        Point screenSize = getScreenSize();
        int x;
        int y;
        Random rand = new Random();
        int min = width;
        int max = screenSize.x - width;

        // Example: screen width 1080 and width 180 give min 180 and max 900, so nextInt(900) gives
        // 0..899, modulo 721 gives 0..720, and x lands in 180..900.
        x = rand.nextInt(max) % (max - min + 1) + min;
        min = height;
        max = screenSize.y - height;
        y = rand.nextInt(max) % (max - min + 1) + min;
        Point point = new Point();
        point.set(x, y);
        return point;

    }

    /**
     * Synchronized so the id check and insert happen as one step. Null input and ids seen before
     * in any letter case are ignored.
     */
    public synchronized void addPerson(PersonLocation uInfo) {
        if (uInfo != null && addedPerson.get(uInfo.getPersonId().toLowerCase()) == null) {
            addedPerson.put(uInfo.getPersonId().toLowerCase(), "");
            ImageView personicon;

            personicon = new ImageView(this);
            personicon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int width = dipToPixels(60);
            int height = dipToPixels(70);
            Point point = getRamdomPosition(width, height);
            // The entry is 60dp wide and as tall as its content, and its margins place its
            // top-left corner at the random point within personRL.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dipToPixels(60), RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(point.x, point.y, 0, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            DragableRelativeLayoutView dragableRelativeLayoutView = new DragableRelativeLayoutView(this);
            View view = ((LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.find_person_entry, null);

            ImageView iv = (ImageView) view.findViewById(R.id.iv);
            TextView tv = (TextView) view.findViewById(R.id.id);
            TextView name = (TextView) view.findViewById(R.id.name);
            tv.setText(uInfo.getPersonId());

            // A name that is the literal text "null" is not shown, so the layout's own text stays
            // in place.
            if(!"null".equals(uInfo.getName())){
                name.setText(uInfo.getName());
            }

            // Builds the picture URL from half the entry width, doubled again for the height and
            // width parts: width 180 gives imgWidth 90 and the suffix "@180h_180w_2e|90-1ci.png".
            // An odd width loses a pixel, so 181 also gives 180.
            int imgWidth = width / 2;
            new ImageDownloader(iv).execute(uInfo.getUserPic() + "@" + imgWidth * 2 + "h_" + imgWidth * 2 + "w_2e|" + imgWidth + "-1ci.png");
            dragableRelativeLayoutView.setCheck(this);
            dragableRelativeLayoutView.addView(view);
            // Keyed by the same id shown in the entry's id text, so a tap and the select-all box
            // both work on the same dataMap keys.
            listOfView.put(uInfo.getPersonId(), dragableRelativeLayoutView);
            personRL.addView(dragableRelativeLayoutView, lp);

        }
    }


    /**
     * Loads the signed-in user's picture into the given view with Picasso, using the same URL
     * suffix as the person entries, based on a 70dp size. Nothing is loaded when there is no user
     * info, and if userPic cannot be read, pic stays null and the URL starts with the text "null".
     */
    private void setPath(ImageView img) {
        JSONObject data = MainApplication.getInstance().getUserInfo();
        if (data != null) {
            Log.i("uic data ", data.toString() + "");
            String pic = null;
            if (data != null) {
                try {
                    pic = data.getString("userPic");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i("头像PIC ", " " + pic);
            }


            int imageWidth = dipToPixels(70) / 2;
            String url = pic + "@" + imageWidth * 2 + "h_" + imageWidth * 2 + "w_2e|" + imageWidth + "-1ci.png";
            Log.i("icon", "icon = " + url);
            Picasso.with(getApplicationContext()).load(url).into(img);

        }


    }

    private LinearLayout mainLL;
    private CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_friends_radar);
        mainLL = (LinearLayout) findViewById(R.id.LinearLayout1);


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras, teamId stays null and isAddTeam stays false.
            teamId = bundle.getString("id");
            isAddTeam = bundle.getBoolean("isLeader");
        }

        checkBox = (CheckBox) findViewById(R.id.all_select);

        checkBox.setOnCheckedChangeListener(this);
        search_device_view = (SearchDevicesView) findViewById(R.id.search_device_view);
        search_device_view.setWillNotDraw(false);
        list = (ListView) findViewById(R.id.device_list_view);
        TextView complete = (TextView) findViewById(R.id.complete_findfriend);
        complete.setOnClickListener(this);
        searchPointer = (ImageView) findViewById(R.id.search_pointer);

        personRL = (RelativeLayout) findViewById(R.id.personRL);


        Point point = getScreenSize();
        // The sweep image is a square whose side is half the screen diagonal, so it reaches the
        // corners as it turns. Example: 1080x1920 gives sqrt(4852800), about 2202.9, so line is
        // 1101.
        int line = (int) (Math.sqrt(point.x * point.x + point.y * point.y) / 2) ;
        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(line, line);
        // The left margin -(1101 - 540) = -561 and the top margin 960 put the image's top-right
        // corner at the screen centre (540, 960).
        parms.setMargins(0-(line-point.x/2), point.y/2, 0, 0);
        searchPointer.setLayoutParams(parms);
        RotateAnimation anim;
        // The pivot (line, 0) is that top-right corner, so the image spins about the screen
        // centre, taking 6 seconds for each full turn.
        anim = new RotateAnimation(0f, 360f, line, 0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1000 * 6);

        // The same view as searchPointer, found again by the same id.
        ImageView splash = (ImageView) findViewById(R.id.search_pointer);
        splash.startAnimation(anim);

        frameLayout = (FrameLayout) findViewById(R.id.radar_main);


        ImageView picimg = (ImageView) findViewById(R.id.mine_pic);
        setPath(picimg);
        ImageView close = (ImageView)findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAC();
            }
        });
        Log.i("leida  ", "  开始发送位置  " + teamId);
        SendMessage();
    }

    public void Search() {

    }

    /**
     * close() sets isQuit before finishing, so a reply still in flight does not schedule another
     * request.
     */
    public void closeAC(){
        setResult(RESULT_CANCELED);
        close();
        mainLL.removeAllViews();
        finish();
    }

    /**
     * 每3秒循环请求附近的人的位置，直到页面退出
     */
    private void SendMessage() {
        // Set before each request, so onResume does not start a second loop while this one is
        // still running.
        isPolling = true;
        final Handler handler = new Handler();
        Log.i("通知开始寻找位置", "");

        HttpRestClient.get("app/personLocation/near", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.i("位置  ", " " + response.toString());

                try {
                    // A missing "data" object is only logged, and the loop still schedules the
                    // next request below.
                    getArray(response.getJSONObject("data"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Success and failure both end the loop here if isQuit was set while the request
                // was in flight, and otherwise schedule another call 3000 ms later.
                isPolling = !isQuit;
                if (!isQuit) {
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            SendMessage();

                        }
                    }, 3000);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                throwable.printStackTrace();
                isPolling = !isQuit;
                if (!isQuit) {
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            SendMessage();

                        }
                    }, 3000);
                }
            }
        });
    }


    /**
     * Reads the "personLocations" array, appends every element to userInfoList, and then passes
     * the whole list to addPerson, which skips anyone already drawn. If the array is missing, the
     * error is logged and nothing changes.
     */
    private void getArray(JSONObject object) {
        JSONArray array = null;
        try {
            array = object.getJSONArray("personLocations");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (array != null) {
            Log.i("用户集合大小  ", " " + array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = null;
                try {

                    obj = (JSONObject) array.get(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An element that fails to read leaves obj null, and it is still passed to the
                // PersonLocation constructor.
                userInfoList.add(new PersonLocation(obj));
            }

            int size = userInfoList.size();
            for (int i = 0; i < size; i++) {
                addPerson(userInfoList.get(i));
            }
        }
    }

    private boolean isQuit = false;

    /**
     * True while the loop has a request or the next one pending; it ends at a reply that finds
     * isQuit set, and onResume starts it again then.
     */
    private boolean isPolling = false;

    /**
     * Sets isQuit and tells the server to close the radar; the reply is only logged.
     */
    private void close() {

        isQuit = true;

        HttpRestClient.post("app/personLocation/closeRadar", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    Log.i("清楚位置", " ...   " + response.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    Log.i("清楚位置errorResponse", " ...   " + errorResponse.toString());
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private String teamId;

    /**
     * 添加团队成员
     */
    private void addFriends() {
        // Sends a body of the form {"personIds":"a,b"} with the team id and type in the query
        // string.
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("personIds", mapToString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("URL_TEAM_INVITE", "-------" + jsonObject.toString());
        HttpRestClient client = new HttpRestClient(getApplicationContext());
        client.postJSON("app/team/invite?id=" + teamId + "&type=INVITE_NEAR", jsonObject.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("URL_TEAM_INVITE", " " + response.toString());
                // Shows a toast and finishes only when Utiles.ResponseIsSuccessd accepts the
                // reply; otherwise the screen stays open.
                if (Utiles.ResponseIsSuccessd(response)) {
                    Utiles.ShowToast(FindFriends.this, "邀请已发送……");
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with no error body shows nothing.
                if (errorResponse != null) {
                    Toast.makeText(getApplicationContext(), errorResponse.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /*
     * 警告窗提醒
     */
    public void showAlert() {
        // Shows a dialog that cannot be dismissed from outside. Its cancel handler does nothing,
        // and its exit button calls closeAC.
        new AlertDialog(this).builder().setCancelable(false)
                .setMsg("添加成功，是否停留在此页面")
                .setNegativeButton("取消",
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }
                )
                .setPositiveButton("退出",
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeAC();
                            }
                        })
                .show();
    }

    @Override
    public void onClick(View v) {
        Log.i("FindFriends", "onclick");
        switch (v.getId()) {
            case R.id.complete_findfriend:
                // Skipped when Utiles.isFastClick reports true, which limits repeated invite posts
                // from quick taps.
                if (!Utiles.isFastClick()) {
                    addFriends();
                }
                break;
            default:
                // Any other clicked view must contain check_sign and id children, as the person
                // entries do. The check mark's visibility is what marks a person as picked.
                ImageView iv = (ImageView) v
                        .findViewById(R.id.check_sign);

                String id = ((TextView) v.findViewById(R.id.id))
                        .getText().toString();
                if (iv.getVisibility() == View.GONE) {
                    iv.setVisibility(View.VISIBLE);
                    dataMap.put(id, "");
                } else {
                    iv.setVisibility(View.GONE);
                    dataMap.remove(id);
                }
        }

    }

    /**
     * Holds the picked person ids; only the keys are read, so the "" and null values stored by the
     * two selection paths act the same.
     */
    private HashMap<String, String> dataMap = new HashMap<String, String>();

    /**
     * Joins the keys with commas and adds no trailing comma: {"a","b"} gives "a,b" in HashMap
     * order, and an empty map gives "".
     */
    private String mapToString() {
        Iterator<Map.Entry<String, String>> iter = dataMap.entrySet().iterator();
        String result = "";
        while (iter.hasNext()) {

            Map.Entry entry = iter.next();
            result += entry.getKey();
            if (iter.hasNext()) {
                result += ",";
            }
        }
        return result;
    }


    /**
     * Holds data fields only: an address, ids and a UserInfo.
     */
    class UPointDat {

        public String address;

        public int id;

        public int personId;

        UserInfo personView;
    }

    class UserInfo {
        public int id;
        public String name;
        public String nickName;
        public String userPic;
    }

    /**
     * 图片远程获取类
     */
    class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public ImageDownloader(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Downloads and decodes the image on a background thread. Any exception is logged and null
         * is returned.
         */
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Log.i("url", "url=" + url);
            Bitmap mIcon = null;
            try {
                InputStream in = new URL(url).openStream();
                mIcon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }
            return mIcon;
        }

        /**
         * Runs on the UI thread, and a null result clears the image.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checks or clears every entry shown so far and updates dataMap to match. People added
        // after the box changes are not changed.
        Iterator<HashMap.Entry<String, DragableRelativeLayoutView>> iter = listOfView.entrySet().iterator();
        while (iter.hasNext()) {
            HashMap.Entry<String, DragableRelativeLayoutView> entry = iter.next();
            String key = entry.getKey();
            DragableRelativeLayoutView val = entry.getValue();
            Log.i("isChecked", "" + isChecked);
            if (isChecked) {
                val.findViewById(R.id.check_sign).setVisibility(View.VISIBLE);
                dataMap.put(key, null);
            } else {
                val.findViewById(R.id.check_sign).setVisibility(View.GONE);
                dataMap.remove(key);
            }
        }
    }


    /**
     * Holds the "isLeader" value from the starting extras.
     */
    public boolean isAddTeam() {
        return isAddTeam;
    }

    public void setIsAddTeam(boolean isAddTeam) {
        this.isAddTeam = isAddTeam;
    }

    /**
     * Pausing stops the loop after the request already in flight. Resuming clears the flag and
     * starts the loop again if it has stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isQuit = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isQuit = false;
        // If a reply is still pending, isPolling is still true; that reply sees isQuit is false
        // and schedules the next request itself, so no second loop starts.
        if (!isPolling) {
            SendMessage();
        }
    }
}
