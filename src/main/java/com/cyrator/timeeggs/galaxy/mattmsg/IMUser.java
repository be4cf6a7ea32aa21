/*
 * Holds one conversation entry for the user list: the other user, their latest message, a top
 * flag, an unread count, and a database id that stays -1 until setDBID is called.
 */
package com.cyrator.timeeggs.galaxy.mattmsg;

import com.cyrator.timeeggs.galaxy.user.model.JTUser;

public class IMUser {

    private static final String TAG = "IMUser";
    private long mDBID=-1;
    private int mUserid=-1;
    private JTUser mUser=null;
    private MQTTMessage mQttMessage=null;
    /**
     * Stored as an int option through setIstop; the shown code never interprets its values.
     */
    private int isTop=0;
    private int unreadCount=0;

    public IMUser(int userid, JTUser user) {
        mUserid=userid;
        mUser=user;
    }
    public void setMsg(MQTTMessage msg){
        mQttMessage=msg;
    }
    public void setUnreadCount(int count){
        unreadCount=count;
    }
    public int getUnreadCount(){
        return unreadCount;
    }

    public void setIstop(int option) {
        isTop=option;
    }
    public int getIstop(){
        return isTop;
    }

    public void setDBID(long id){
        mDBID=id;
    }

    public long getDBID() {
        return mDBID;
    }

    public JTUser getUser() {
        return mUser;
    }

    public MQTTMessage getMsg() {
        return mQttMessage;
    }

}
