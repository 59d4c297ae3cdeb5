/*
 * Shows comments under a travel note, normally as a preview of the first five. The constructor,
 * and Updata when IsToAllCommentPage is false, copy at most five comments into a new list. Updata
 * with true shows the bean's full list instead. insertComment keeps the preview at five by
 * dropping the last row before adding a new one at the top. Taps on a comment's name or text ask
 * the hosting Context, through onItemOnclickInterface, to delete the viewer's own comment or reply
 * to anyone else's; a tapped avatar opens the author's homepage.
 */
package com.zalmevik.ui.activity.community.mAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.community.travelBean.CommentBean;
import com.zalmevik.ui.activity.community.travelBean.Travel_comentPageBean;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.ext.widgets.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 游记的，评论 Adapter
 */

public class Comment_RecyclerItemAdapter extends RecyclerView.Adapter<Comment_RecyclerItemAdapter.mViewHolder>{
    private Context context;
    /**
     * Null until data with at least one comment arrives; getItemCount then reports 0.
     */
    private List<CommentBean> commentList;
    //评论信息的class对象（内含一个评论数据数组）
    private Travel_comentPageBean commentBean;

    private String TAG="Comment_RecyclerItemAdapter  ";

    private onItemOnclickInterface itemOnclickInterface;


    public Comment_RecyclerItemAdapter(@Nullable Travel_comentPageBean mData, Context context)
    {
        // The bean is stored even when it is null or has no comments.
        this.commentBean=mData;
        //最多只取前5条评论
        if(mData!=null)
        {
            List<CommentBean> newList=mData.comments;
            int size=newList.size();
            // An empty comment array creates no list, so commentList stays null.
            if(size>0)
            {
                commentList = new ArrayList<>();
                // Copies min(size, 5) items; for example, 3 comments copy all 3, and 8 comments
                // copy indexes 0-4.
                for(int i=0;(i<size&& i<5);i++)
                {
                    commentList.add(newList.get(i));
                }
            }
        }
        this.context=context;
    }

