/*
 * Lists all comments of a travel note, followed by one footer row that reads "loading" or "no
 * more". getItemCount is the comment count plus one, and the last position is the footer. For
 * example, 3 comments use positions 0-2, and position 3 is the footer. Updata either replaces the
 * list or appends a loaded page; an empty page calls SetFoot instead. Taps on a comment's name or
 * text go to the hosting Context through onItemOnclickInterface: delete for the viewer's own
 * comment, reply for anyone else's. A tapped avatar opens the author's homepage.
 */
package com.zalmevik.ui.activity.community.mAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalmevik.R;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.community.travelBean.CommentBean;
import com.zalmevik.ui.activity.community.travelBean.Travel_comentPageBean;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.ext.widgets.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有评论的页面Adapter，末尾带一个底部的item
 */

public class Comment_ALL_Adapter extends RecyclerView.Adapter<Comment_ALL_Adapter.mViewHolder>{
    private Context context;
    /**
     * Null until Updata or insertComment supplies a list; getItemCount then reports 0, so not even
     * the footer is drawn.
     */
    private  List<CommentBean> commentList;
    private Travel_comentPageBean commentBean;

    private String TAG="Comment_RecyclerItemAdapter  ";
    /**
     * Chooses the footer text at bind time: SetFoot clears it, and appending a non-empty page sets
     * it again.
     */
    private boolean isMore=true;



    private static final int TYPE_NORMAL_ITEM=1;
    private  static final int TYPE_FOOT_ITEM=2;
    private RelativeLayout footControl;
    /**
     * Holds the footer view bound last, so SetFoot and the handler can change it without
     * rebinding.
     */
    private TextView footText;

    private onItemOnclickInterface itemOnclickInterface;




