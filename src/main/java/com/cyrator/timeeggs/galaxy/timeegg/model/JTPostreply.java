/*
 * A reply to a post. A new reply is built on the device from the post id, the id of the reply it
 * answers (-1 when it answers the post) and its text; replies read from the server carry pr_id,
 * post_id, reply_id, author, username, img_url, content and updated_at (seconds).
 */
package com.cyrator.timeeggs.galaxy.timeegg.model;

import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.io.Serializable;

import org.json.JSONObject;

public class JTPostreply implements Serializable {

    private int pr_id = 0;
    private int post_id = 0;
    private int reply_id = -1;
    private int author = 0;
    private String username = "";
    private String img_url = "";
    private String content = "";
    private long updated_at = 0;

    public JTPostreply(int post_id, int reply_id, String content) {
        this.post_id = post_id;
        this.reply_id = reply_id;
        this.content = content;
    }

    JTPostreply(JSONObject object) {
        pr_id = Util.getInt(object, "pr_id", 0);
        post_id = Util.getInt(object, "post_id", 0);
        reply_id = Util.getInt(object, "reply_id", -1);
        author = Util.getInt(object, "author", 0);
        username = Util.getString(object, "username", "");
        img_url = Util.getString(object, "img_url", "");
        if (img_url.equalsIgnoreCase("null")) {
            img_url = "";
        }
        content = Util.getString(object, "content", "");
        updated_at = Util.getLong(object, "updated_at", 0);
    }

    public int getPr_id() {
        return pr_id;
    }

    public int getPost_id() {
        return post_id;
    }

    public int getReply_id() {
        return reply_id;
    }

    public String getUsername() {
        return username;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getContent() {
        return content;
    }

    public long getUpdated_at() {
        return updated_at;
    }

    public JTUser getUser() {
        return new JTUser(author, username, img_url);
    }
}
