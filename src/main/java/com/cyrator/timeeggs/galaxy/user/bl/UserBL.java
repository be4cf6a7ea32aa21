/*
 * Client for the user web API. Each private static do* method builds a POST JTRequest from form
 * fields and sends it with HttpUtil.sendHttpRequest to a relative action path. Each public nested
 * task stores its constructor arguments and calls one do* method from doInBackground. Login,
 * signup, reset and verify-code calls send the mobile prefixed with "00" plus the country code,
 * while WeChat binding sends the country code in its own field. Login and both WeChat calls log
 * the reply through _showResponse. Follow lists come back as JTUser objects, and every other call
 * returns the raw JTResponse.
 */
package com.cyrator.timeeggs.galaxy.user.bl;

import android.net.Uri;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.base.absBaseArrayListTask;
import com.cyrator.timeeggs.galaxy.base.absBaseTask;
import com.cyrator.timeeggs.galaxy.network.HttpUtil;
import com.cyrator.timeeggs.galaxy.network.JTAttachedFile;
import com.cyrator.timeeggs.galaxy.network.JTRequest;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UserBL {
	
	/**
	 * Tag for every Log.d call in this class and its tasks.
	 */
	private static final String TAG = "UserBL";
	
	
	//-------------------------------------------------------------------------
	private static String IsFollowing_ActionURL = "users/is-following";
	private static String AddFollowing_ActionURL  = "users/add-following";
	private static String RemoveFollowing_ActionURL = "users/remove-following";
	private static String ShowFollowings_ActionURL = "users/show-followings";
	private static String ShowFollowers_ActionURL = "users/show-followers";
	//-------------------------------------------------------------------------
    
    
	//user.login
	//-------------------------------------------------------------------------
	public static final String KeyUserName = "username";
	public static final String KeyUserAuthKey = "auth_key";
	public static final String KeyUserID = "user_id";
	public static final String KeyUserImage = "img_url";	
	public static final String KeyUserMobile = "mobile";
	public static final String KeyMobileCode = "mobile_code";
	
	private static final String Login_ActionURL = "users/login";
	//-------------------------------------------------------------------------

	//user.get_verifycode
	//-------------------------------------------------------------------------
	
	private static final String GerVerifyCode_ActionURL = "verifycodes";
	//-------------------------------------------------------------------------
	
	//user.signup
	//-------------------------------------------------------------------------
	private static final String Signup_ActionURL = "users/signup";
	//-------------------------------------------------------------------------
	
	//user.resetpwd
	//-------------------------------------------------------------------------
	private static final String Resetpwd_ActionURL = "users/reset-password";
	//-------------------------------------------------------------------------
	
	//user.settings
	//-------------------------------------------------------------------------
	private static final String GetUserSettings_ActionURL = "users/settings";
	//-------------------------------------------------------------------------
	
	//user.accesstokens
	//-------------------------------------------------------------------------
	private static final String GetUserAccessToken_ActionURL = "users/get-access-token";
	//-------------------------------------------------------------------------
	
	
	// user.setimg
	//-------------------------------------------------------------------------
	private static final String SetUserImg_ActionURL = "users/set-img";
	//-------------------------------------------------------------------------
	
	// user.setusername
	//-------------------------------------------------------------------------
	private static final String SetUserName_ActionURL = "users/set-username";
	//-------------------------------------------------------------------------

	// user.stats
	//-------------------------------------------------------------------------
	private static final String UserStats_ActionURL = "users/stats";
	//-------------------------------------------------------------------------

	// user.wechat
	//-------------------------------------------------------------------------
	private static final String LoginByWechat_ActionURL = "users/login-by-wechat";
	private static final String BindWechat_ActionURL = "users/bind-wechat";
	//-------------------------------------------------------------------------
	

	
	
	private static ArrayList<Object> doFetchUserList(int userID, String actionURL, String key) {

		
		JTRequest request = new JTRequest();
		request.method = "POST";  
		
		request.put("user_id", "" + userID);
		
		JTResponse result = HttpUtil.sendHttpRequest(actionURL, request);
		
		ArrayList<Object> userList = new ArrayList<Object>();
		if(result.success){
			
			try {
				JSONArray array = result.data.getJSONArray(key);

				for(int i=0; i<array.length(); i++){
					JTUser user = new JTUser(array.getJSONObject(i));
					userList.add(user);
				}
			
			} catch (JSONException e) {
			}
			
		}
		return userList;
	}
	
	
	
	/**
	 * Asks whether fromuserid follows touserid. The answer is left in the raw response for the
	 * caller to read.
	 */
	private static JTResponse doIsFollowing(int fromuserid, int touserid) {

		JTRequest request = new JTRequest();
		request.method = "POST";  
		
		request.put("from_uid", "" + fromuserid);
		request.put("to_uid", "" + touserid);
		
		return HttpUtil.sendHttpRequest(IsFollowing_ActionURL, request);
	}
	

	/**
	 * Add and remove send the same two fields. isFollowing is the wanted state after the call:
	 * true picks add-following and false picks remove-following.
	 */
	private static JTResponse doUpdateFollowing(int fromuserid, int touserid, boolean isFollowing) {

		JTRequest request = new JTRequest();
		request.method = "POST";  
		
		request.put("from_uid", "" + fromuserid);
		request.put("to_uid", "" + touserid);
		
		String actionURL = RemoveFollowing_ActionURL;
		
		if(isFollowing)	actionURL = AddFollowing_ActionURL;

		return HttpUtil.sendHttpRequest(actionURL, request);
	}
	
	

	/**
	 * Uploads the image at imagePath as the multipart file field user_img for CurrentUser.userID.
	 * The file name is the path's last segment, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg". The
	 * attached file holds the path itself, not the bytes.
	 */
	private static JTResponse doSetUserImage(String imagePath) {

		JTRequest request = new JTRequest();
		request.method = "POST";  
		
		request.put("user_id", "" + CurrentUser.userID);
		
		Uri uri = Uri.parse(imagePath);
		String filename = uri.getLastPathSegment();
		
		Log.d(TAG, "imagePath:"+imagePath);
		Log.d(TAG, "filename:"+filename);
		
		JTAttachedFile myAvertImage = new JTAttachedFile("user_img", filename, "image");

		myAvertImage.data.add(imagePath);
		
		ArrayList<JTAttachedFile> files = new ArrayList<JTAttachedFile>();

		files.add(myAvertImage);
		
		
		return HttpUtil.sendHttpRequest(SetUserImg_ActionURL, request, files);
	}	
	

	/**
	 * Renames the current user, taking the id from CurrentUser.userID rather than from a
	 * parameter.
	 */
	private static JTResponse doSetUserName(String aUserName) {

		JTRequest request = new JTRequest();
		request.method = "POST";  
		
		request.put("user_id", CurrentUser.userID + "");
		request.put("username", aUserName);
		
		return HttpUtil.sendHttpRequest(SetUserName_ActionURL, request);
	}
	

	
	
	/**
	 * "00" plus the country code makes the international prefix. For example, code 86 with mobile
	 * "5551234" sends mobile "00865551234".
	 */
	private static JTResponse doSignup(String mMobile, String mPassword, String mVerifyCode, int mCountryCode) {
		
		JTRequest request = new JTRequest();
		request.method = "POST";  
		String aCCode="00" + mCountryCode;
		
		request.put("mobile", aCCode + mMobile);
		request.put("password", mPassword);
		request.put("verifycode", mVerifyCode);
		
		return HttpUtil.sendHttpRequest(Signup_ActionURL, request);
	}
	
	/**
	 * Same fields and prefixing as doSignup, sent to the reset-password endpoint instead.
	 */
	private static JTResponse doReset(String mMobile, String mPassword, String mVerifyCode, int mCountryCode) {

		JTRequest request = new JTRequest();
		request.method = "POST"; 
		String aCCode="00" + mCountryCode;
		
		request.put("mobile", aCCode + mMobile);
		request.put("password", mPassword);
		request.put("verifycode", mVerifyCode);
		
		return HttpUtil.sendHttpRequest(Resetpwd_ActionURL, request);
	}
	
	/**
	 * Sends the prefixed mobile and the password, then logs the reply before returning it
	 * unchanged.
	 */
	private static JTResponse doLogin(String mMobile, String mPassword, int mCountryCode) {
		
		JTRequest request = new JTRequest();
		request.method = "POST";  
		String aCCode="00" + mCountryCode;
		
		request.put("mobile", aCCode + mMobile);
		request.put("password", mPassword);
		JTResponse response=HttpUtil.sendHttpRequest(Login_ActionURL, request);
		
		_showResponse(response);
		
		return response;
	}

	/**
	 * id carries the full prefixed number and zone_code the prefix alone. For example, code 86
	 * gives zone_code "0086".
	 */
	private static JTResponse doGerVerifyCode(String mMobile, int mCountryCode) {
		
		JTRequest request = new JTRequest();
		request.method = "POST";  
		String aCCode = "00" + mCountryCode;
		
		request.put("id", aCCode + mMobile);
		request.put("zone_code", aCCode);
		
		return HttpUtil.sendHttpRequest(GerVerifyCode_ActionURL, request);
	}
	
	/**
	 * Requests the settings of the given user id.
	 */
	private static JTResponse doGetUserSettings(int userid) {
		
		JTRequest request = new JTRequest();
		request.method = "POST";  
		
		request.put("user_id", userid + "");
		
		return HttpUtil.sendHttpRequest(GetUserSettings_ActionURL, request);
	}	
	
	/**
	 * Requests an access token for the given user id.
	 */
	private static JTResponse doGetUserAccessToken(int userid) {
		
		JTRequest request = new JTRequest();
		request.method = "POST";  
		
		request.put("user_id", userid + "");
		
		return HttpUtil.sendHttpRequest(GetUserAccessToken_ActionURL, request);
	}	
	
	
	/**
	 * The reply's data.stats holds country_no, city_no, private_timeegg_no and public_timeegg_no.
	 */
	private static JTResponse doGetUserStats(int userid) {

		JTRequest request = new JTRequest();
		request.method = "POST";

		request.put("user_id", userid + "");

		return HttpUtil.sendHttpRequest(UserStats_ActionURL, request);
	}

	/**
	 * Sends the code WeChat's sign-in returned. Reply code 10200: the WeChat account is bound and
	 * data is that user, as for users/login; 10300 or 10400: it still has to be bound to a mobile
	 * number, and data.userinfo holds unionid, openid, nickname and headimgurl for the binding.
	 */
	private static JTResponse doLoginByWechat(String code) {

		JTRequest request = new JTRequest();
		request.method = "POST";

		request.put("code", code);
		JTResponse response = HttpUtil.sendHttpRequest(LoginByWechat_ActionURL, request);

		_showResponse(response);

		return response;
	}

	/**
	 * Binds a WeChat account to a mobile number (checked by its verify code); on success data is
	 * the logged-in user, as for users/login. The mobile is sent without its country code, which
	 * goes in cc.
	 */
	private static JTResponse doBindWechat(String unionid, String openid, String nickname, String headimgurl,
										   String mobile, String verifycode, int countryCode) {

		JTRequest request = new JTRequest();
		request.method = "POST";

		request.put("unionid", unionid);
		request.put("openid", openid);
		request.put("nickname", nickname);
		request.put("headimgurl", headimgurl);
		request.put("mobile", mobile);
		request.put("verifycode", verifycode);
		request.put("cc", "" + countryCode);
		JTResponse response = HttpUtil.sendHttpRequest(BindWechat_ActionURL, request);

		_showResponse(response);

		return response;
	}


	/**
	 * Logging only; the response is not changed. It prints the whole reply, then user_id (default
	 * 0), username and img_url (default "") when data is present, so non-login replies just log
	 * defaults.
	 */
	private static void _showResponse(JTResponse response) {
		
		boolean success = response.success;
		String code, msg;    
		code = response.code;
		msg = response.msg;
		
		response.toPrintLog();
		
		if(response.data != null){
			   int user_id = Util.getInt(response.data, KeyUserID, 0);
			   String username = Util.getString(response.data, KeyUserName, "");
			   String img_url = Util.getString(response.data, KeyUserImage, "");
			   

			   Log.d(TAG, "data."+KeyUserID+":"+user_id);
			   Log.d(TAG, "data."+KeyUserName+":"+username);
			   Log.d(TAG, "data."+KeyUserImage+":"+img_url);
		}
		  
		
	}	
	

	
	
	/**
	 * Loads either the accounts a user follows or the accounts following that user. The user id is
	 * also stored as text in the inherited mObjectID.
	 */
	public static class FetchFollowListTask extends absBaseArrayListTask {

		int mUserID;
		String mflag;
		
		public FetchFollowListTask(int userid, String flag) {
			mUserID = userid;
			mflag = flag;
			
			mObjectID = ""+userid;
		}

		@Override
		protected ArrayList<Object> doInBackground(Void... params) {
			
			String actionURL;
			String strFlag;
			// Only "followings" (in any letter case) picks the followings endpoint. Any other flag
			// falls through to followers. The same word names the reply's array key.
			if (mflag.equalsIgnoreCase("followings")) {
				actionURL = ShowFollowings_ActionURL;
				strFlag = "followings";
			}
			else{
				actionURL = ShowFollowers_ActionURL;
				strFlag = "followers";
			}
			
			return doFetchUserList(mUserID, actionURL, strFlag);
		}
		
	}


	
	
	
	/**
	 * Follows or unfollows toUserID on behalf of fromUserID, depending on isFollowing.
	 */
	public static class UpdateFollowingTask extends absBaseTask {

		private int mFromUserID;
		private int mToUserID;
		private boolean mIsFollowing;
		
		public UpdateFollowingTask(int fromUserID, int toUserID, boolean isFollowing) {
			mFromUserID = fromUserID;
			mToUserID = toUserID;
			mIsFollowing = isFollowing;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {
			return doUpdateFollowing(mFromUserID, mToUserID, mIsFollowing);
		}
		
	}
	
	
	

	/**
	 * Checks whether fromUserID follows toUserID.
	 */
	public static class IsFollowingTask extends absBaseTask {

		private int mFromUserID;
		private int mToUserID;
		
		public IsFollowingTask(int fromUserID, int toUserID) {
			mFromUserID = fromUserID;
			mToUserID = toUserID;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {
			return doIsFollowing(mFromUserID, mToUserID);
		}
		
	}	
	
	
	/**
	 * Fetches an access token for one user id.
	 */
	public static class GetUserAccessTokenTask extends absBaseTask {

		private int mUserID;
		
		public GetUserAccessTokenTask(int userid) {
			mUserID = userid;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {
			return doGetUserAccessToken(mUserID);
		}
		
	}
	
	
	
	/**
	 * Fetches the settings of one user id.
	 */
	public static class GetUserSettingsTask extends absBaseTask {

		private int mUserID;
		
		public GetUserSettingsTask(int userid) {
			mUserID = userid;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {
			return doGetUserSettings(mUserID);
		}
		
	}
	
	
	/**
	 * Fetches the per-user counts that the server returns under data.stats.
	 */
	public static class UserStatsTask extends absBaseTask {

		private int mUserID;

		public UserStatsTask(int userid) {
			mUserID = userid;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {
			return doGetUserStats(mUserID);
		}

	}


	/**
	 * Exchanges a WeChat sign-in code for a login or for the binding details described at
	 * doLoginByWechat.
	 */
	public static class UserLoginByWeChatTask extends absBaseTask {

		private final String mCode;

		public UserLoginByWeChatTask(String code) {
			mCode = code;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {
			return doLoginByWechat(mCode);
		}

	}


	/**
	 * Carries the WeChat details from a 10300/10400 login reply plus the mobile, verify code and
	 * country code, and sends them all to bind-wechat.
	 */
	public static class UserBindWechatTask extends absBaseTask {

		private final String mUnionid;
		private final String mOpenid;
		private final String mNickname;
		private final String mHeadimgurl;
		private final String mMobile;
		private final String mVerifyCode;
		private final int mCountryCode;

		public UserBindWechatTask(String unionid, String openid, String nickname, String headimgurl,
								  String mobile, String verifyCode, int countryCode) {
			mUnionid = unionid;
			mOpenid = openid;
			mNickname = nickname;
			mHeadimgurl = headimgurl;
			mMobile = mobile;
			mVerifyCode = verifyCode;
			mCountryCode = countryCode;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {
			// Logs only the mobile; the other fields are not printed here.
			Log.d(TAG, "UserBindWechatTask:mMobile[" + mMobile + "]");
			return doBindWechat(mUnionid, mOpenid, mNickname, mHeadimgurl, mMobile, mVerifyCode, mCountryCode);
		}

	}


	/**
	 * Renames the current user to the given name.
	 */
	public static class UpdateUserNameTask extends absBaseTask {

		private String mUsername;
		
		public UpdateUserNameTask(String username) {
			mUsername = username;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {
			return doSetUserName(mUsername);
		}
		
	}
	

	/**
	 * Uploads a new avatar from a local image path.
	 */
	public static class UpdateUserAvartTask extends absBaseTask {

		private String mAvart;
		
		public UpdateUserAvartTask(String imagePath) {
			mAvart = imagePath;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {
			return doSetUserImage(mAvart);
		}
		
	}
	
	
	
	/**
	 * The fields are package-private, not private, so ResetPWDTask can pass them to doReset.
	 */
	public static class UserSignupTask extends absBaseTask {

		final String mMobile;
		final String mPassword;
		final String mVerifyCode;
		final int mCountryCode;

		public UserSignupTask(String mobile, String password, String verifyCode, int countryCode) {
			mMobile = mobile;
			mCountryCode = countryCode;
			mPassword = password;
			mVerifyCode=verifyCode;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {
			Log.d(TAG, "UserSignupTask:mMobile["+ mMobile + "]");
			return doSignup(mMobile, mPassword, mVerifyCode, mCountryCode);
		}
		
	}
	
	
	
	
	/**
	 * Takes the same four inputs as signup and only changes the endpoint, by overriding
	 * doInBackground.
	 */
	public static class ResetPWDTask extends UserSignupTask {


		public ResetPWDTask(String mobile, String password, String verifyCode, int countryCode) {
			super(mobile, password, verifyCode, countryCode);
		}

		@Override
		protected JTResponse doInBackground(Void... params) {
			Log.d(TAG, "ResetPWDTask:mMobile["+ mMobile + "]");
			return doReset(mMobile, mPassword, mVerifyCode, mCountryCode);
		}
		
	}
	
	
	
	public static class UserLoginTask extends absBaseTask {

		private final String mMobile;
		private final String mPassword;
		private final int mCountryCode;
		

		public UserLoginTask(String mobile, String password, int countryCode) {
			mMobile = mobile;
			mPassword = password;
			// A country code below 1 becomes 86, matching the activity default. The other tasks
			// pass their code as given, so 0 would send the prefix "000".
			mCountryCode = countryCode<1?86:countryCode;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {

			Log.d(TAG, "UserLoginTask:mMobile[" + mMobile + "]");
			return doLogin(mMobile, mPassword, mCountryCode);
		}

		
	}
	
	
	/**
	 * Asks the server to send a verify code to the prefixed mobile number.
	 */
	public static class GerVerifyCodeTask extends absBaseTask {

		private final String mMobile;
		private final int mCountryCode;

		public GerVerifyCodeTask(String mobile, int countryCode) {
			mMobile = mobile;
			mCountryCode = countryCode;
		}

		@Override
		protected JTResponse doInBackground(Void... params) {

			Log.d(TAG, "GerVerifyCodeTask:mMobile[" + mMobile + "]");
			return doGerVerifyCode(mMobile, mCountryCode);
		}

		
	}
	
}
