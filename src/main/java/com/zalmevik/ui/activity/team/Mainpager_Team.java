/*
 * Hosts one team page inside the activity's R.id.fg_container, picked from MainApplication's team
 * status: a leader page, a member page, or a no-team page for every other value. Child pages are
 * created once, cached in map by status tag, and then only hidden and shown. setFragment does the
 * choosing and runs from onCreateView, onActivityCreated, and whenever this page becomes visible
 * again. onHiddenChanged(true) hides every cached page, and onDestroyView removes them all and
 * clears the cache, so the next view creation builds fresh instances.
 */
package com.zalmevik.ui.activity.team;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.framework.ZalmeVikFragment;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Leader_Fragment;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Member_Fragment;

import java.util.HashMap;
import java.util.Map;

public class Mainpager_Team extends ZalmeVikFragment {

    private String Tag = "Mainpager_Team  ";
    private View teamPager;
    private FragmentManager fm;
    /**领队状态id**/
    private static final int teamInfo_Leader_Fragment_tag = 0;
    /**团员状态ID**/
    private static final int teamInfo_member_fragment_tag = 1;
    /**无团状态ID**/
    private static final int noTeamPage_tag = 2;

    /**
     * Holds at most one page per status tag. setFragment adds entries and only removeAllFragment
     * clears them, so a cached page is shown again instead of being added a second time.
     */
    private Map<Integer,ZalmeVikFragment> map = new HashMap<>();

    private Object teamId;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("Mainpager_Team","Mainpager_Team event onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.i("Mainpager_Team","Mainpager_Team event onViewStateRestored");
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i("Mainpager_Team", "Mainpager_Team event onViewCreated");
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeAllFragment();
        Log.i("Mainpager_Team", "Mainpager_Team event onDestroyView");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Mainpager_Team", "Mainpager_Team event onCreateView");
        teamPager = inflater.inflate(R.layout.main_team_page, container, false);
        // This is the activity's manager, not this fragment's child manager. The pages are
        // therefore not nested in this fragment, and hiding or destroying it does not hide or
        // remove them; hideAllFragment and removeAllFragment must do that explicitly.
        fm = getActivity().getSupportFragmentManager();//获取fragment的管理器
        setFragment();
        return teamPager;
    }

