/*
 * Pop-up menu fragment with three image buttons. A click opens the matching screen (new chapter,
 * travel notes or camera), hides the menu view, and toggles the checkbox held by Main.bottombar.
 * The fragment itself is the click listener for all three images, wired in initView right after
 * inflation.
 */
package com.zalmevik.ui.frameModule;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.core.framework.ZalmeVikFragment;
import com.zalmevik.ui.activity.community.AddTravel_chapters;
import com.zalmevik.ui.activity.community.AddTravel_notes;
import com.zalmevik.ui.activity.community.CameraActivity;

public class MoreMenuView extends ZalmeVikFragment implements View.OnClickListener {
    private View moremenu;
    private ImageView mro_menu_new_record,mro_menu_browse_record,mro_menu_camera;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout params and the fragment
        // manager adds the view.
        moremenu = inflater.inflate(R.layout.more_menu_pager, container, false);
        this.initView();
        return moremenu;

    }
    /**
     * Must run after moremenu is set, because all three images are looked up inside that view.
     */
    private void initView(){
        mro_menu_new_record = (ImageView) moremenu.findViewById(R.id.mro_menu_new_record);
        mro_menu_browse_record = (ImageView) moremenu.findViewById(R.id.mro_menu_browse_record);
        mro_menu_camera = (ImageView) moremenu.findViewById(R.id.mro_menu_camera);

        mro_menu_new_record.setOnClickListener(this);
        mro_menu_browse_record.setOnClickListener(this);
        mro_menu_camera.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mro_menu_new_record:
                startActivity(new Intent(getActivity().getApplicationContext(),AddTravel_chapters.class));
                // GONE hides the whole menu, so it is not showing when the user comes back.
                moremenu.setVisibility(View.GONE);
                break;
            case R.id.mro_menu_browse_record:
                startActivity(new Intent(getActivity().getApplicationContext(),AddTravel_notes.class));
                moremenu.setVisibility(View.GONE);
                break;
            case R.id.mro_menu_camera:
                startActivity(new Intent(getActivity().getApplicationContext(),CameraActivity.class));
                moremenu.setVisibility(View.GONE);
                break;
        }
        // Runs after the switch for every click, flipping the checkbox's state and firing any
        // change listener on it; Main.bottombar must already be set or this throws
        // NullPointerException.
        Main.bottombar.getCheckBok().toggle();
    }

}
