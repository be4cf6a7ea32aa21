/*
 * One comment (post) on a time egg, with its replies. Read from the server's posts[] entries:
 * post_id, author (user id), username, img_url, content, updated_at (seconds) and replies[] (see
 * JTPostreply). The egg owner's id is set by the screen that shows the post, so that the owner may
 * delete any comment on the egg.
 */
package com.cyrator.timeeggs.galaxy.timeegg.model;

import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JTPost implements Serializable {

    private int post_id = 0;
    private int author = 0;
    private String username = "";
    private String img_url = "";
    private String content = "";
    private long updated_at = 0;
    private List<JTPostreply> replies = new ArrayList<JTPostreply>();
    private int tegOwnerID = -1;

    /**
     * Missing keys keep 0 or ""; reply entries that are not objects are skipped.
     */
    public JTPost(JSONObject object) {
        post_id = Util.getInt(object, "post_id", 0);
        author = Util.getInt(object, "author", 0);
        username = Util.getString(object, "username", "");
        img_url = Util.getString(object, "img_url", "");
        if (img_url.equalsIgnoreCase("null")) {
            img_url = "";
        }
        content = Util.getString(object, "content", "");
        updated_at = Util.getLong(object, "updated_at", 0);

        JSONArray array = Util.getJSONArray(object, "replies");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    replies.add(new JTPostreply(item));
                }
            }
        }
    }

    public int getPost_id() {
        return post_id;
    }

    public int getAuthor() {
        return author;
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

    /**
     * Never null.
     */
    public List<JTPostreply> getReplies() {
        return replies;
    }

    public JTUser getUser() {
        return new JTUser(author, username, img_url);
    }

    public void setTegOwnerID(int tegOwnerID) {
        this.tegOwnerID = tegOwnerID;
    }

    /**
     * The author and the egg's owner may delete a post.
     */
    public boolean canDelete(int userId) {
        return userId > 0 && (userId == author || userId == tegOwnerID);
    }
}
