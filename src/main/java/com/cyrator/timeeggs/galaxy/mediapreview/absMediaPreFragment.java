/*
 * Base of the preview fragments of this package (MediaPhotoNFragment, MediaVideo1Fragment). It
 * reads the arguments their newInstance methods write ("MainLayout", "PhotoesPath", "VideoUri",
 * "IsShowActionButton", "IsLocal"), filters remote photo paths as MediaHelper.onBindView does,
 * inflates the layout into rootView, and keeps the optional InteractionListener of the host.
 */
package com.cyrator.timeeggs.galaxy.mediapreview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;

public abstract class absMediaPreFragment extends Fragment {
    private static final String ARGS_KEY_LAYOUT = "MainLayout";
    private static final String ARGS_KEY_PHOTO = "PhotoesPath";
    private static final String ARGS_KEY_VIDEO = "VideoUri";

    // 显示的图片数（最多9张）
    int mCountItem = 0;
    ArrayList<String> pathList = new ArrayList<>();
    Uri videoUri = null;
    boolean isShowActionButton = true;
    boolean isLocal = true;

    View rootView;

    // The host activity, when it implements the listener; null otherwise.
    MediaHelper.InteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MediaHelper.InteractionListener) {
            mListener = (MediaHelper.InteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) return;

        isShowActionButton = args.getBoolean("IsShowActionButton", true);
        isLocal = args.getBoolean("IsLocal", true);
        videoUri = args.getParcelable(ARGS_KEY_VIDEO);

        pathList = (ArrayList<String>) args.getSerializable(ARGS_KEY_PHOTO);
        if (pathList == null) pathList = new ArrayList<>();

        // 远程图片：只保留 http 地址，并加上 OSS 尺寸参数（与 MediaHelper.onBindView 相同）
        if (!isLocal && pathList.size() > 0) {
            String sSize;
            if (pathList.size() <= 7) sSize = "SIZE_M";
            else sSize = "SIZE_S";
            ArrayList<String> newList = new ArrayList<>();
            for (int i = 0; i < pathList.size(); i++) {
                String s = pathList.get(i).trim();
                if (TextUtils.isEmpty(s)) continue;
                if (s.contains("http")) newList.add(s + MediaUtil.getOSSCMD(getActivity(), sSize, s));
            }
            pathList = newList;
        }

        mCountItem = pathList.size();
        if (mCountItem > 9) mCountItem = 9;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getArguments().getInt(ARGS_KEY_LAYOUT), container, false);
        return rootView;
    }

    /**
     * Removal of the item at the 1-based slot index.
     */
    abstract void doDeleteFromPreview(int index);

    /**
     * A click on the item at the 1-based slot index; viewlist holds the bound views in slot order.
     */
    abstract void doClickedMedia(int index, ArrayList<View> viewlist);
}
