/*
 * Edits the title, description, date, visibility and media of a JTTimeegg passed in through the
 * fragment arguments. onResume copies the model into the form, restores any photos or video held
 * in the egg's first bag, and registers two local broadcast receivers that remove media from the
 * preview. onPause writes the form back into the model and unregisters those receivers. Photos and
 * a video are mutually exclusive: picking one clears the other, and upDateChooseIcon switches the
 * layout to match. The publish buttons set the visibility flag and ask the host activity to move
 * on, and doFinishNext hands back the updated egg.
 */
package com.cyrator.timeeggs.galaxy.timeegg.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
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

public class TEGCreateEggFragment extends TegCreateBaseFragment {
    private static final String TAG = "TEGCreateEggFragment";


    /**
     * The egg is read from the arguments in onCreate and changed in place by _setNewTimeeggValue;
     * doFinishNext returns this same object.
     */
    private JTTimeegg mTimeegg;

    private Button mBtnPublic;
    private Button mBtnPrivate;

    private TextView mTegDate;
    private EditText mTegTitle;

    private LottieAnimationView mBtnLocker;
    private EditText mTegDesc;

    private View mChooseLayout;
    private View mChooseTitleLayout;
    private View mMediaPreview;

    private ImageButton mBtnChoosePhoto;
    private ImageButton mBtnChooseTitlePhoto;
    private ImageButton mBtnChooseVideo;
    private ImageButton mBtnChooseTitleVideo;

    /**
     * The same list object is used for the whole fragment lifetime. It is cleared and refilled,
     * never replaced, so photoClicker and the photo receiver always see the current selection.
     */
    private ArrayList<String> selectedPhotoPath;
    /**
     * Starts as true but is overwritten from the model on every onResume.
     */
    private boolean isPublic = true;
    /**
     * An empty string means no video is selected. handlePhotoes resets it when photos are chosen.
     */
    private String selectedVideoPath = "";

    /**
     * The egg travels as a Serializable under the key "JTTimeegg", and onCreate reads it back with
     * the same key. Without these arguments, getArguments() in onCreate returns null.
     */
    public static TegCreateBaseFragment newInstance(JTTimeegg timeegg) {
        TegCreateBaseFragment fragment = new TEGCreateEggFragment();
        Bundle args = new Bundle();
        args.putSerializable("JTTimeegg", timeegg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTimeegg = (JTTimeegg) getArguments().getSerializable("JTTimeegg");
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // mRootView and mContext are inherited fields. They must be set before initView, which
        // looks up every view through mRootView.
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_tegcreate, container, false);
        mContext = getActivity();

        initView();
        initBtnClose();

        return mRootView;
    }

    /**
     * The form is refilled on every resume. Because onPause writes edits into mTimeegg, text typed
     * before leaving for a picker comes back from the model. The description is set only when
     * non-empty, so an empty model value leaves the field's current text in place.
     */
    @Override
    public void onResume() {
        super.onResume();
        mTegDate.setText(mTimeegg.getFormatTg_time());
        mTegTitle.setText(mTimeegg.getTitle());
        if (!TextUtils.isEmpty(mTimeegg.getDescription())) {
            mTegDesc.setText(mTimeegg.getDescription());
        }

        isPublic = mTimeegg.isPublic();

        // For a non-time-egg type the private button is hidden and the public button is
        // relabelled, so there is only one way to publish.
        if (!mTimeegg.isTypeTimeEgg()) {
            mBtnPrivate.setVisibility(View.GONE);
            mBtnPublic.setText(this.getString(R.string.publish_add_timebag));
        } else {
            mBtnPrivate.setVisibility(View.VISIBLE);
        }

        // Media is restored from the first bag. Photos win over video when the bag reports both.
        JTTimebag bag = mTimeegg.getFirstBag();
        if (bag != null) {
            if (bag.hasLocalPhoto()) {
                handlePhotoes(bag.getPhotoesLocalPath());
            } else if (bag.hasLocalVideo()) {
                handleVideo(bag.getVideoLocalPath());
            }
        }

        // This registration is paired with unregisterBroadcast in onPause, so the receivers are
        // active only while the fragment is resumed.
        this.registerBroadCast();
    }

