/*
 * Builds photo preview grids of up to nine images from a list of paths. Four static maps, filled
 * once by initData, turn a slot number "1" to "9" into resource IDs. The first map gives one
 * layout per image count. The other three give the image, remove-button and progress-bar view IDs
 * inside that layout. onBindView inflates the layout matching the count and loads each path into
 * its slot. It wires clicks on an image or its button to both the InteractionListener and a local
 * broadcast, always with a 1-based slot index. The fragment classes in this package share the same
 * maps and getPhotoFragmentID.
 */
package com.cyrator.timeeggs.galaxy.mediapreview;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaHelper {
    /**
     * Each map is created only while it is null, so repeated calls leave existing entries
     * untouched. Keys are decimal strings, so callers look them up with "" + n.
     */
    public static final void initData()
    {
        if (null == sFRAGMENT_ID) {
            sFRAGMENT_ID = new HashMap();
            sFRAGMENT_ID.put("1", R.layout.fragment_mediaphoto_pre1);
            sFRAGMENT_ID.put("2", R.layout.fragment_mediaphoto_pre2);
            sFRAGMENT_ID.put("3", R.layout.fragment_mediaphoto_pre3);
            sFRAGMENT_ID.put("4", R.layout.fragment_mediaphoto_pre4);
            sFRAGMENT_ID.put("5", R.layout.fragment_mediaphoto_pre5);
            sFRAGMENT_ID.put("6", R.layout.fragment_mediaphoto_pre6);
            sFRAGMENT_ID.put("7", R.layout.fragment_mediaphoto_pre7);
            sFRAGMENT_ID.put("8", R.layout.fragment_mediaphoto_pre8);
            sFRAGMENT_ID.put("9", R.layout.fragment_mediaphoto_pre9);
        }

        if (null==sIMAGEVIEW_ID)
        {
            sIMAGEVIEW_ID=new HashMap<>();
            sIMAGEVIEW_ID.put("1", R.id.imageView1);
            sIMAGEVIEW_ID.put("2", R.id.imageView2);
            sIMAGEVIEW_ID.put("3", R.id.imageView3);
            sIMAGEVIEW_ID.put("4", R.id.imageView4);
            sIMAGEVIEW_ID.put("5", R.id.imageView5);
            sIMAGEVIEW_ID.put("6", R.id.imageView6);
            sIMAGEVIEW_ID.put("7", R.id.imageView7);
            sIMAGEVIEW_ID.put("8", R.id.imageView8);
            sIMAGEVIEW_ID.put("9", R.id.imageView9);
        }

        if (null==sBTNVIEW_ID)
        {
            sBTNVIEW_ID=new HashMap<>();
            sBTNVIEW_ID.put("1",R.id.imageButton1);
            sBTNVIEW_ID.put("2",R.id.imageButton2);
            sBTNVIEW_ID.put("3",R.id.imageButton3);
            sBTNVIEW_ID.put("4",R.id.imageButton4);
            sBTNVIEW_ID.put("5",R.id.imageButton5);
            sBTNVIEW_ID.put("6",R.id.imageButton6);
            sBTNVIEW_ID.put("7",R.id.imageButton7);
            sBTNVIEW_ID.put("8",R.id.imageButton8);
            sBTNVIEW_ID.put("9",R.id.imageButton9);
        }

        if (null == sPROGESSVIEW_ID) {
            sPROGESSVIEW_ID = new HashMap();
            sPROGESSVIEW_ID.put("1", R.id.simple_progress1);
            sPROGESSVIEW_ID.put("2", R.id.simple_progress2);
            sPROGESSVIEW_ID.put("3", R.id.simple_progress3);
            sPROGESSVIEW_ID.put("4", R.id.simple_progress4);
            sPROGESSVIEW_ID.put("5", R.id.simple_progress5);
            sPROGESSVIEW_ID.put("6", R.id.simple_progress6);
            sPROGESSVIEW_ID.put("7", R.id.simple_progress7);
            sPROGESSVIEW_ID.put("8", R.id.simple_progress8);
            sPROGESSVIEW_ID.put("9", R.id.simple_progress9);
        }
    }

    /**
     * Returns the layout for a given image count; for example, 5 gives fragment_mediaphoto_pre5.
     * The map only holds keys 1 to 9, so callers cap the count at 9 first. Checking only
     * sFRAGMENT_ID is enough because initData fills all four maps together.
     */
    protected static final int getPhotoFragmentID(int count) {
        if (null==sFRAGMENT_ID)
        {
            initData();
        }
        return sFRAGMENT_ID.get("" + count);
    }

    /**
     * Maps a slot or count key, written as the string "1" to "9", to a resource ID; these maps are
     * shared with the fragments in this package.
     */
    protected static HashMap<String,Integer> sFRAGMENT_ID;
    protected static HashMap<String,Integer> sIMAGEVIEW_ID;
    protected static HashMap<String,Integer> sBTNVIEW_ID;
    protected static HashMap<String,Integer> sPROGESSVIEW_ID;

    // inflates the preview layout for the given paths into a new View
    public static View onBindView(final Activity activity, ViewGroup container, ArrayList<String> pathList
            , boolean isShowActionButton_, boolean isLocal_
            , InteractionListener listener) {

        // A null list is treated as empty.
        if (null==pathList) pathList=new ArrayList<String>();
        // Remote lists have their entries rewritten before layout; local lists are used as given.
        if (!isLocal_ && pathList.size()>0){
            ArrayList<String> newList=new ArrayList<String>();
            // The size tag depends only on the total entry count; for example, 10 entries give
            // SIZE_S.
            String sSize = "SIZE_M";
            if (pathList.size() <= 4)
                sSize = "SIZE_M";
            else if (pathList.size() <= 7)
                sSize = "SIZE_M";
            else sSize = "SIZE_S";

            // only remote entries are kept, with the OSS processing command appended
            for (int i = 0; i < pathList.size(); i++) {

                String s = pathList.get(i).trim();
                // Blank entries are skipped and entries without http are dropped, so the filtered
                // list can be shorter than the input, and the grid is sized from the filtered
                // list.
                if (TextUtils.isEmpty(s)) continue;
                if (s.contains("http")) newList.add(s + MediaUtil.getOSSCMD(activity, sSize, s));
            }
            pathList=newList;
        }

        int mCountItem = pathList.size();
        // More than nine entries still use the nine-slot layout, and the remainder is shown as a
        // counter on the last slot.
        if (mCountItem > 9) mCountItem = 9;
        if (mCountItem == 0) return new View(activity);

        // This runs before any view ID map lookup below, so initData has filled those maps by
        // then.
        final int fragId = getPhotoFragmentID(mCountItem);

        View rootView = LayoutInflater.from(activity).inflate(fragId, container, false);

        final ArrayList<View> imageViewList=new ArrayList<>();

        for (int i = 1; i <= mCountItem; i++) {

            // Slots are numbered from 1, and this copy of i is what the click handlers report,
            // while the path is read from index i - 1.
            final int myIndex=i;
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(sPROGESSVIEW_ID.get(""+i)) ;
            ImageView imageView = (ImageView) rootView.findViewById(sIMAGEVIEW_ID.get(""+i));
            // A distinct name per slot lets each image take part in a shared-element transition.
            imageView.setTransitionName("tran_show_image_" + i);

            // Every click is handed this same list instance, which holds all bound images in slot
            // order.
            imageViewList.add(imageView);
            String info = pathList.get(i - 1);

            // GIF URLs go through showImage and all others through showImage_square; both receive
            // the slot's progress bar.
            if (MediaUtil.isGifURL2(info))
                MediaUtil.showImage(activity, info, imageView ,progressBar);
            else MediaUtil.showImage_square(activity, info, imageView ,progressBar);

            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    // The listener is optional, but the broadcast is always sent, and it goes out
                    // after the listener call.
                    if (listener!=null) listener.onItemClicked(myIndex,imageViewList);
                    JTLocalBroadcastHelper.sendBrodcast_ClickedPhotoFromPreviewbyID(myIndex);
                }
            });

            ImageButton imageButton = (ImageButton) rootView.findViewById(sBTNVIEW_ID.get(""+i));
            imageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (listener!=null) listener.onItemRemoved(myIndex);
                    JTLocalBroadcastHelper.sendBrodcast_DeleteMediaPhotoFromMediaByID(myIndex);
                }
            });

            // Only the ninth slot of a full grid shows the overflow count: with 12 paths it reads
            // +3, and with exactly 9 it is cleared to empty.
            if (i == mCountItem && i==9) {
                TextView tv = (TextView) rootView.findViewById(R.id.textview_more);
                if (tv != null) {
                    int moreCount = pathList.size() - 9;
                    tv.setText("");
                    if (moreCount > 0) tv.setText("+" + moreCount);
                }
            }

            // When actions are off, the remove button is set to GONE, so it takes no space.
            if(isShowActionButton_) imageButton.setVisibility(View.VISIBLE);
            else imageButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    public interface InteractionListener {
        void onItemRemoved(int index);

        void onItemClicked(int index, ArrayList<View> viewlist);
    }
}
