/*
 * Holds a list of team records, each with an id, a start time, a picture path, a day count, width
 * and height, a name, and a leader with a leader id. The outer object only stores that list and
 * hands it back. Each record is an instance of the inner datas class.
 */
package com.zalmevik.ui.activity.team.javaBean;

import java.util.List;

public class Root {

    /**
     * Starts null, so getData on a fresh Root returns null until setData runs.
     */
    private List<datas> data;

    /**
     * Keeps the caller's list reference without copying it, so later changes to that list show
     * through getData.
     */
    public void setData(List<datas> datas){
        this.data = datas;
    }
    public List<Root.datas> getData(){
        return data;
    }


    /**
     * datas is a non-static inner class, so each instance needs an enclosing Root; direct creation
     * looks like root.new datas().
     */
    public class datas {

        public int id;
        /**
         * The start time stays as raw text and is never parsed here.
         */
        public String startTime;//开始时间
        public int height;
        public String userPic;//tou xiang
        public int days;
        public int width;
        public String name;
        public String leader;
        public int leaderId;

        public void setId(int id) {
            this.id = id;
        }
        public int getId(){
            return id;
        }

        public void setStartTime(String startTime){
            this.startTime = startTime;
        }
        public String getStartTime(){
            return startTime;
        }

        public void setHeight(int height){
            this.height = height;
        }
        public int getHeight(){
            return height;
        }

        public void setUserPic(String userPic){
            this.userPic=userPic;
        }
        public String getUserPic(){
            return userPic;
        }

        public void setDays(int days){
            this.days = days;
        }
        public int getDays(){
            return days;
        }

        public void setWidth(int width){
            this.width = width;
        }
        public int getWidth(){
            return width;
        }

        public void setName(String name){
            this.name = name;
        }
        public String getName(){
            return name;
        }

        public void setLeader(String leader){
            this.leader = leader;
        }
        public String getLeader(){
            return leader;
        }

        public void setLeaderId(int leaderId){
            this.leaderId = leaderId;
        }
        public int getLeaderId(){
            return leaderId;
        }

        /**
         * Fields appear in declaration order, and a null string field prints as "null".
         */
        @Override
        public String toString() {
            return "datas [id=" + id + ", startTime=" + startTime + ", height="
                    + height + ", userPic=" + userPic + ", days="
                    + days + ", width=" + width + ", name=" + name + ", leader="
                    + leader + ", leaderId=" + leaderId + "]";
        }

    }
}
