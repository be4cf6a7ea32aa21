/*
 * Extends JTUser with an optional latest timeegg. The four constructors only pass their arguments
 * on to JTUser, and the timeegg is attached later through setLastestTEG.
 */
package com.cyrator.timeeggs.galaxy.user.model;

import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import org.json.JSONObject;

public class JTUserExt extends JTUser {
    /**
     * Not read by the JSONObject constructor; it stays null until setLastestTEG is called.
     */
    private JTTimeegg lastestTEG;

    public JTUserExt(JTUser user) {
        super(user);
    }

    public JTUserExt(int userid, String aUsername) {
        super(userid, aUsername);
    }

    public JTUserExt(int userid, String aUsername, String aUserImgUrl) {
        super(userid, aUsername, aUserImgUrl);
    }

    public JTUserExt(JSONObject object) {
        super(object);
    }

    public JTTimeegg getLastestTEG() {
        return lastestTEG;
    }

    public void setLastestTEG(JTTimeegg lastestTEG) {
        this.lastestTEG = lastestTEG;
    }

    // Creation and update times of the latest timeegg, 0 without one.
    public long getTEGCreateDT() {
        return lastestTEG == null ? 0 : lastestTEG.getCreated_at();
    }

    public long getTEGUpdateDT() {
        return lastestTEG == null ? 0 : lastestTEG.getUpdated_at();
    }
}
