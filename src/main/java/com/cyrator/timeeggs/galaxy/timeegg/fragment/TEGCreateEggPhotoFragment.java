/*
 * Fragment step of the egg-creation flow that edits a JTTimeegg carrying photos or a video. The
 * egg arrives serialized in the arguments, and onResume copies its date, title, description,
 * visibility and first bag's local media into the views and selection fields. onPause or
 * doFinishNext writes the edited values back into that same object. The public and private buttons
 * record the choice and ask a FragmentNextActivity host to advance. Media pickers are started
 * through MediaUtil, and their returned handler is kept in permissionHandler.
 */
package com.cyrator.timeeggs.galaxy.timeegg.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.FragmentNextActivity;
import com.cyrator.timeeggs.galaxy.common.Listener.OnNoDoubleClickListener;
import com.cyrator.timeeggs.galaxy.timeegg.MediaPreViewHandler;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;

/**
 * 功能描述：带图片/视频的创建蛋片段
 */

public class TEGCreateEggPhotoFragment extends TegCreateBaseFragment {

    /**
     * Starts true, but onResume always overwrites it from the egg, and the publish buttons set it
     * last before advancing.
     */
    private boolean isPublic = true; // default is public(true)
    private Button mBtnPrivate, mBtnPublic;
    private EditText mTegTitle, mTegDesc;
    private TextView mTegDate;
    private ImageButton mBtnChoosePhoto, mBtnChooseTitlePhoto, mBtnChooseVideo, mBtnChooseTitleVideo;
    private LottieAnimationView mBtnLocker;

    /**
     * When saving, a non-empty photo list takes precedence, so selectedVideoPath is then ignored.
     */
    private ArrayList<String> selectedPhotoPath = new ArrayList<>();
    private String selectedVideoPath = "";

    private JTTimeegg mTimeegg;

