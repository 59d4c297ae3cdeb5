/*
 * Shows the chapters of a travel article as a timeline: one row per chapter, with a date marker,
 * the chapter's images stacked inside the row, and its text. UpAdapter supplies the chapters, and
 * getView binds each row through setData. setData also records in DateList and dateHashMap which
 * row first brought in each distinct date, so setDateHashMap can write a "day N" label into the
 * TextView given to setDayText. Image taps rebuild the chapter's image URLs from the raw JSON
 * passed to setPersistenceData and open a pager. seePhoto does nothing while that JSON is null.
 * Count and icon taps open a praise page for the image.
 */
package com.zalmevik.ui.activity.community.mAdapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalmevik.R;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.community.ImagePagerActivity;
import com.zalmevik.ui.activity.community.ImagePraisesPage;
import com.zalmevik.ui.activity.community.travelBean.ArticleChapterBean;
import com.zalmevik.ui.activity.community.travelBean.TravelResponseData;
import com.zalmevik.ui.bean.ImageBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelDetailsAdapter extends BaseAdapter {
    private Context context;
    private WindowManager windowManager;
    private int screenWidth;
    private int screenHeigh;
    private Drawable Bgbitmap;
    /**
     * External label set by the caller through setDayText. setDateHashMap writes into it.
     */
    private TextView DayText;
    private  TravelResponseData travelResponseData=null;
    private List<ArticleChapterBean> articleChapters=new ArrayList<>();
    private  String TAG="TravelDetailsAdapter  ";
    /**
     * Key is the 1-based row number that first showed a date; value is that date's 0-based index
     * in DateList.
     */
    private  HashMap<Integer,Integer> dateHashMap=new HashMap<>();
    /**
     * Distinct dates in the order they were first bound, which follows scrolling order, not
     * necessarily list order.
     */
    private  List<String> DateList=new ArrayList<>();
    private String persistenceData;
    /**
     * JSON text of the image array of the chapter last matched by getImages. It is forwarded to
     * the image pager.
     */
    private String imageData;
    public TravelDetailsAdapter(Context context, WindowManager windowManager){
        this.context=context;
        this.windowManager=windowManager;
        DisplayMetrics dm=new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth=dm.widthPixels;
        screenHeigh=dm.heightPixels;
        Bgbitmap= Utiles.loaddingToDrawable(context, R.drawable.loadingimg,windowManager);
    }
    /**
     * Also keeps the whole response, because toPage reads its id. DateList and dateHashMap are not
     * reset here, so entries from earlier bindings remain.
     */
    public void UpAdapter(TravelResponseData travelResponseData){
        this.travelResponseData=travelResponseData;
        this.articleChapters=travelResponseData.articleChapterViews;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return articleChapters.size() ;
    }

    @Override
    public Object getItem(int position) {
        return articleChapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHoler viewHoler;
        if (convertView==null){
            viewHoler=new ViewHoler();
            convertView=View.inflate(context, R.layout.travel_details_item,null);
            viewHoler.travel_item_start_icon=(ImageView)convertView.findViewById(R.id.travel_item_start_icon);
            viewHoler.travel_item_end_icon=(ImageView)convertView.findViewById(R.id.travel_item_start_end_icon);
            viewHoler.travel_item_start_time=(TextView)convertView.findViewById(R.id.travel_item_start_time);
            viewHoler.travle_details_content=(TextView)convertView.findViewById(R.id.travle_details_content);
            viewHoler.Travle_Images_layout=(LinearLayout)convertView.findViewById(R.id.Travle_Images_layout);
            convertView.setTag(viewHoler);
        }else viewHoler=(ViewHoler) convertView.getTag();
        // Every bind rebuilds the row completely, including its image children.
        setData(viewHoler,position);
        return convertView;
    }
    /**
     * The date of the chapter before the row being bound, taken from the list, so rows that bind
     * out of order (scrolling back up) compare against their own predecessor.
     */
    String  lastTime=null;
    /**
     * Binds one chapter: date marker, image strip, end marker and text, and records newly seen
     * dates.
     */
    private void setData(final ViewHoler viewHoler, final int item) {
        // A recycled row still holds the previous chapter's image views, so they are removed
        // before new ones are added.
        if (viewHoler.Travle_Images_layout.getChildCount()>0)   viewHoler.Travle_Images_layout.removeAllViews();
        final ArticleChapterBean chapter=articleChapters.get(item);
        String endtime=chapter.endTime;
        // The date is the text before the first space, so "A B" yields "A". endTime must contain a
        // space; otherwise indexOf returns -1 and substring throws.
        endtime =endtime.substring(0, chapter.endTime.indexOf(" "));
        //除第一项之外其余时间判断
        if (item!=0){
           lastTime=articleChapters.get(item-1).endTime.substring(0, articleChapters.get(item-1).endTime.indexOf(" "));
           // A date different from the previous chapter's shows the date with a hollow marker. The
           // same date shows a blank label with a solid marker.
           if (lastTime!=null&&!endtime.equals(lastTime)){
               // A date is recorded only the first time it is seen. With dates A, A, B bound in
               // order at rows 0 to 2, key 1 maps to 0 and key 3 maps to 1, so setDateHashMap(3)
               // shows 第2天.
               if (DateList.indexOf(endtime)==-1){
                   DateList.add(endtime);
                   int index= DateList.indexOf(endtime);
                   dateHashMap.put(item+1,index );
               }
               viewHoler.travel_item_start_time.setText(endtime);
               viewHoler.travel_item_start_icon.setImageResource(R.drawable.continue_hollow);
            }
           else {
               viewHoler.travel_item_start_time.setText("");
               viewHoler.travel_item_start_icon.setImageResource(R.drawable.continue_solid);
           }
        }else {
                // The first chapter always shows its date with the start icon.
                if (DateList.indexOf(endtime)==-1){
                    DateList.add(endtime);
                    int index= DateList.indexOf(endtime);
                    dateHashMap.put(item+1,index );
                }
                viewHoler.travel_item_start_time.setText(endtime);
                viewHoler.travel_item_start_icon.setImageResource(R.drawable.start_icon);
        }
        lastTime=endtime;

        //设置图片集合
        List<ImageBean> images=chapter.images;
        // chapter.images must be non-null, since size() is called on it directly.
        int imgSize=images.size();
        if (imgSize>0){
            for (int i = 0; i <imgSize; i++) {
                View view=View.inflate(context, R.layout.travel_detalis_item_imgview,null);
                final ImageBean imgage=images.get(i);
                ImageView bgImg=(ImageView)view.findViewById(R.id.travel_item_bgimg);
                ImageView bgImg_bottom=(ImageView)view.findViewById(R.id.travel_item_img_bottom_icon);
                Glide.with(context).load(imgage.path).override(screenWidth, (int) (screenWidth/1.8)).skipMemoryCache(false).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(Bgbitmap).into(bgImg);

               // A final copy of the loop index, so each click listener keeps its own image
               // position.
               final int finalI = i;
                bgImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the chapter id and the image's position within the chapter.
                        // seePhoto uses these to find the URL list and the starting page.
                        seePhoto(""+chapter.id,""+ finalI);
                    }
                });
                TextView commentCount=(TextView)view.findViewById(R.id.Travel_details_imgComment_num);
                TextView likeCount=(TextView)view.findViewById(R.id.Travel_details_imglike_num);
                LinearLayout detalis_item_comment_ll=(LinearLayout)view.findViewById(R.id.detalis_item_comment_ll);
                ImageView detalis_item_comment_icon=(ImageView)view.findViewById(R.id.detalis_item_comment_icon);
                ImageView detalis_item_praise_icon=(ImageView)view.findViewById(R.id.detalis_item_praise_icon);
                // All five tap targets below open the same praise page for this image.
                commentCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toPage(""+imgage.id);
                    }
                });
                likeCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toPage(""+imgage.id);
                    }
                });
                detalis_item_comment_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toPage(""+imgage.id);
                    }
                });
                detalis_item_comment_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toPage(""+imgage.id);
                    }
                });
                detalis_item_praise_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toPage(""+imgage.id);
                    }
                });
                commentCount.setText(""+imgage.commentCount);
                likeCount.setText(""+imgage.praiseCount);
                //最后一个图片显示底部图标
                if (i==imgSize-1){
                    bgImg_bottom.setVisibility(View.VISIBLE);
                }else   bgImg_bottom.setVisibility(View.GONE);
                viewHoler.Travle_Images_layout.addView(view);
            }
        }
        //设置结束页面
        if (item==articleChapters.size()-1)    viewHoler.travel_item_end_icon.setVisibility(View.VISIBLE);
        else    viewHoler.travel_item_end_icon.setVisibility(View.GONE);
        // The content holds escape sequences as literal text, such as a backslash followed by n.
        // These three replacements turn them into real newline, carriage-return and tab
        // characters, so "a\nb" in the data displays on two lines.
        String mContent=chapter.content.replace("\\n","\n");
        mContent=mContent.replace("\\r","\r");
        mContent=mContent.replace("\\t","\t");
          viewHoler.travle_details_content.setText(mContent);
    }

    /**
     * Ignored when Utiles.isFastClick reports a fast click. Sends the image id and the response's
     * id under "personId".
     */
    public void toPage(String imgId) {
        if (!Utiles.isFastClick()){
            Intent intent=new Intent();
            intent.setClass(context,ImagePraisesPage.class);
            Bundle bundle=new Bundle();
            bundle.putString("imgId",imgId);
            bundle.putString("personId",travelResponseData.id+"");
            intent.putExtras(bundle);
            intent.setFlags(intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        }
    }

    class ViewHoler{
        private ImageView travel_item_start_icon, travel_item_end_icon;
        private TextView travel_item_start_time,travle_details_content;
        private LinearLayout Travle_Images_layout;
    }
    /**
     * Parses persistenceData, takes its "articleChapterViews" array, and collects the image paths
     * of the chapter whose id equals recordId. It then opens the image browser at imgIndex.
     */
    public void seePhoto(String recordId,String imgIndex) {
        Log.i("recordId  "+recordId,"imgIndex  "+imgIndex);
        JSONObject jsonObj = null;
        JSONArray jsonArray = null;
        if (persistenceData != null) {
            try {
                Log.i("","see photo data="+persistenceData);
                jsonObj = new JSONObject(persistenceData);
                // On a parse error jsonArray stays null, so getImages returns null and no page
                // opens.
                jsonArray = jsonObj.getJSONArray("articleChapterViews");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG+"  ", "  "+jsonArray);
            List<String> listOfImages = getImages(recordId, jsonArray);

            if (listOfImages != null) {
                if (listOfImages != null) {
                    if (listOfImages.size()>-1){
                        // The paths are copied into an array because the pager receives them as a
                        // String[] extra.
                        String[] url =new String[listOfImages.size()];
                        for (int i = 0; i <listOfImages.size() ; i++) {  //将图片列表的数据计入 String【】中集合
                            url[i]= listOfImages.get(i);
                            Log.i("listOfImages---- ","  "+listOfImages.get(i));
                        }
                        // imgIndex was built from an int in setData, so this parse gives back the
                        // tapped position.
                        imageBrower(Integer.valueOf(imgIndex), url);
                    }
                }
            }
        }
    }

    /**
     * Scans every chapter and compares ids ignoring case. A later match overwrites an earlier one,
     * and per-item errors are swallowed. Returns null when no chapter matches, and sets imageData
     * as a side effect.
     */
    private List<String> getImages(String recordId, JSONArray jsonArray) {
        List<String> list = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int n = 0; n < jsonArray.length(); n++) {
                try {
                    JSONObject item = jsonArray.getJSONObject(n);
                    if (recordId.equalsIgnoreCase(item.getString("id"))) {
                        JSONArray imgs = item.getJSONArray("images");
                        imageData = imgs.toString();
                        list=getListOfImagesOriginalURL(imgs);
                    }
                } catch (Exception e) {
                }
            }
        }
        return list;

    }
    /**
     * Collects each image object's "path" in order. An entry without one is skipped through the
     * caught exception, which shifts later positions relative to the images array.
     */
    private List<String> getListOfImagesOriginalURL(JSONArray jsonArray) {
        List<String> result = new ArrayList<String>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int n = 0; n < jsonArray.length(); n++) {
                JSONObject ima = null;
                try {
                    ima = jsonArray.getJSONObject(n);
                    result.add(ima.getString("path"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;

    }

    public String getPersistenceData() {
        return persistenceData;
    }

    public void setPersistenceData(String persistenceData) {
        this.persistenceData = persistenceData;
    }


    /**
     * 浏览图片
     * @param position
     * @param urls
     */
    private void imageBrower(int position, String urls[]) {
        if (!Utiles.isFastClick()){
            Log.i("浏览图片","----");
            Intent intent = new Intent(context, ImagePagerActivity.class);
            intent.putExtra("image_urls", urls);
            intent.putExtra("image_index", position);
            intent.putExtra("imagesData",imageData);
            Log.i("","要传递的图片数据  ="+imageData);
            intent.putExtra("personId", Utiles.GetPersonId());
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intent);
        }
    }

    public TextView getDayText() {
        return DayText;
    }

    public void setDayText(TextView dayText) {
        DayText = dayText;
    }

    /**
     * Sets the day label for the 1-based row key "row" when that row first introduced a new date.
     * Keys that were never recorded leave the label unchanged.
     */
    public void setDateHashMap(int row) {
        if (dateHashMap.get(row)!=null){
            int index= dateHashMap.get(row);
            // Index 0 gives 第1天, index 1 gives 第2天. DayText must have been set, or this call
            // throws.
            DayText.setText("第"+(index+1)+"天");
        }
    }

}
