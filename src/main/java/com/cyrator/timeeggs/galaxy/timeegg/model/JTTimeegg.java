/*
 * Models one time egg: title, description, time, place, visibility, status, owner, its bags and
 * social data such as posts, likers and counts. An egg is built empty, copied from another, or
 * parsed from a server JSON object whose optional timebags array goes through initBags, which
 * picks the bag and cover picture that stand for the egg. Coordinates stay as text and are parsed
 * on demand, reading 0 on bad input; type and isPublic are kept in step by setType and setPublic.
 * setPostList and setLikerList rebuild the social lists and, from them, the counts and the current
 * user's comment and like flags.
 */
package com.cyrator.timeeggs.galaxy.timeegg.model;

import android.location.Location;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JTTimeegg implements Serializable {

	private static final String TAG = "JTTimeegg";
	private static double bj_lat = 39.906901;
	private static double bj_lon = 116.397972;
	private int tg_id = 0;
	private String title = "";
	private String description = "";
	/**
	 * Holds either seconds as digits (from the server) or formatted text (made on the device);
	 * getFormatTg_time and getTgTimeLong handle both. A new egg starts with today's value from
	 * DateUtil, while the JSON constructor falls back to "".
	 */
	private String tg_time = DateUtil.getToday();
	private int isLocked = 0;
	private String city = "";
	private String country = "";
	private String longitude = "0";
	private String latitude = "0";
	private String location = "";
	/**
	 * Kept in step with isPublic by setType and setPublic; it may also hold a numeric code from
	 * the server, where "30" means private.
	 */
	private String type = "TIMEEGG_TYPE_PUBLIC"; // private or public
	private String status = "10"; // 10 is normal.
	private long created_at;
	private long updated_at = 0;
	/**
	 * owner and user_id end up equal after the JSON constructor or setUser, but setOwner and
	 * setUser_id each change only one of them.
	 */
	private int owner = 0;
	private int user_id = 0;
	private String username = "";
	private String img_url = "";
	private String access_token;
	private boolean isPublic = true; // private or public

	/**
	 * Set by initBags and may become null there; getCoveryBag returns an empty bag instead of
	 * null.
	 */
	private JTTimebag firstBag = new JTTimebag(); //保存第一个bag对象.
	private ArrayList<JTTimebag> bags = new ArrayList<JTTimebag>();
	private int mCountLike = 0; //记录Timeegg被Like的总数量
	private int mCountComment = 0;//记录Timeegg被评论的总数量

	/**
	 * Null until initBags picks a bag with a picture.
	 */
	private String coverURL; //记录Cover图片的URL
	public boolean isLoading = false;
	private String gps_type = "gcj02ll";

	private String moods;
	private String activity;
	private boolean isCityLine = false;
	private List<JTPost> postList; // null until setPostList
	private HashMap<String, JTUser> posterList = new HashMap<String, JTUser>();
	private boolean mIsComment = false;
	private ArrayList<JTUser> likerList; // null until setLikerList
	private boolean mIsLike = false;

	public JTTimeegg() {
		// Goes through setPublic so type and isPublic agree from the start.
		setPublic(true);
	}

	public JTTimeegg(JTTimeegg aEgg)
	{
		// A shallow copy: firstBag and the bags list are the same objects as in the source, so
		// changes to one egg's bags show in the other. Moods, activity, gps_type, the city-line
		// flag, posts, posters, likers and the comment and like flags are not copied and keep
		// their defaults. A null source gives a default egg.
		if ( aEgg != null )
		{
			this.tg_id = aEgg.tg_id;
			title = aEgg.title;
			description = aEgg.description;
			tg_time = aEgg.tg_time;
			isLocked = aEgg.isLocked;
			city = aEgg.city;
			country = aEgg.country;
			longitude = aEgg.longitude;
			latitude = aEgg.latitude;
			location = aEgg.location;			
			// Routed through setType so isPublic is derived again rather than copied.
			setType(aEgg.getType()); // private or public
			status = aEgg.status;
			owner = aEgg.owner;
			user_id = aEgg.user_id;
			username = aEgg.username;
			img_url = aEgg.img_url;
			access_token = aEgg.access_token;
			created_at = aEgg.created_at;
			updated_at = aEgg.updated_at;
			firstBag = aEgg.firstBag;
			bags = aEgg.bags;
			coverURL  = aEgg.coverURL;
			mCountComment = aEgg.mCountComment;
			mCountLike = aEgg.mCountLike;
			isLoading = aEgg.isLoading;
		}
	}
	public JTTimeegg(JSONObject object) {
		// A null object leaves every default, including today's tg_time.
		if (object != null) {
			this.tg_id = Util.getInt(object, "tg_id", 0);
			this.title = Util.getString(object, "title", "");
			this.description = Util.getString(object, "description", "");
			this.tg_time = Util.getString(object, "tg_time", "");
			this.isLocked = Util.getInt(object, "isLocked", 0);
			this.city = Util.getString(object, "city", "");// default ""
			// The literal text "null" is treated as no city.
			if ( city.equalsIgnoreCase("null"))
			{
				city = "";
			}
			this.country = Util.getString(object, "country", "");
			// Missing coordinates become "" rather than "0"; both parse to 0.0, so isNonGPS is
			// true either way.
			this.longitude = Util.getString(object, "longitude", "");
			this.latitude = Util.getString(object, "latitude", "");
			this.location = Util.getString(object, "location", "");
			String aType = Util.getString(object,"type","");
			setType(aType);
			// A reply without status leaves "" here, which isDeleted reports as deleted.
			status = Util.getString(object, "status", "");

			this.owner = Util.getInt(object, "owner", 0);

			// For {"owner": 12}, owner and user_id are 12 and username and img_url stay ""; for an
			// owner object carrying user_id 12, both become 12 and the name and avatar are filled
			// too.
			this.user_id = this.owner;
			// owner 不是数字时，按用户对象解析
			if (owner == 0) {
				JSONObject user = Util.getJSONObject(object, "owner");
				this.user_id = Util.getInt(user, "user_id", 0);
				this.username = Util.getString(user, "username", "");
				this.img_url = Util.getString(user, "img_url", "");
				if ( img_url.equalsIgnoreCase("null"))
				{
					img_url = "";
				}
				this.owner = this.user_id;
			}
			this.access_token = Util.getString(object, "access_token", "");
			this.created_at = Util.getLong(object, "created_at", 0);
			this.updated_at = Util.getLong(object, "updated_at", 0);

			// A list reply may carry the egg's bags, in the form fetch-timebags sends them; they
			// give the egg its cover bag.
			JSONArray timebags = Util.getJSONArray(object, "timebags");
			// Entries that are not JSON objects are skipped; an empty array still calls initBags,
			// which clears firstBag and coverURL.
			if (timebags != null) {
				ArrayList<Object> bagList = new ArrayList<Object>();
				for (int i = 0; i < timebags.length(); i++) {
					JSONObject bag = timebags.optJSONObject(i);
					if (bag != null) {
						bagList.add(new JTTimebag(bag));
					}
				}
				initBags(bagList);
			}
		}
	}

	public int getCountLike() {
		return mCountLike;
	}

	public void setCountLike(int aCountLike) {
		this.mCountLike = aCountLike;
	}

	public int getCountComment() {
		return mCountComment;
	}

	public void setCountComment(int aCountComment) {
		this.mCountComment = aCountComment;
	}

	public String getCoverURL() {
		return coverURL;
	}

	public void setCoverURL(String coverURL) {
		this.coverURL = coverURL;
	}

	public JTTimebag getFirstBag() {
		return firstBag;
	}

	public void setFirstBag(JTTimebag firstBag) {
		this.firstBag = firstBag;
	}
	
	public ArrayList<JTTimebag> getBags() {
		return bags;
	}

	public int initBags(ArrayList<Object> bagList) { //初始化Bag，这里会自动初始化FirstBag和CoverURL.
		// Passing -1 asks for no bag id, so the choice rests on time alone.
		return initBags(bagList,-1);
	}
	//初始化Bag，这里会自动初始化FirstBag和CoverURL.
	//如果没有合适的aBagID，就会返回时间上最接近的一张Bag.
	public int initBags(ArrayList<Object> bagList,int aBagID) {
		// Every element must be a JTTimebag, since each is cast. The chosen index has the smallest
		// value from DateUtil.getDifferWithToday, ties keeping the earlier position: for values 5,
		// 2, 2 it is 1. A bag whose id equals aBagID overrides this (the last such bag if ids
		// repeat), so with the third bag's id it is 2. That index is returned, or -1 for an empty
		// list.
		ArrayList<JTTimebag> tegBagList = new ArrayList<JTTimebag>();

		long minDiff = Long.MAX_VALUE;
		int index = 0;
		int index_bag  = -1;
		if (bagList != null && bagList.size() > 0) {
			for (int i = 0; i < bagList.size(); i++) {
				JTTimebag bag = (JTTimebag) bagList.get(i);
				tegBagList.add(bag);

				long timeDiff = DateUtil.getDifferWithToday(bag.getTimebag_time());
				if ( minDiff > timeDiff)
				{
					minDiff = timeDiff;
					index = i;
				}
				if ( aBagID >= 0 && (bag.getTimebag_id() == aBagID))
				{
					index_bag  = i;
				}

			}
			if ( aBagID >= 0 && index_bag >= 0 )
			{
				index = index_bag;
			}
			JTTimebag bag = tegBagList.get(index);
			if ( bag != null )
			{
				setFirstBag(bag);
				// When the chosen bag has no picture, coverURL keeps whatever it held before.
				if ( bag.hasPhoto())
				{
					String photoURL = bag.getImages().get(0);
					setCoverURL(photoURL);
				}
			}
			setBags(tegBagList);
		}
		else //Bag List is empty, means need to clear all
		{
			// Null input ends here as well, leaving an empty, non-null bag list.
			setFirstBag(null);
			setCoverURL(null);
			setBags(tegBagList);
			index = -1;
		}
		return index;
	}

	public void setBags(ArrayList<JTTimebag> bags) {
		this.bags = bags;
	}

	public int getTg_id() {
		return tg_id;
	}

	public void setTg_id(int tg_id) {
		this.tg_id = tg_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTg_time() {
		// "0" and "null" read as no time and return null, while "" is returned as it is;
		// getFormatTg_time and getTgTimeLong treat both as empty.
		if (tg_time == null) {
			return tg_time;
		}

		if (tg_time.equalsIgnoreCase("0")) {
			return null;
		}

		if (tg_time.equalsIgnoreCase("null")) {
			return null;
		}

		return tg_time;
	}

	public void setTg_time(String tg_time) {
		this.tg_time = tg_time;
	}

	public int getIsLocked() {
		return isLocked;
	}

	private void setIsLocked(int isLocked) {
		this.isLocked = isLocked;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getType() {
		return type;
	}

	/**
	 * Numeric type code that, like "TIMEEGG_TYPE_PRIVATE", marks an egg private.
	 */
	private final static String TIMEEGG_PRIVATE_NO = "30";

	private void setType(String type) {
		// Case-insensitive: only "TIMEEGG_TYPE_PRIVATE" or "30" make the egg private; any other
		// text, including "", leaves it public while type keeps the text as given.
		this.type = type;
		this.isPublic = true;
		if ( type.equalsIgnoreCase("TIMEEGG_TYPE_PRIVATE"))
		{
			isPublic = false;
		}
		if ( type.equalsIgnoreCase(TIMEEGG_PRIVATE_NO))
		{
			isPublic = false;
		}
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getCreated_at() {
		return created_at;
	}

	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}

	public long getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(long updated_at) {
		this.updated_at = updated_at;
	}

	public JTUser getUser() {
		// Builds a new JTUser from the stored fields on each call; changing it does not change the
		// egg.
		JTUser guser = new JTUser(getUser_id(), getUsername(), getImg_url());
		return guser;
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean aPublic) {
		this.isPublic = aPublic;
		// Rewrites type to one of the two text constants, so a server code such as "30" is
		// replaced.
		if ( isPublic )
		{
			this.type = "TIMEEGG_TYPE_PUBLIC";
		}
		else {
			this.type  = "TIMEEGG_TYPE_PRIVATE";
		}
	}

	private double getLon() {
		double lon = 0.0;
		try {
			// Empty or non-numeric text, such as the "" the JSON constructor leaves for a missing
			// coordinate, lands in the catch and gives 0.0.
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

	public void setGPSType(String stype)
	{
		gps_type  = stype;
	}

	public String getGPSType()
	{
		return gps_type;
	}
	public Location getGPSLocation()
	{
		Location  loc = new Location(gps_type);
		loc.setLatitude(getLat());
		loc.setLongitude(getLon());
		return loc;
	}
	private LatLng getLatLon() {
		// If building the LatLng throws, (0,0) is returned and the trace is printed only in debug
		// builds.
		LatLng latLng = new LatLng(0, 0);
		try {
			latLng = new LatLng(getLat(), getLon());
		} catch (Exception e) {
			if (GalaxyApplication.isDebug) {
				e.printStackTrace();
			}
		}
		return latLng;
	}
	
	public boolean isNonGPS() {//return true means no gps data.
		
		// For "0.005" and "-0.003" this is true; unparsable coordinates read as 0 and also count
		// as no position.
		return Math.abs(this.getLat()) < 0.01 //abs返回绝对值
				&& Math.abs(this.getLon()) < 0.01;
	}
	
	public void clearGeoLocation()
	{
		// Returns the place fields to the values a new egg starts with.
		gps_type = "gcj02ll";
		this.longitude = "0";
		this.latitude = "0";
		setLocation("");
		setCountry("");
		setCity("");
	}

    public boolean isDeleted()
    {
        // Any status other than "10", compared case-insensitively, counts as deleted.
        return !status.equalsIgnoreCase("10");
    }

	public void setGeoLocatonInfo(JTGeoLocation geoLocatonInfo)
	{
		// Takes the coordinates as the JTGeoLocation holds them, already cut to six decimals by
		// its setters; the argument must not be null.
		this.longitude = geoLocatonInfo.getLongitude();
		this.latitude  = geoLocatonInfo.getLatitude();
		setLocation(geoLocatonInfo.getLocation());
		setCountry(geoLocatonInfo.getCountry());
		setCity(geoLocatonInfo.getCity());
		setGPSType(geoLocatonInfo.getGpstype());
	}

	public JTGeoLocation getLocationInfo()
	{
		// Returns a new object on each call; its setters cut the coordinates, so "39.90690123"
		// comes back as "39.906901".
		JTGeoLocation aInfo = new JTGeoLocation();
		aInfo.setLatitude(this.getLatitude());
		aInfo.setLongitude(this.getLongitude());
		aInfo.setCountry(this.getCountry());
		aInfo.setCity(this.getCity());
		aInfo.setLocation(this.getLocation());
		aInfo.setGpstype(this.getGPSType());
		return aInfo;

	}

	public void setUser(JTUser user) {
		// Sets owner and user_id alike; the avatar comes from getUseravart.
		this.user_id = user.getUser_id();
		this.owner = user.getUser_id();
		this.username = user.getUsername();
		this.img_url = user.getUseravart();
	}

	/**
	 * tg_time as "yyyy-MM-dd HH:mm": eggs from the server hold seconds, eggs made on the device
	 * hold the text itself.
	 */
	public String getFormatTg_time() {
		String time = getTg_time();
		if (TextUtils.isEmpty(time)) {
			return "";
		}
		if (TextUtils.isDigitsOnly(time)) {
			return DateUtil.getDateFromSeconds(Long.parseLong(time), "yyyy-MM-dd HH:mm");
		}
		return time;
	}

	/**
	 * Sets tg_time from "yyyy-MM-dd HH:mm" (or "yyyy-MM-dd"); CreateTimeEggTask converts it to
	 * seconds.
	 */
	public void setFormatTg_time(String formatTime) {
		this.tg_time = formatTime;
	}

	/**
	 * tg_time in seconds, 0 when there is none.
	 */
	public long getTgTimeLong() {
		String time = getTg_time();
		if (TextUtils.isEmpty(time)) {
			return 0;
		}
		if (TextUtils.isDigitsOnly(time)) {
			return Long.parseLong(time);
		}
		// Texts of up to 11 characters use the date-only pattern: a 10-character date parses as
		// "yyyy-MM-dd", a 16-character one as "yyyy-MM-dd HH:mm".
		return DateUtil.covertDateToSeconds(time, time.length() <= 11 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm");
	}

	/**
	 * True for an egg that is being created (it has no access token yet), false when bags are
	 * being added to an existing egg.
	 */
	public boolean isTypeTimeEgg() {
		return TextUtils.isEmpty(access_token);
	}

	public String getMoods() {
		return moods;
	}

	public void setMoods(String moods) {
		this.moods = moods;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	/**
	 * The bag that stands for the egg (see initBags); an empty bag when there is none, never null.
	 */
	public JTTimebag getCoveryBag() {
		return firstBag != null ? firstBag : new JTTimebag();
	}

	/**
	 * The last bag of the loaded list, null when no bags are loaded.
	 */
	public JTTimebag getLastBag() {
		if (bags == null || bags.isEmpty()) {
			return null;
		}
		return bags.get(bags.size() - 1);
	}

	public boolean isCityLine() {
		return isCityLine;
	}

	public void setCityLine(boolean cityLine) {
		isCityLine = cityLine;
	}

	public LatLng getPosition() {
		return getLatLon();
	}

	public List<JTPost> getPostList() {
		return postList;
	}

	/**
	 * Keeps the posts (JTPost objects) in a new list and works out who commented: the posters
	 * are keyed by user id, and isComment tells whether the current user is among them. The egg's
	 * owner may delete any of the posts.
	 */
	public void setPostList(ArrayList<Object> list) {
		postList = new ArrayList<JTPost>();
		posterList = new HashMap<String, JTUser>();
		mIsComment = false;
		if (list != null) {
			for (Object o : list) {
				JTPost post = (JTPost) o;
				// Each post learns the egg's user_id, so the owner must be set before this call.
				post.setTegOwnerID(user_id);
				postList.add(post);
				// A poster is added for every post and every reply, so a user who only replied
				// still sets the comment flag.
				addPoster(post.getUser());
				for (JTPostreply reply : post.getReplies()) {
					addPoster(reply.getUser());
				}
			}
		}
		// Counts top-level posts only; replies are not included.
		mCountComment = postList.size();
	}

	private void addPoster(JTUser user) {
		// A later entry with the same user id replaces the earlier one, so each commenter appears
		// once.
		posterList.put("" + user.getUser_id(), user);
		if (user.getUser_id() == CurrentUser.userID) {
			mIsComment = true;
		}
	}

	public HashMap<String, JTUser> getPosterList() {
		return posterList;
	}

	public boolean isComment() {
		return mIsComment;
	}

	public ArrayList<JTUser> getLikerList() {
		return likerList;
	}

	/**
	 * Keeps the likers (JTUser objects); isLike then tells whether the current user is among them.
	 */
	public void setLikerList(ArrayList<Object> list) {
		likerList = new ArrayList<JTUser>();
		mIsLike = false;
		if (list != null) {
			for (Object o : list) {
				JTUser user = (JTUser) o;
				likerList.add(user);
				if (user.getUser_id() == CurrentUser.userID) {
					mIsLike = true;
				}
			}
		}
		// The like count is the list size, so a user listed twice counts twice.
		mCountLike = likerList.size();
	}

	public boolean isLike() {
		return mIsLike;
	}

	public void setIsLike(boolean isLike) {
		// Changes only the flag; likerList and the like count are left as they are.
		mIsLike = isLike;
	}
}