    /**
     * Stores the egg under the key "JTTimeegg", the same key onCreate reads it back with.
     */
    public static TegCreateBaseFragment newInstance(JTTimeegg timeegg) {
        TEGCreateEggPhotoFragment fragment = new TEGCreateEggPhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("JTTimeegg", timeegg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later lifecycle method uses mTimeegg and relies on it having been set here.
        mTimeegg = (JTTimeegg) getArguments().getSerializable("JTTimeegg");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // mRootView and mContext must be assigned before initView and initBtnClose, which look up
        // views and use the context.
        mRootView = inflater.inflate(R.layout.fragment_tegcreate, container, false);
        mContext = getActivity();
        initView();
        initBtnClose();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the views are reloaded from the egg each time; edits made
        // before leaving were already stored by onPause, so reloading keeps them.
        mTegDate.setText(mTimeegg.getFormatTg_time());
        mTegTitle.setText(mTimeegg.getTitle());
        // An empty description leaves whatever text the field already holds.
        if (!TextUtils.isEmpty(mTimeegg.getDescription())) {
            mTegDesc.setText(mTimeegg.getDescription());
        }
        isPublic = mTimeegg.isPublic();

        JTTimebag firstTimeBag = mTimeegg.getFirstBag();
        if (firstTimeBag != null) {
            // Photos win over video, so a bag holding both shows only its photos.
            if (firstTimeBag.hasLocalPhoto()) {
                handlePhotoes(firstTimeBag.getPhotoesLocalPath());
            } else if (firstTimeBag.hasLocalVideo()) {
                handleVideo(firstTimeBag.getVideoLocalPath());
            }
        }
    }

    private void initView() {

        TextView titleView = (TextView) mRootView.findViewById(R.id.tv_title);
        if (null !=mTimeegg && mTimeegg.isTypeTimeEgg())
            titleView.setText(getString(R.string.teg_create_msg_content));
        else
            titleView.setText(getString(R.string.teg_add_msg_content));

        // Keeps the list non-null for the size check in _setNewTimeeggValue.
        if (selectedPhotoPath == null) {
            selectedPhotoPath = new ArrayList<>();
        }

        Button datePickerBtn = (Button) mRootView.findViewById(R.id.teg_date_pickerbutton);
        datePickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showDatepicker(mContext, mTegDate);
            }
        });
        mRootView.findViewById(R.id.form_title).setVisibility(View.VISIBLE);

        mBtnPublic = (Button) mRootView.findViewById(R.id.btn_publish_public);
        mBtnPublic.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                isPublic = true;
                // Sets the flag before asking the host to advance, so any later save through
                // onPause or doFinishNext records this choice.
                doFinishClose();
            }
        });
        mBtnPrivate = (Button) mRootView.findViewById(R.id.btn_publish_private);
        mBtnPrivate.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                isPublic = false;
                doFinishClose();
            }
        });

        mTegTitle = (EditText) mRootView.findViewById(R.id.teg_title);
        mTegDate = (TextView) mRootView.findViewById(R.id.teg_date);
        mTegDesc = (EditText) mRootView.findViewById(R.id.teg_desc);
        mTegDesc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME next action on the description moves focus back to the title; any other
                // action returns false and falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mTegTitle.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mBtnLocker = (LottieAnimationView) mRootView.findViewById(R.id.teg_type_button);
        mBtnLocker.setAnimation(R.raw.checkmark);

        mBtnChoosePhoto = (ImageButton) mRootView.findViewById(R.id.choosePhoto);
        // Both photo buttons share one listener, as do both video buttons.
        mBtnChoosePhoto.setOnClickListener(photoClicker);
        mBtnChooseTitlePhoto = (ImageButton) mRootView.findViewById(R.id.chooseTitlePhoto);
        mBtnChooseTitlePhoto.setOnClickListener(photoClicker);
        mBtnChooseVideo = (ImageButton) mRootView.findViewById(R.id.chooseVideo);
        mBtnChooseVideo.setOnClickListener(videoClicker);
        mBtnChooseTitleVideo = (ImageButton) mRootView.findViewById(R.id.chooseTitleVideo);
        mBtnChooseTitleVideo.setOnClickListener(videoClicker);

        mRootView.findViewById(R.id.chooseTitleLayout).setVisibility(View.GONE);
        mRootView.findViewById(R.id.chooseLayout).setVisibility(View.GONE);
    }

    @Override
    public void doFinishClose() {
        // Does nothing if the host is not a FragmentNextActivity.
        if (mContext instanceof FragmentNextActivity){
            FragmentNextActivity mActivity = (FragmentNextActivity) mContext;
            mActivity.switchFragmentNext();
        }
    }

    @Override
    public JTTimeegg doFinishNext() {
        // Flushes the current field values into mTimeegg and returns that same instance.
        _setNewTimeeggValue();
        return mTimeegg;
    }

    private void handlePhotoes(ArrayList<String> pathList){
        // Keeps the caller's list itself rather than a copy. A non-empty list clears the video
        // path, while an empty list keeps any earlier video path.
        selectedPhotoPath = pathList;
        if (selectedPhotoPath.size() >0) {
            selectedVideoPath = "";
        }
        MediaPreViewHandler.syncLayoutPhotoes(mContext, selectedPhotoPath, false);
    }

    private void handleVideo(String data){
        selectedVideoPath = data;
        // Sets the video path without clearing selectedPhotoPath; because saving checks photos
        // first, a remaining photo selection still wins.
        MediaPreViewHandler.syncLayoutVideo(mContext, Uri.parse(selectedVideoPath), false);
    }

    private View.OnClickListener videoClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // open video picker
            permissionHandler = MediaUtil.openAlbumVideoWithPermission(mContext,
                    302);
        }
    };

    private View.OnClickListener photoClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // open photo picker
            permissionHandler = MediaUtil.openClbumWithPermissionvoid(mContext,
                    selectedPhotoPath, true);
        }
    };

    private void _setNewTimeeggValue() {
        String title = mTegTitle.getText().toString().trim();
        // The title is trimmed, then capped at 120 characters, so a 130-character entry keeps only
        // its first 120; the description is capped at 500 the same way.
        if (title.length() > 120) {
            title = title.substring(0, 120);
        }
        String description = mTegDesc.getText().toString().trim();
        if (description.length() > 500) {
            description = description.substring(0, 500);
        }

        // Both media paths are cleared first, so the bag ends up with one kind: photos if any are
        // selected, otherwise the video path, which may be the empty string.
        mTimeegg.getFirstBag().setPhotoesLocalPathEmpty();
        mTimeegg.getFirstBag().setVideoLocalPathEmpty();
        if (selectedPhotoPath.size() > 0) {
            mTimeegg.getFirstBag().setPhotoesLocalPath(selectedPhotoPath);
        } else {
            mTimeegg.getFirstBag().setVideoLocalPath(selectedVideoPath);
        }
        mTimeegg.setFormatTg_time(mTegDate.getText().toString());
        mTimeegg.setTitle(title);
        mTimeegg.setDescription(description);
        mTimeegg.setPublic(isPublic);
    }

    @Override
    public void onPause() {
        // Saves before the fragment leaves the foreground, so edits survive leaving for a picker
        // or the next step.
        _setNewTimeeggValue();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