    @Override
    public mViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=View.inflate(context, R.layout.travel_comment_item,null);
        return new mViewHolder(view);
    }
    public void Updata(Travel_comentPageBean newData,boolean IsToAllCommentPage)
    {
        this.commentBean=newData;
        // In preview mode, an empty array keeps the old rows instead of clearing them.
        if(!IsToAllCommentPage)
        {
            List<CommentBean> newList=newData.comments;
            int size=newList.size();
            if(size>0)
            {
                commentList = new ArrayList<>();
                for(int i=0;(i<size&& i<5);i++)
                {
                    commentList.add(newList.get(i));
                }
            }
        }else {
            // The full list is taken by reference, so inserts and removes change the bean's list.
            commentList = commentBean.comments;
        }
        notifyDataSetChanged();

    }

    /**
     * 删除一条评论，评论不在列表中时不做处理。
     */
    public   synchronized void removeComment(CommentBean deleteComment) {
        if (commentList != null) {
            int index = commentList.indexOf(deleteComment);
            // A comment not in the list (index -1) leaves the rows untouched.
            if (index != -1) {
                commentList.remove(index);
                // The item-removed notice is followed by a full redraw, so every row is bound
                // again.
                notifyItemRemoved(index);
                notifyDataSetChanged();
            }
        }
    }

    public synchronized void insertComment(CommentBean addComment)
    {
        //已有5条以上时先删掉最后一条
        if(commentList!=null && commentList.size()>4) {
            // Example: with 5 rows, the last is removed (4 rows), then the insert below brings the
            // count back to 5.
            removeComment(commentList.get(commentList.size()-1));
        }
        if(commentList==null)
        {
            commentList=new ArrayList<>();
            commentList.add(0,addComment);
        }else {
            commentList.add(0, addComment);
        }
        // Only the new top row is announced; rows below shift down by one.
        notifyItemInserted(0);
    }

    @Override
    public void onBindViewHolder(mViewHolder holder, int position) {

        final CommentBean comment=commentList.get(position);

        if(comment.replyAuthorId==0)
        {
            holder.username.setText(comment.userName+"："); //加了个冒号
            holder.coment_reply.setVisibility(View.GONE);
            holder.reply_otherName.setVisibility(View.GONE);
        }else {
            holder.coment_reply.setVisibility(View.VISIBLE);
            holder.reply_otherName.setVisibility(View.VISIBLE);
            holder.username.setText(comment.userName);
            holder.reply_otherName.setText(comment.replyPersonName+"：");//加了个冒号
        }
        holder.comment.setText(comment.content);
        holder.commenttime.setText(comment.crtTime);
        // Stores the comment bean on the row view for code that reads the view's tag.
        holder.itemView.setTag(comment);

        Glide.with(context).load(comment.autherPic)
                .asBitmap()
                .skipMemoryCache(false)
                .placeholder(R.drawable.defaultportrait)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(holder.userimg);
        holder.userimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toHisHome(""+comment.author);
            }
        });

        holder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Utiles.isFastClick()) {
                    // Login here is judged by MainApplication's user info, while the text tap
                    // below checks Utiles.GetPersonId.
                    JSONObject user = MainApplication.getInstance().getUserInfo();
                    String id=Utiles.GetPersonId();
                    if (user != null) {
                        // A match with the author asks the host to delete; any other author gets a
                        // reply.
                        if (Integer.valueOf(id) == comment.author)
                        {
                            if(context instanceof onItemOnclickInterface)
                                ((onItemOnclickInterface)context).onDeleteComment(v,comment);
                        } else {
                            if(context instanceof onItemOnclickInterface)
                                ((onItemOnclickInterface)context).onItemOnClick(v,comment,true);
                        }
                    } else {
                        Utiles.ShowToast(context, "登陆后才能回复他人");
                    }
                }
            }
        });

        holder.comment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String person = Utiles.GetPersonId();
                if (person != null) {
                    // Same routing as the name tap, but without the fast-click check.
                    if (comment.author == Integer.valueOf(person)) {
                        if(context instanceof onItemOnclickInterface)
                            ((onItemOnclickInterface)context).onDeleteComment(v,comment);
                    } else {

                        if(context instanceof onItemOnclickInterface)
                            ((onItemOnclickInterface)context).onItemOnClick(v,comment,true);

                    }
                } else {
                    Utiles.ShowToast(context, "请先登录");
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return commentList==null?0:commentList.size();
    }

    public void  toHisHome(String id)
    {
        // A viewer who is not logged in always opens the page; the viewer's own id does not.
        String pid=Utiles.GetPersonId();
        if(pid==null || !(id.equals(pid))) {
            Intent intent = new Intent();
            intent.setClass(context, Person_OtherHomepage.class);
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }
    class mViewHolder extends RecyclerView.ViewHolder
    {
        CircleImageView userimg;
        TextView username,comment,commenttime,coment_reply,reply_otherName;

        public mViewHolder(View itemView) {
            super(itemView);
            userimg=(CircleImageView)itemView.findViewById(R.id.comment_item_userImg);
            username=(TextView)itemView.findViewById(R.id.comment_item_userName);
            comment=(TextView) itemView.findViewById(R.id.comment_item_userText);
            commenttime=(TextView)itemView.findViewById(R.id.comment_item_userTime);
            coment_reply=(TextView)itemView.findViewById(R.id.coment_reply);
            reply_otherName=(TextView)itemView.findViewById(R.id.coment_reply_otherName);
        }
    }

    /**
     * Implemented by the hosting Context; taps do nothing when the Context does not implement it.
     */
    public interface onItemOnclickInterface
    {
        void onItemOnClick(View v,CommentBean commentBean, boolean isreply);
        void onDeleteComment(View v, CommentBean commentBean);
    }
}
