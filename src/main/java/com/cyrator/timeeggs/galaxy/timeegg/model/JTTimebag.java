/*
 * Models one bag of an egg: text, title, mood, its own time and creation time, and media held
 * twice, as server URLs (images, video) and as local file paths still on the device. The JSON
 * constructor fills it from a server reply, while the no-argument constructor plus setters build
 * one on the device. The has... checks keep server and local media apart, and the cover getters
 * prefer the first picture over the video when building display URLs.
 */
package com.cyrator.timeeggs.galaxy.timeegg.model;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JTTimebag implements Serializable {

    private static final String TAG = "JTTimebag";
    /**
     * Filled from the "egg_token" key of the reply; only the JSON constructor sets it.
     */
    private String timeegg_token = "";
    private int timebag_id = 0;
    private String content = "";
    private long timebag_time;
    private long created_at;
    private String video = "";
    private ArrayList<String> images = new ArrayList<String>();
    private String title = "";
    private String moods = "";

    /**
     * Coordinates stay as text; the JSON constructor reads only lon and lat from the "gps" object,
     * so gps_type keeps this default.
     */
    private String gps_type = "gcj02ll";
    private String longitude = "0";
    private String latitude = "0";

    /**
     * Device-side media, kept apart from images and video; hasMedia counts them, isOnlyContent
     * does not.
     */
    private ArrayList<String> photoesLocalPath = new ArrayList<String>();
    private String videoLocalPath = "";

    public JTTimebag() {

    }

    public int getTimebag_id() {
        return timebag_id;
    }

    public void setTimebag_id(int timebag_id) {
        this.timebag_id = timebag_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimebag_time() {
        return timebag_time;
    }

    public void setTimebag_time(long timebag_time) {
        this.timebag_time = timebag_time;
    }

    public long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.images = images;
    }

    public boolean hasLocalVideo() {
        // An empty or null path counts as no local video.
        return !TextUtils.isEmpty(videoLocalPath);
    }

    public boolean hasLocalPhoto() {
        return photoesLocalPath.size() > 0;
    }

    public ArrayList<String> getPhotoesLocalPath() {
        return photoesLocalPath;
    }

    public void setPhotoesLocalPath(ArrayList<String> photoesLocalPath) {
        this.photoesLocalPath = photoesLocalPath;
    }

    public String getVideoLocalPath() {
        return videoLocalPath;
    }

    public void setVideoLocalPath(String videoLocalPath) {
        this.videoLocalPath = videoLocalPath;
    }

    public void setPhotoesLocalPathEmpty() {
        // Swaps in a new list instead of clearing, so a list obtained earlier from
        // getPhotoesLocalPath keeps its entries.
        photoesLocalPath = new ArrayList<String>();
    }

    public void setVideoLocalPathEmpty() {
        videoLocalPath = "";
    }

    public JTTimebag(JSONObject json) {
        this.timeegg_token = Util.getString(json, "egg_token", "");
        // Each read names its own fallback of 0 or empty text for a key the reply lacks.
        this.timebag_id = Util.getInt(json, "timebag_id", 0);
        this.content = Util.getString(json, "content", "");
        this.timebag_time = Util.getLong(json, "timebag_time", 0);
        this.created_at = Util.getLong(json, "created_at", 0);
        this.video = Util.getString(json, "video", "");
        this.title = Util.getString(json, "title", "");
        this.moods = Util.getString(json, "moods", "");
        this.images = new ArrayList<String>();
        JSONArray jArray = Util.getJSONArray(json, "images");
        if (jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {

                // An element ends up in images only if it is non-empty text: for ["a.jpg", "null",
                // ""] only "a.jpg" is kept, since the text "null" is blanked and a failed read
                // leaves "".
                String strPath = "";
                try {
                    strPath = jArray.getString(i);
                    // images 数组中可能含有 null 元素
                    if (strPath.equalsIgnoreCase("null")) {
                        strPath = "";
                    }
                } catch (JSONException e) {
                    // do nothing
                }
                if (!TextUtils.isEmpty(strPath))
                    this.images.add(strPath);

                // Logs every element, including skipped ones, which show as an empty path.
                Log.d(TAG, "JTTimebag: strPath:" + strPath);
            }
        }

        JSONObject gpsjson = Util.getJSONObject(json, "gps");
        if (gpsjson != null) {
            // Without a "gps" object both coordinates stay "0".
            this.longitude = Util.getString(gpsjson, "lon", "0");
            this.latitude = Util.getString(gpsjson, "lat", "0");
        }
    }

    public boolean hasVideo() {
        return !TextUtils.isEmpty(video);
    }

    public boolean hasPhoto() {
        return images.size() > 0;
    }

    public boolean isOnlyContent()
    {
        // Checks only server media, so a bag with local files but nothing uploaded still counts as
        // text-only.
        return !hasPhoto() && !hasVideo();
    }

    public boolean hasMedia()
    {
        return hasPhoto() ||  hasVideo() || hasLocalPhoto() || hasLocalVideo();
    }

	public Location getGPSLocation()
	{
		// The provider name is gps_type; coordinates that do not parse become 0.0.
		Location  loc = new Location(gps_type);
		loc.setLatitude(getLat());
		loc.setLongitude(getLon());
		return loc;
	}

    private double getLon() {
        double lon = 0.0;
        try {
            lon = new Double(longitude).doubleValue();
        } catch (Exception e) {
        }
        return lon;
    }

    private double getLat() {
        double lat = 0.0;
        try {
            lat = new Double(latitude).doubleValue();
        } catch (Exception e) {
        }
        return lat;
    }

    public String getTimeeggToken() {
        return timeegg_token;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The mood's id (see TypeEntityFinder), "" when the bag has none.
     */
    public String getMoods() {
        return moods;
    }

    public void setMoods(String moods) {
        this.moods = moods;
    }

    /**
     * Server pictures plus the server video.
     */
    public int getMediaCount() {
        // For three images and a video this gives 4; local files are not counted.
        return images.size() + (hasVideo() ? 1 : 0);
    }

    /**
     * The first server picture, "" when there is none.
     */
    public String getCoverPhoto() {
        return hasPhoto() ? images.get(0) : "";
    }

    /**
     * The server video, "" when there is none.
     */
    public String getCoverVideo() {
        return video;
    }

    /**
     * The cover (first picture, else a frame of the video) with the host's size suffix for the
     * size flag (SIZE_XS, SIZE_S, SIZE_M, SIZE_XL); "" when the bag has no media.
     */
    public String getCoveryURLWithSize(String sizeFlag) {
        // The picture wins when both exist; for a video the suffix is built with the extra "video"
        // argument.
        if (hasPhoto()) {
            String url = getCoverPhoto();
            return url + MediaUtil.getOSSCMD(GalaxyApplication.getContext(), sizeFlag, url);
        }
        if (hasVideo()) {
            return video + MediaUtil.getOSSCMD(GalaxyApplication.getContext(), sizeFlag, video, "video");
        }
        return "";
    }
}
