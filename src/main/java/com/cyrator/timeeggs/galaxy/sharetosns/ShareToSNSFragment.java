/*
 * Shows a share-to-WeChat menu for either one time egg or one user's city map, whichever setter
 * ran last. The view is built hidden unless the fragment was created as an overlay. showShareMenu
 * reveals it, and either share button or the action view hides it again and tells the listener.
 * The chat and moment buttons call both share helpers with scene 0 or 1, but setTimeegg and
 * setUser clear each other's field, so at most one share runs per tap; page tracking is paired in
 * onResume and onPause.
 */
package com.cyrator.timeeggs.galaxy.sharetosns;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.wxapi.WechatAPI;

public class ShareToSNSFragment extends Fragment {

    private static final String TAG = "ShareToSNSFragment";
    /**
     * Set in onCreateView; showShareMenu and _closeMenu use it, so they must run only after the
     * view exists.
     */
    private View rootView;
    /**
     * Both stay null until a setter runs; after that, at most one of mTimeegg and mUser is
     * non-null.
     */
    private JTTimeegg mTimeegg;
    private JTUser mUser;
    /**
     * Cleared in onDetach, so every use checks for null first.
     */
    private OnListener mListener;

    public ShareToSNSFragment() {
    }

    public static ShareToSNSFragment newInstance() {
        ShareToSNSFragment fragment = new ShareToSNSFragment();
        return fragment;
    }

    /**
     * An overlay menu is shown as soon as its view is built, without showShareMenu.
     */
    public static ShareToSNSFragment newInstance(boolean isOverlay) {
        ShareToSNSFragment fragment = new ShareToSNSFragment();
        Bundle args = new Bundle();
        args.putBoolean("IsOverlay", isOverlay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_share_to_sn, container, false);
        // No arguments, as with the no-arg factory, means not an overlay, so the menu starts
        // hidden.
        boolean isOverlay = getArguments() != null && getArguments().getBoolean("IsOverlay");
        rootView.setVisibility(isOverlay ? View.VISIBLE : View.GONE);
        ImageButton btnSharetoWX = (ImageButton) rootView.findViewById(R.id.btn_shareto_wx);
        btnSharetoWX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button passes scene 0; the moment button below passes 1.
                _doShareWechat_TEG(0);
                _doShareWechat_UserCityLine(0);
                _closeMenu();
            }
        });
        // Visibility is decided once, while the view is built, and is not updated later.
        btnSharetoWX.setVisibility(WechatAPI.isWeChatInstalled() ? View.VISIBLE : View.GONE);

        ImageButton btnSharetoWXM = (ImageButton) rootView.findViewById(R.id.btn_shareto_wx_moment);
        btnSharetoWXM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _doShareWechat_TEG(1);
                _doShareWechat_UserCityLine(1);
                _closeMenu();
            }
        });
        btnSharetoWXM.setVisibility(WechatAPI.isWeChatInstalled() ? View.VISIBLE : View.GONE);


        View actionView = rootView.findViewById(R.id.action_view);
        // Tapping action_view only closes the menu, with no share.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _closeMenu();
            }
        });
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach; setListener must be called again for callbacks after reattaching.
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // TAG serves as the page name; onResume starts the page and onPause ends it.
        UMENGUtil.onPageEnd(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        UMENGUtil.onPageStart(TAG);
    }

    public void setListener(OnListener listener) {
        mListener = listener;
    }

    public interface OnListener {
        void onMenuClosed();

        // Called after an egg's share has been handed to WeChat; shareResult is the WeChat scene.
        void onTimeeggShared(int shareResult);
    }

    private void _closeMenu() {
        // Hides the menu before notifying, so the listener sees it already closed.
        rootView.setVisibility(View.GONE);
        if (mListener != null) {
            mListener.onMenuClosed();
        }
    }

    /**
     * Does nothing without WeChat or an egg. It counts the share under the egg's access token,
     * builds the fallback title from the owner's username plus a resource suffix, and reports the
     * scene to the listener right after handing the share off, not after WeChat answers.
     */
    private void _doShareWechat_TEG(int scene) {
        if (WechatAPI.isWeChatInstalled() && mTimeegg != null) {
            UMENGUtil.onEventByUMENG_TEGShareCount(getActivity(), mTimeegg.getAccess_token());
            String defaultTitle = mTimeegg.getUsername() + getString(R.string.message_share_defaulttitle);
            WechatAPI.shareTEGH5(mTimeegg, scene, defaultTitle);
            if (mListener != null) {
                mListener.onTimeeggShared(scene);
            }
        }
    }

    private void _doShareWechat_UserCityLine(int scene) {
        if (WechatAPI.isWeChatInstalled() && mUser != null) {
            // The numeric user id is turned into a String by concatenation; unlike the egg share,
            // no listener callback follows.
            UMENGUtil.onEventByUMENG_UserErthShareCount(getActivity(), "" + mUser.getUser_id());
            WechatAPI.shareUserEarthH5(mUser, scene);
        }
    }

    public void showShareMenu() {
        // Reveals a menu built hidden; needs onCreateView to have run.
        rootView.setVisibility(View.VISIBLE);
    }

    public void setTimeegg(JTTimeegg timeegg) {
        mTimeegg = timeegg;
        // Clearing mUser means the next tap shares only this egg.
        mUser = null;
    }

    public void setUser(JTUser user) {
        // Clearing mTimeegg means the next tap shares only this user's map.
        mTimeegg = null;
        mUser = user;
    }
}
