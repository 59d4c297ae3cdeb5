/*
 * Shows a list of MainDataBean items as rows in one of two layouts, picked by the data type passed
 * with each update. getView inflates a row once and keeps its child views in a holder stored as
 * the view's tag. It then hands that holder to one of two binders according to DataType. Both
 * binders load a cover picture and an avatar through Glide, sized to the screen width by
 * width/1.8, and make taps open a detail page or a person's home page. Until upData runs, the list
 * is empty and the type is 0, which selects the non-main binder.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.community.Community_travelDetails_page;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.bean.ImageBean;
import com.zalmevik.ui.bean.MainDataBean;
import com.zalmevik.ui.bean.Main_comentesBean;
import com.zalmevik.ui.bean.PersonView;
import com.zalmevik.ui.ext.widgets.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MainPagerListAdapter extends BaseAdapter {
    private String Tag="MainPagerListAdapter  ";
    //首页数据类型
    public final static int MAINDATA=1,FOOTDATA=2;
    /**
     * Starts empty, so getCount returns 0 before the first upData call.
     */
    private List<MainDataBean> datas=new ArrayList<>();
    private   Context context;
    private  int screenWidth ;
    private int screenHeigh;
    /**
     * MAINDATA selects SetMainData; any other value, including FOOTDATA and the initial 0, goes to
     * setOtherData.
     */
    private int DataType=0;
    /**
     * Loading placeholder built once in the constructor and shared by every cover image load.
     */
    private  Drawable drawable;
    private boolean scrollState=false;

    /**
     * Display metrics are read once here. screenWidth sets the Glide target size: on a 1080 px
     * wide screen covers load at 1080 x 600, since 1080/1.8 = 600.
     */
    public MainPagerListAdapter(Context context, WindowManager windowManager ){
       this.context=context;
        DisplayMetrics dm=new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth=dm.widthPixels;
        screenHeigh=dm.heightPixels;
        drawable=Utiles.loaddingToDrawable(context, R.drawable.loadingimg,windowManager);
    }
    /**
     * Keeps the caller's list object itself, so later changes to it show only after another
     * notifyDataSetChanged. One DataType applies to every row.
     */
    public void upData(List<MainDataBean> datas,int DataType){
        this.datas=datas;
        this.DataType=DataType;
            notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids are not stable when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHodler viewHodler;
        // Only a freshly inflated row looks up its child views. Recycled rows get the holder back
        // from the tag, which is why each binder must reset every view it may have changed.
        if (convertView==null){
            Log.i(Tag,"初始化条目");
            viewHodler=new ViewHodler();
            convertView=View.inflate(context, R.layout.main_list_item,null);
            viewHodler.mP_item_backgroud= (ImageView) convertView.findViewById(R.id.mP_item_backgroud);
            viewHodler.mP_Muser_img= (CircleImageView) convertView.findViewById(R.id.mP_Muser_img);
            viewHodler.mP_comment_User_img= (CircleImageView) convertView.findViewById(R.id.mP_comment_User_img);
            viewHodler.mP_concern_num= (TextView) convertView.findViewById(R.id.mP_concern_num);
            viewHodler.mP_comment_num= (TextView) convertView.findViewById(R.id.mP_comment_num);
            viewHodler.mP_like_num= (TextView) convertView.findViewById(R.id.mP_like_num);
            viewHodler.pic_count=(TextView)convertView.findViewById(R.id.mP_pic_num);
            viewHodler.mUser_title= (TextView) convertView.findViewById(R.id.mP_Muser_name);
            viewHodler.mUser_name=(TextView)convertView.findViewById(R.id.mP_Muser_comment);
            viewHodler.cUser_name=(TextView)convertView.findViewById(R.id.mP_comment_user_name);
            viewHodler.cUser_comments=(TextView)convertView.findViewById(R.id.mP_comment_user_comment);
            viewHodler.comment_layout=(RelativeLayout)convertView.findViewById(R.id.comment_layout);
            viewHodler.location_layout=(RelativeLayout)convertView.findViewById(R.id.mainpersion_layout);
            viewHodler.time_layout=(LinearLayout)convertView.findViewById(R.id.main_persion_create_time_layout);
            viewHodler.right_seeCount=(LinearLayout)convertView.findViewById(R.id.right_seeCount);
            viewHodler.endTiemText=(TextView)convertView.findViewById(R.id.main_persion_create_time_Text);
            viewHodler.Location_text=(TextView)convertView.findViewById(R.id.Main_item_Location_name);
            convertView.setTag(viewHodler);
        }else viewHodler= (ViewHodler) convertView.getTag();
        switch (DataType){
            case MAINDATA:SetMainData(viewHodler,position);break;
            default:setOtherData(viewHodler,position);
        }
        return convertView;
    }

    /**
     * Binds a non-main item. Cover, comment count and like count come from the item's first image,
     * and only end time and address are optional extras.
     */
    private void setOtherData(ViewHodler viewHodler, int position) {
        final MainDataBean itemD=datas.get(position);
        //设置图片资源
        ImageBean imgdata=itemD.images.get(0);
        // If the first entry is null, no load or click listener is set here, so the row keeps
        // whatever its recycled view showed.
        if (imgdata!=null){
            Glide.with(context).load(imgdata.path).override(screenWidth, (int) (screenWidth/1.8)).skipMemoryCache(false).centerCrop().placeholder(drawable).diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHodler.mP_item_backgroud);
            viewHodler.mP_item_backgroud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // This layout opens the detail page by articleId, while the main layout
                        // uses id.
                        jumpToDetail(""+itemD.articleId);
                }});
        }
        final PersonView userD=itemD.personView;
        Glide.with(context).load(userD.userPic).asBitmap().skipMemoryCache(false).placeholder(R.drawable.defaultportrait).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(viewHodler.mP_Muser_img);
        viewHodler.mP_Muser_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toHisHome(""+itemD.personId);
            }
        });
        //隐藏右侧数据
        viewHodler.right_seeCount.setVisibility(View.INVISIBLE);
        // The counts come from the first image; with no image they show 0.
        viewHodler.mP_comment_num.setText(""+(imgdata==null?0:imgdata.commentCount));
        viewHodler.mP_like_num.setText(""+(imgdata==null?0:imgdata.praiseCount));
        // Cleared because a row recycled from a main-type binding would otherwise keep its old
        // title.
        viewHodler.mUser_title.setText("");
        viewHodler.mUser_name.setText("By："+itemD.personView.nickName);
        viewHodler.pic_count.setVisibility(View.INVISIBLE);
        // The time block is shown only for a non-null, non-empty endTime. Otherwise it is GONE so
        // the row collapses.
        if (itemD.endTime!=null&&!"".equals(itemD.endTime)){
            viewHodler.time_layout.setVisibility(View.VISIBLE);
            viewHodler.endTiemText.setText(itemD.endTime);
        }else viewHodler.time_layout.setVisibility(View.GONE);
        if (itemD.address!=null&&!"".equals(itemD.address)){
            viewHodler.location_layout.setVisibility(View.VISIBLE);
            viewHodler.Location_text.setText(itemD.address);
        }else viewHodler.location_layout.setVisibility(View.GONE);
        // The comment preview is never shown in this layout.
        viewHodler.comment_layout.setVisibility(View.GONE);
    }

    /**
     * Binds a main item: cover from picPath, all counts from the item itself, and at most one
     * comment preview.
     */
    private void SetMainData(ViewHodler viewHodler, int position) {
        final MainDataBean itemD=datas.get(position);
        //隐藏地点和时间
        viewHodler.time_layout.setVisibility(View.GONE);
        viewHodler.location_layout.setVisibility(View.GONE);
        Glide.with(context).load(itemD.picPath).skipMemoryCache(false).placeholder(drawable).diskCacheStrategy(DiskCacheStrategy.ALL).override(screenWidth, (int) (screenWidth/1.8)).centerCrop().into(viewHodler.mP_item_backgroud);
        viewHodler.mP_item_backgroud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToDetail(""+itemD.id);
            }});

        final PersonView userD=itemD.personView;
        Glide.with(context).load(userD.userPic).asBitmap().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.defaultportrait).centerCrop().into(viewHodler.mP_Muser_img);
        viewHodler.mP_Muser_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toHisHome(""+itemD.personId);
            }
        });

        // Made visible again because setOtherData hides it.
        viewHodler.right_seeCount.setVisibility(View.VISIBLE);
        viewHodler.mP_concern_num.setText(""+itemD.seeCount);
        viewHodler.mP_comment_num.setText(""+itemD.commentCount);
        viewHodler.mP_like_num.setText(""+itemD.praiseCount);
        viewHodler.pic_count.setVisibility(View.VISIBLE);
        // For example, an imageCount of 5 shows "5 图".
        viewHodler.pic_count.setText(itemD.imageCount+" 图");
        viewHodler.mUser_title.setText(itemD.title);
        viewHodler.mUser_name.setText("By："+itemD.personView.nickName);
        // Only the first comment is previewed. A null or empty list hides the whole section.
        if (itemD.comments==null||itemD.comments.size()<=0)
            viewHodler.comment_layout.setVisibility(View.GONE);
        else {
            viewHodler.comment_layout.setVisibility(View.VISIBLE);
            final Main_comentesBean comment=itemD.comments.get(0);
            Glide.with(context).load(comment.autherPic).asBitmap().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.defaultportrait).centerCrop().into(viewHodler.mP_comment_User_img);
            viewHodler.mP_comment_User_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Tapping the comment avatar opens the comment author's home page, keyed
                        // by comment.author.
                        toHisHome(""+comment.author);
                }
            });
            viewHodler.cUser_name.setText(comment.userName+"：");
            viewHodler.cUser_comments.setText(comment.content);
        }
    }
    /**
     * Compares the target id with the current user's id from Utiles.GetPersonId. With ids "42" and
     * "42" nothing happens; with a null current id it always navigates.
     */
    public void toHisHome(String id){
        String pid= Utiles.GetPersonId();
        //排除相同跳转
        if (pid!=null&&id.equals(pid));
        else {
            Intent intent=new Intent();
            intent.setClass(context, Person_OtherHomepage.class);
            Bundle bundle=new Bundle();
            bundle.putString("id",id);
            intent.putExtras(bundle);
            //单一页面
            intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }
    /**
     * Opens the travel detail page and passes the given id under the key "id".
     */
    private void jumpToDetail(String id) {
        MainApplication application=MainApplication.getInstance();
        application.getUserInfo();
            Intent intent = new Intent();
            intent.setClass(context, Community_travelDetails_page.class);
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            intent.putExtras(bundle);
            context.startActivity(intent);
    }
    /**
     * Holds the child views found once per inflated row, so rebinding avoids repeated findViewById
     * calls.
     */
    class ViewHodler{
        private ImageView mP_item_backgroud;
        private CircleImageView mP_Muser_img,mP_comment_User_img;
        private TextView mP_concern_num,mP_comment_num,mP_like_num, pic_count, mUser_title,mUser_name,cUser_name,cUser_comments;
        private RelativeLayout comment_layout, location_layout;
        private LinearLayout time_layout, right_seeCount;
        private TextView endTiemText, Location_text;
    }

    /**
     * 设置滑动状态
     * @param scrollState
     */
    public void setScrollState(boolean scrollState) {
        this.scrollState = scrollState;
    }
}
