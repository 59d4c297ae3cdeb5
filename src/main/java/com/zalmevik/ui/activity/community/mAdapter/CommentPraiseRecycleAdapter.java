/*
 * Shows the avatars of users who gave a like, one round image per PraiseBean, and opens a tapped
 * user's homepage unless it is the viewer's own. SetData swaps in a whole new list, AddItem puts a
 * new like at the top and shows a toast, and removeItem deletes one like by its id. Every bind
 * also records in the praise map the position at which that like id was last bound.
 */
package com.zalmevik.ui.activity.community.mAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalmevik.R;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.community.travelBean.PraiseBean;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.ext.widgets.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 点赞列表适配器，用于查看所有的点赞信息
 */

public class CommentPraiseRecycleAdapter extends RecyclerView.Adapter<CommentPraiseRecycleAdapter.mViewHolder>
{
    private Context context;
    /**
     * Starts empty so getItemCount and the add and remove methods work when the constructor
     * receives null.
     */
    private List<PraiseBean> praiseList=new ArrayList<>();

    private String TAG="CommentPraiseRecycleAdapter  ";
    private HashMap<Integer,Integer> praise=new HashMap<>();

    public CommentPraiseRecycleAdapter(Context context,@Nullable List<PraiseBean> data)
    {
        this.context=context;
        if(data!=null)
        {
            // The caller's list is kept, not copied, so AddItem and removeItem change that same
            // list.
            praiseList=data;
        }

    }
    public void SetData(List<PraiseBean> newdata)
    {
        Log.i(TAG," 更新的数据大小  "+newdata.size());
        // Replaces the list by reference and redraws every row.
        praiseList=newdata;
        notifyDataSetChanged();
    }

    @Override
    public mViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =View.inflate(context,R.layout.comment_praiselist_item,null);
        return new mViewHolder(view);
    }

    @Override
    public void onBindViewHolder(mViewHolder holder, int position) {
        final PraiseBean praiseData=praiseList.get(position);
        Glide.with(context).load(praiseData.autherPic)
                .asBitmap()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .placeholder(R.drawable.defaultportrait)
                .into(holder.imageView);

        holder.imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                        // The numeric person id becomes a string here, because toHisHome compares
                        // it with the string from Utiles.GetPersonId.
                        toHisHome(""+praiseData.personid);

            }
        });
        // Maps like id to the row position it was last bound at; a rebind overwrites the earlier
        // entry.
        praise.put(praiseData.id,position);

    }
    public void  toHisHome(String id)
    {
        String pid=Utiles.GetPersonId();
        // A viewer who is not logged in (pid null) always opens the page; a logged-in user tapping
        // their own avatar stays here.
        if(pid==null || !(id.equals(pid))) {
            Intent intent = new Intent();
            intent.setClass(context, Person_OtherHomepage.class);
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            intent.putExtras(bundle);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing homepage instance in the task and clears
            // the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }
    @Override
    public int getItemCount() {
        return praiseList.size();
    }

    public void removeItem(int id)
    {
        // The row is looked up in the list itself, so a row not bound yet is found too; the int
        // index selects remove(int), not remove(Object).
        int index=-1;
        // If two likes share the id, the later one wins; for example, matches at 1 and 4 give
        // index 4.
        for (int i=0;i<praiseList.size();i++) if (praiseList.get(i).id==id) index=i;
        if (index<0) return;
        praiseList.remove(index);
        notifyItemRemoved(index);
    }

    public void AddItem(PraiseBean newPraise)
    {
        // Inserting at 0 and notifying only that position animates the new avatar in at the front.
        praiseList.add(0,newPraise);
        notifyItemInserted(0);
        Utiles.ShowToast(context,"点赞成功");

    }

    class mViewHolder extends RecyclerView.ViewHolder
    {
        public CircleImageView imageView ;
        public mViewHolder(View itemView) {
            super(itemView);
            imageView=(CircleImageView)itemView.findViewById(R.id.comment_praise_userimg);
        }
    }
}