    private void initView() {
        TextView textView = (TextView) mRootView.findViewById(R.id.tv_title);
        // The title text depends on the egg type. A null egg falls into the else branch.
        if (mTimeegg != null && mTimeegg.isTypeTimeEgg()) {
            textView.setText(this.getString(R.string.teg_create_msg_content));
        } else {
            textView.setText(this.getString(R.string.teg_add_msg_content));
        }
        // The list is created only if it does not exist yet, so a selection survives the view
        // being rebuilt.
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
                // Only a time egg forces isPublic to true. For other types the value loaded from
                // the model in onResume is kept.
                if (mTimeegg.isTypeTimeEgg()) {
                    isPublic = true;
                }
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
                // "Next" on the description moves focus to the title
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    mTegTitle.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Only the checkmark animation is set here; no click handling is attached to this view.
        mBtnLocker = (LottieAnimationView) mRootView.findViewById(R.id.teg_type_button);
        mBtnLocker.setAnimation(R.raw.checkmark);


        mBtnChoosePhoto = (ImageButton) mRootView.findViewById(R.id.choosePhoto);
        mBtnChoosePhoto.setOnClickListener(photoClicker);
        mBtnChooseTitlePhoto = (ImageButton) mRootView.findViewById(R.id.chooseTitlePhoto);
        mBtnChooseTitlePhoto.setOnClickListener(photoClicker);

        mBtnChooseVideo = (ImageButton) mRootView.findViewById(R.id.chooseVideo);
        mBtnChooseVideo.setOnClickListener(videoClicker);
        mBtnChooseTitleVideo = (ImageButton) mRootView.findViewById(R.id.chooseTitleVideo);
        mBtnChooseTitleVideo.setOnClickListener(videoClicker);
        mChooseTitleLayout = mRootView.findViewById(R.id.chooseTitleLayout);
        mMediaPreview = mRootView.findViewById(R.id.media_preview);
        mChooseLayout = mRootView.findViewById(R.id.chooseLayout);
        // This must run last, because it uses the three layout views found just above.
        upDateChooseIcon();
    }

    /**
     * Each receiver is created once and reused on later resumes. The action strings must match the
     * ones the preview broadcasts.
     */
    private void registerBroadCast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyrator.timeeggs.galaxy.REMOVEPHOTO_FROMPREVIEW");
        if (localReceiver_photo == null) {
            localReceiver_photo = new LocalReceiver_Photo();
        }
        LocalBroadcastManager.getInstance(mContext).registerReceiver(localReceiver_photo, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.cyrator.timeeggs.galaxy.REMOVEVIDEO_FROMPREVIEW");
        if (localReceiver_video == null) {
            localReceiver_video = new LocalReceiver_Video();
        }
        LocalBroadcastManager.getInstance(mContext).registerReceiver(localReceiver_video, intentFilter2);
    }

    private void unregisterBroadcast() {
        if (localReceiver_photo != null)
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(localReceiver_photo);
        if (localReceiver_video != null)
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(localReceiver_video);
    }

    /**
     * Three states are possible. With photos, the choose row and the preview show and the
     * title-row choosers hide. With only a video, just the preview shows. With neither, only the
     * title-row choosers show. For example, removing the last photo with no video set switches to
     * the third state.
     */
    private void upDateChooseIcon() {
        if (selectedPhotoPath != null && selectedPhotoPath.size() > 0) {
            mChooseLayout.setVisibility(View.VISIBLE);
            mMediaPreview.setVisibility(View.VISIBLE);
            mChooseTitleLayout.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(selectedVideoPath)) {
                mChooseLayout.setVisibility(View.GONE);
                mMediaPreview.setVisibility(View.VISIBLE);
                mChooseTitleLayout.setVisibility(View.GONE);
            } else {
                mChooseLayout.setVisibility(View.GONE);
                mMediaPreview.setVisibility(View.GONE);
                mChooseTitleLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The fragment advances only when the host is a FragmentNextActivity; with any other host this
     * does nothing.
     */
    @Override
    public void doFinishClose() {
        if (mContext instanceof FragmentNextActivity) {
            ((FragmentNextActivity) mContext).switchFragmentNext();
        }
    }

    /**
     * The form values are written into the model before it is returned, so callers always get the
     * current edits.
     */
    @Override
    public JTTimeegg doFinishNext() {
        _setNewTimeeggValue();
        return this.mTimeegg;
    }


    /**
     * Request code 302 is passed to the picker and matched in onActivityResult. The returned
     * handler is kept in the inherited permissionHandler field.
     */
    private View.OnClickListener videoClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            permissionHandler = MediaUtil.openAlbumVideoWithPermission(TEGCreateEggFragment.this.mContext,
                    302);
        }
    };