    /**
     * A Handler built without a Looper attaches to the thread that creates the adapter; message
     * 123 is the only one it acts on, and it hides the footer text.
     */
    Handler handler= new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==123)
            {
                footText.setVisibility(View.GONE);
            }
        }
    };

    public Comment_ALL_Adapter(@Nullable Travel_comentPageBean mData, Context context)
    {
        this.commentBean=mData;
        this.context=context;
    }

    @Override
    public mViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mViewHolder viewholder=null;
        if(viewType==TYPE_NORMAL_ITEM) {
            View view = View.inflate(context, R.layout.travel_comment_item, null);
            viewholder = new mViewHolder(view, TYPE_NORMAL_ITEM);
        }else if(viewType==TYPE_FOOT_ITEM)
        {
           View footView=View.inflate(context, R.layout.travel_allcomment_footview, null);
            viewholder = new mViewHolder(footView, TYPE_FOOT_ITEM);
        }
            return viewholder;
    }

    @Override
    public void onBindViewHolder(final mViewHolder holder, int position) {

        // Comment rows are the positions below the list size; the view type is checked as well,
        // because the holder decides which views exist.
        if(position!=commentList.size() && holder.ItemType==TYPE_NORMAL_ITEM) {

            final CommentBean comment = commentList.get(position);

            // A replyAuthorId of 0 marks a plain comment: a colon follows the author's name, and
            // the reply labels are hidden. Otherwise the row reads name, reply label, then the
            // other person's name with a colon. Recycled rows need visibility set in both
            // branches.
            if (comment.replyAuthorId == 0) {
                holder.username.setText(comment.userName+"："); //加了个冒号
                holder.coment_reply.setVisibility(View.GONE);
                holder.reply_otherName.setVisibility(View.GONE);
            } else {
                holder.coment_reply.setVisibility(View.VISIBLE);
                holder.reply_otherName.setVisibility(View.VISIBLE);
                holder.username.setText(comment.userName);
                holder.reply_otherName.setText(comment.replyPersonName+"：");//加了个冒号
            }
            holder.comment.setText(comment.content);
            holder.commenttime.setText(comment.crtTime);
            // Records which comment the holder shows, by its id.
            holder.ItemDataId=comment.id;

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
                    toHisHome("" + comment.author);
                }
            });

            holder.username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid repeat taps, as judged by Utiles.isFastClick, are ignored.
                    if(!Utiles.isFastClick()) {
                        String id = Utiles.GetPersonId();
                        if(id!=null) {
                            // The logged-in id string is parsed and compared with the author; a
                            // match asks the host to delete, and any other author gets a reply.
                            if (Integer.valueOf(id) == comment.author) {
                                // If the Context does not implement the interface, the tap does
                                // nothing.
                                if (context instanceof onItemOnclickInterface)
                                    ((onItemOnclickInterface) context).onDeleteComment(v, comment);
                            } else {
                                if (context instanceof onItemOnclickInterface)
                                    ((onItemOnclickInterface) context).onItemOnClick(v, comment, true);
                            }
                        }else
                        {
                            Utiles.ShowToast(context,"请登录");
                        }
                    }
                }
            });

            // Routes like the name tap, but without the fast-click check and with a different
            // login toast.
            holder.comment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String person = Utiles.GetPersonId();
                    if (person != null) {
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
        else if(position!=commentList.size()+1 && holder.ItemType==TYPE_FOOT_ITEM)
        {

             // Kept so SetFoot can change the text of the footer on screen.
             footText=holder.footTextView;
            // A footer hidden earlier by the handler is shown again with its new text.
            if(holder.footTextView.getVisibility()==View.GONE)
            {
                holder.footTextView.setVisibility(View.VISIBLE);
            }
            // Example: after Updata appends a page, isMore is true and the footer shows the
            // loading text; after an empty page, it shows the no-more text.
            if(isMore) {
                footText.setText("加载中...");
            }else
            {
                footText.setText("没有更多了");
            }
            // The footer text is hidden two seconds after it is shown.
            handler.sendEmptyMessageDelayed(123,2000);
            Log.i(TAG,"我是底部视图");
        }
    }
    public void Updata(Travel_comentPageBean newData,boolean isloadMore)
    {
        this.commentBean=newData;

        // In load-more mode the new page is appended; otherwise the list is replaced.
        if(isloadMore)
        {
            int size=commentList.size()-1;

            // An empty page leaves the list unchanged and only switches the footer, so no redraw
            // is requested.
            if(commentBean.comments.size()==0)
            {
                SetFoot();
                //让Adapter显示一个没有更多访问的操作
                return;
            }
            // Appends the new comments after the existing ones and redraws all rows, including the
            // footer.
            commentList.addAll(commentBean.comments);
            isMore=true;
            notifyDataSetChanged();
        }else {
            // Takes the bean's list by reference, so later inserts and removes change it too.
            commentList = commentBean.comments;
            notifyDataSetChanged();
        }
        Log.i(TAG," 设置了数据");
    }

    /**
     * 只需要更新删除数据的条目，不需要所有条目都更新一下。
     */
    public   synchronized void removeComment(CommentBean deleteComment)
    {
        // Finds the row with CommentBean's equals and removes only that row, with its animation.
        int index=commentList.indexOf(deleteComment);
        commentList.remove(index);
        notifyItemRemoved(index);
    }
    /**
     * Adds at the top, creating the list if no data has arrived yet, then redraws everything.
     */
    public synchronized void insertComment(CommentBean addComment)
    {
        if(commentList==null)
        {
            commentList=new ArrayList<>();
            commentList.add(0,addComment);
        }else {
            commentList.add(0, addComment);
        }
            notifyDataSetChanged();

    }
    @Override
    public int getItemCount()
    {
        return commentList==null?0:(commentList.size()+1);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the footer; for example, with a count of 4, position 3 is the
        // footer and 0-2 are comments.
        return getItemCount()==(position+1)?TYPE_FOOT_ITEM:TYPE_NORMAL_ITEM;
    }
    class mViewHolder extends RecyclerView.ViewHolder {
        CircleImageView userimg;
        TextView username, comment, commenttime, coment_reply, reply_otherName;
        int ItemDataId;
        RelativeLayout footRelativeLayout;
        TextView footTextView;
        TextView testview;
        /**
         * Fixed when the holder is built, and it matches the view type RecyclerView requested.
         */
        int ItemType;
        public mViewHolder(View itemView, int type) {
            super(itemView);
            ItemType=type;
            if (type == TYPE_NORMAL_ITEM) {
                userimg = (CircleImageView) itemView.findViewById(R.id.comment_item_userImg);
                username = (TextView) itemView.findViewById(R.id.comment_item_userName);
                comment = (TextView) itemView.findViewById(R.id.comment_item_userText);
                commenttime = (TextView) itemView.findViewById(R.id.comment_item_userTime);
                coment_reply = (TextView) itemView.findViewById(R.id.coment_reply);
                reply_otherName = (TextView) itemView.findViewById(R.id.coment_reply_otherName);
            }else if(type==TYPE_FOOT_ITEM)
            {
                footTextView=(TextView)itemView.findViewById(R.id.allcomment_footText);
            }
        }
    }
    /**
     * Updates a footer already on screen at once; otherwise the cleared isMore sets the text at
     * the next bind.
     */
    public void SetFoot(){
        Log.i(TAG,"没有更多了");
        isMore=false;
        if(footText!=null) {
            footText.setText("没有更多了");
        }

    }

    /**
     * Opens another user's homepage; it does nothing when the id is the logged-in user's own.
     */
    public  void  toHisHome(String id)
    {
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

    /**
     * Implemented by the hosting Context; the adapter calls it only after an instanceof check.
     */
    public interface onItemOnclickInterface
    {
        void onItemOnClick(View v,CommentBean commentBean, boolean isreply);
        void onDeleteComment(View v,CommentBean commentBean);
    }

}
