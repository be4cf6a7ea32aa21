/*
 * Fragment that shows the same photo grid as MediaHelper.onBindView, but splits the work across
 * the fragment lifecycle. newInstance picks the layout for the capped photo count and stores it in
 * the arguments bundle, along with the flags and the full path list. onViewCreated then binds each
 * slot of the inflated view, using the inherited count, paths, root view and flags. Clicks on an
 * image or its remove button go through doClickedMedia and doDeleteFromPreview. Both call the
 * optional listener and then send a local broadcast with the 1-based slot index.
 */
package com.cyrator.timeeggs.galaxy.mediapreview;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;

/**
 * <p>
 * Use the {@link MediaPhotoNFragment#newInstance} factory method to
 * create an instance of this fragment.
 * At most 9 photoes are shown; if there are more, the count of the rest is shown on the last one.
 */
public class MediaPhotoNFragment extends absMediaPreFragment {
    final private static String TAG = "MediaPhotoNFragment";

    private ArrayList<View> imageViewList;

    public MediaPhotoNFragment() {
    }


    public static MediaPhotoNFragment newInstance(ArrayList<String> pathList, boolean isLocal_, boolean isShowActionButton_) {

        // Fills the shared view ID maps that onViewCreated reads.
        MediaHelper.initData();

        if (pathList == null)
            pathList = new ArrayList<String>();
        // 9 photoes max
        int mCountItem = pathList.size();
        Log.d(TAG, "syncLayout:size: " + pathList.size());

        if (mCountItem < 0) return null;
        if (mCountItem > 9) mCountItem = 9;

        // The layout is chosen from the capped count, but the bundle keeps the full list, so the
        // overflow counter can still be computed later.
        final int fragId = MediaHelper.getPhotoFragmentID(mCountItem);
        MediaPhotoNFragment fragment = new MediaPhotoNFragment();
        Bundle args = new Bundle();
        // These key strings are the contract with whatever reads the arguments, so renaming one
        // here alone leaves that value missing there.
        args.putInt("MainLayout", fragId);
        args.putBoolean("IsShowActionButton", isShowActionButton_);
        args.putBoolean("IsLocal", isLocal_);
        args.putSerializable("PhotoesPath", pathList);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Nothing is bound when the count is zero or exceeds the paths available, which keeps
        // get(i - 1) below in range.
        if (mCountItem <= 0) return;
        if (pathList.size() < mCountItem) return;

        // A new list is built on every view creation and captured by all click handlers, so they
        // always see the images of the current view.
        imageViewList=new ArrayList<>();

        for (int i = 1; i <= mCountItem; i++) {

            final int myIndex=i;
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(MediaHelper.sPROGESSVIEW_ID.get("" + i));
            ImageView imageView = (ImageView) rootView.findViewById(MediaHelper.sIMAGEVIEW_ID.get("" + i));

            imageView.setTransitionName("tran_show_image_" + i);

            imageViewList.add(imageView);
            String info = pathList.get(i - 1);
            if (MediaUtil.isGifURL2(info))
                MediaUtil.showImage(getActivity(), info, imageView ,progressBar);
            else MediaUtil.showImage_square(getActivity(), info, imageView ,progressBar);


            // add one click listener to every photo
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doClickedMedia(myIndex,imageViewList);
                }
            });


            // the remove button is shown only when isShowActionButton is set
            ImageButton imageButton = (ImageButton) rootView.findViewById(MediaHelper.sBTNVIEW_ID.get("" + i));

            imageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    doDeleteFromPreview(myIndex);
                }
            });

            // With 11 paths the ninth slot shows +2; with exactly 9 the text is cleared.
            if (i == mCountItem && i==9) {
                TextView tv = (TextView) rootView.findViewById(R.id.textview_more);
                if (tv != null) {
                    int moreCounter = pathList.size() - 9;
                    tv.setText("");
                    if (moreCounter > 0) tv.setText("+" + moreCounter);
                }
            }

            if (isShowActionButton) imageButton.setVisibility(View.VISIBLE);
            else imageButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reports removal of a 1-based slot to the listener, if one is set, and then broadcasts the
     * removal by index.
     */
    @Override
    void doDeleteFromPreview(int index) {
        if (mListener != null) mListener.onItemRemoved(index);
        JTLocalBroadcastHelper.sendBrodcast_DeleteMediaPhotoFromMediaByID(index);
    }

    @Override
    void doClickedMedia(int index,ArrayList<View> viewlist) {
        // Listener first, then the click broadcast with the same 1-based index.
        if (mListener != null) mListener.onItemClicked(index,viewlist);
        JTLocalBroadcastHelper.sendBrodcast_ClickedPhotoFromPreviewbyID(index);
    }

}