    /**
     * The current selection list is passed to the picker. The chosen paths come back in
     * onActivityResult under request code 21793.
     */
    private View.OnClickListener photoClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            permissionHandler = MediaUtil.openClbumWithPermissionvoid(TEGCreateEggFragment.this.mContext,
                    selectedPhotoPath, true);
        }
    };


    /**
     * Replaces the whole selection with pathList. A non-empty list clears the video, while an
     * empty list leaves any chosen video in place.
     */
    private void handlePhotoes(ArrayList<String> pathList) {
        selectedPhotoPath.clear();
        selectedPhotoPath.addAll(pathList);
        if (pathList.size() > 0) {
            selectedVideoPath = "";
        }
        MediaPreViewHandler.syncLayoutPhotoes(mContext, selectedPhotoPath, true);
        upDateChooseIcon();
    }


    /**
     * An empty path is ignored completely, keeping whatever was selected before. Otherwise the
     * photos are cleared so that only the video remains.
     */
    private void handleVideo(String path) {
        if (!TextUtils.isEmpty(path)) {
            selectedVideoPath = path;
            if (selectedPhotoPath != null) {
                selectedPhotoPath.clear();
            }
            MediaPreViewHandler.syncLayoutVideo(mContext, Uri.parse(selectedVideoPath), true);
            upDateChooseIcon();
        }
    }

    /**
     * Title and description are trimmed, then cut to at most 120 and 500 characters. For example,
     * a 130-character title with no surrounding spaces keeps its first 120 characters.
     */
    private void _setNewTimeeggValue() {
        String title = mTegTitle.getText().toString().trim();
        if (title.length() > 120) title = title.substring(0, 120);
        String desc = mTegDesc.getText().toString().trim();
        if (desc.length() > 500) desc = desc.substring(0, 500);
        _setNewTimeeggMediaPath();

        mTimeegg.setFormatTg_time(mTegDate.getText().toString());
        mTimeegg.setTitle(title);
        mTimeegg.setDescription(desc);
        mTimeegg.setPublic(isPublic);
    }


    /**
     * The first bag is created if the egg has none, and both media paths are cleared before one is
     * set. With no photos, the video path is stored even when it is "", which leaves the bag with
     * no media.
     */
    private void _setNewTimeeggMediaPath() {
        if (mTimeegg != null) {
            JTTimebag bag = mTimeegg.getFirstBag();
            if (bag == null) {
                bag = new JTTimebag();
                mTimeegg.setFirstBag(bag);
            }
            bag.setPhotoesLocalPathEmpty();
            bag.setVideoLocalPathEmpty();
            if (selectedPhotoPath.size() > 0) {
                bag.setPhotoesLocalPath(new ArrayList<>(selectedPhotoPath));
            } else {
                bag.setVideoLocalPath(selectedVideoPath);
            }
        }
    }


    /**
     * The model is saved before the receivers are unregistered and before the superclass pause
     * runs.
     */
    @Override
    public void onPause() {
        _setNewTimeeggValue();
        unregisterBroadcast();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A result code of 0 (Activity.RESULT_CANCELED) or missing data leaves the selection
     * unchanged. Each case also writes the media into the model at once, since onResume rebuilds
     * the preview from the first bag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 0) {
            return;
        }
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 302:
                data.getData();
                String videopath = MediaUtil.handleVideoOnKitkat(mContext, data);
                handleVideo(videopath);
                _setNewTimeeggMediaPath();
                break;

            // Request code 21793 carries the selected photo paths as a serialized list under
            // "intent_img_list_select".
            case 21793:
                ArrayList<String> pathList2 = (ArrayList<String>) data
                        .getSerializableExtra("intent_img_list_select");
                handlePhotoes(pathList2);
                _setNewTimeeggMediaPath();
                break;
        }
    }

    private LocalReceiver_Photo localReceiver_photo;
    private LocalReceiver_Video localReceiver_video;

    /**
     * Handles a request from the preview to remove the video. It clears the path, resets the video
     * preview with a null Uri, saves the change into the bag and updates the layout.
     */
    class LocalReceiver_Video extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            selectedVideoPath = "";
            MediaPreViewHandler.syncLayoutVideo(mContext, (Uri) null, true);
            _setNewTimeeggMediaPath();
            upDateChooseIcon();
        }
    }

    class LocalReceiver_Photo extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // photo_index is 1-based
            int index = intent.getIntExtra("photo_index", 0);
            // Out-of-range indexes are ignored, and a missing extra gives 0, which is ignored too.
            // For example, index 2 with three photos removes list element 1.
            if (index <= 0 || index > selectedPhotoPath.size()) {
                return;
            }
            selectedPhotoPath.remove(index - 1);
            MediaPreViewHandler.syncLayoutPhotoes(mContext, selectedPhotoPath, true);
            _setNewTimeeggMediaPath();
            upDateChooseIcon();
        }
    }

}