    /**
     * commitAllowingStateLoss lets removal run after the activity's state has been saved. An
     * exception is printed and swallowed, so one failed removal does not stop removeAllFragment
     * from removing the rest.
     */
    private synchronized void removeFragment(ZalmeVikFragment fragment){
        if (fragment != null){
            try {
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Clearing the map after the loop makes the next setFragment create and add new instances
     * rather than show pages that were removed.
     */
    private void removeAllFragment() {
        for (Map.Entry<Integer,ZalmeVikFragment> entry: map.entrySet()) {
            removeFragment(entry.getValue());
        }
        map.clear();

    }

    private synchronized void hideFragment(ZalmeVikFragment fragment){
        if (fragment != null) {
            fm.beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
    }

    private void hideAllFragment(){
        for (Map.Entry<Integer,ZalmeVikFragment> entry: map.entrySet()) {
            hideFragment(entry.getValue());
        }
    }


    /**
     * Does nothing unless the bottom bar item at index 2 is checked. All cached pages are hidden
     * first, then only the one matching the status is shown. Example: status is leader and the map
     * is empty, so a leader page is created, cached under tag 0 and added. A later call with the
     * same status hides it and immediately shows it again.
     */
    private void setFragment() {
        if (Main.bottombar.getListOfRectImageView().get(2).isChecked()) {
            int TeamStatu = MainApplication.getInstance().getTeamsStatu();
            Log.i(Tag, "团队状态--" + TeamStatu);
            hideAllFragment();
            if (fm == null)
                fm = getActivity().getSupportFragmentManager();

            // 1: leader, 2: member, 3: confirmed without team
            switch (TeamStatu){
                case MainApplication.TEAMS_STATU_LEADER:{
                    Log.i(Tag, "团队——领队");
                    if (map.get(teamInfo_Leader_Fragment_tag) == null){
                        TeamInfo_Leader_Fragment leader = new TeamInfo_Leader_Fragment();
                        map.put(teamInfo_Leader_Fragment_tag,leader);
                        fm.beginTransaction().add(R.id.fg_container, leader).commitAllowingStateLoss();
                    }else
                        fm.beginTransaction().show(map.get(teamInfo_Leader_Fragment_tag)).commitAllowingStateLoss();
                    break;
                }
                case MainApplication.TEAMS_STATU_MEMBER:{
                    Log.i(Tag, "团队——团员");
                    if (map.get(teamInfo_member_fragment_tag) == null){
                        TeamInfo_Member_Fragment member_fragment = new TeamInfo_Member_Fragment();
                        map.put(teamInfo_member_fragment_tag,member_fragment);
                        fm.beginTransaction().add(R.id.fg_container, member_fragment).commitAllowingStateLoss();
                    }else
                        fm.beginTransaction().show(map.get(teamInfo_member_fragment_tag)).commitAllowingStateLoss();
                    break;
                }
                case MainApplication.TEAMS_STATU_NO_TEAM:{
                    Log.i(Tag, "团队——确认无团");
                    if (map.get(noTeamPage_tag) == null){
                        NoTeamPage noTeamPage = new NoTeamPage();
                        map.put(noTeamPage_tag,noTeamPage);
                        fm.beginTransaction().add(R.id.fg_container, noTeamPage).commitAllowingStateLoss();
                    }else
                        fm.beginTransaction().show(map.get(noTeamPage_tag)).commitAllowingStateLoss();
                    break;
                }
               // Any unrecognised status falls back to the no-team page and shares its cache entry
               // with TEAMS_STATU_NO_TEAM.
               default:{
                   Log.i(Tag, "团队——defaul无团");
                   if (map.get(noTeamPage_tag) == null){
                       NoTeamPage noTeamPage = new NoTeamPage();
                       map.put(noTeamPage_tag,noTeamPage);
                       fm.beginTransaction().add(R.id.fg_container, noTeamPage).commitAllowingStateLoss();
                   }else
                       fm.beginTransaction().show(map.get(noTeamPage_tag)).commitAllowingStateLoss();
                    break;
                }

            }

        }
    }

    /**
     * Stays true until the first onPause or onHiddenChanged. This keeps the first onResume from
     * repeating the setFragment work that onCreateView and onActivityCreated already did.
     */
    private boolean isFirstVistor = true;
    @Override
    public void onResume() {
        Log.i("Mainpager_Team","Mainpager_Team event onResume isFirstVistor " + isFirstVistor);
        super.onResume();
        // Later resumes re-run the visible branch so the shown page follows any status change made
        // while paused.
        if (!isFirstVistor)
            onHiddenChanged(false);

    }

    @Override
    public void onPause() {
        Log.i("Mainpager_Team","Mainpager_Team event onPause");
        super.onPause();
        isFirstVistor = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // Becoming visible re-selects the page for the current status; becoming hidden hides every
        // page, because they live in the activity's manager and would otherwise stay on screen.
        if (!hidden) {
            Log.i("Mainpager_team", "Mainpager_team onResume ");
            setFragment();

        } else {
            Log.i("Mainpager_team", "Mainpager_team onPause ");
            hideAllFragment();
        }
        isFirstVistor = false;
    }

    @Override
    public void onDestroy() {
        Log.i("Mainpager_Team","Mainpager_Team event onDestroy");
        super.onDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i("Mainpager_Team", "Mainpager_Team event onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // This second setFragment finds the page already cached from onCreateView, so it hides it
        // and shows it again instead of adding a duplicate.
        fm = getActivity().getSupportFragmentManager();
        setFragment();


    }

}
