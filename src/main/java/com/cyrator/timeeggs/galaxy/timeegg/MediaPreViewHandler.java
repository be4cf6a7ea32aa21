/*
 * Builds and swaps in a square preview fragment, inside the media_preview container, that shows a
 * timebag's photos, its video or only its text. syncLayout chooses photos first, then video, then
 * text; the other two public entry points preview a local selection and can show or hide the
 * delete buttons. Each path packs a Bundle with the timeegg, the timebag, the media and a layout
 * id, creates one of three nested fragment subclasses and commits a replace transaction. The
 * shared base fragment inflates the layout from that Bundle, reads the other arguments, sets up
 * the blurred text card, and reports taps and deletes as local broadcasts. The subclasses then
 * fill in the date, the video view or up to nine image slots.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurgle.blurkit.BlurLayout;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.AnimationUtil;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaPreViewHandler {
    /**
     * Every preview replaces whatever this container holds, so the host activity's layout must
     * include it, and the host must be a FragmentActivity for the cast in replaceFragment to
     * succeed.
     */
    private static final int ContainerID = R.id.media_preview;
    private static final String TAG = "MediaPreViewHandler";
    /**
     * The builders write these keys and absMediaPreFragment reads them back. The flags
     * "IsShowActionButton" and "IsOnlyContent" use literal keys in both places, so a rename must
     * change both sides.
     */
    private static final String ARGS_KEY_TEGBAG = "Timebag";
    private static final String ARGS_KEY_LAYOUT = "MainLayout";
    private static final String ARGS_KEY_PHOTO = "PhotoesPath";
    private static final String ARGS_KEY_VIDEO = "VideoUri";
    private static final String ARGS_KEY_TIMEEGG = "Timeegg";




    /**
     * Keys are decimal strings, and every lookup builds them with ""+n. Layouts are keyed by photo
     * count "0" to "9"; image and button ids are keyed by slot "1" to "9".
     */
    private static HashMap<String, Integer> sFRAGMENT_ID = null;
    private static HashMap<String, Integer> sIMAGEVIEW_ID = null;
    private static HashMap<String, Integer> sBTNVIEW_ID = null;
    /**
     * Fills each map only when it is still null, so repeated calls do nothing. It must run before
     * any map lookup, because get on a null map throws NullPointerException; both callers in this
     * file call it first.
     */
    private static void initData() {
        if(null == sFRAGMENT_ID){
            sFRAGMENT_ID = new HashMap<String, Integer>();
            sFRAGMENT_ID.put("0", R.layout.fragment_photo_pre0);
            sFRAGMENT_ID.put("1", R.layout.fragment_photo_pre1);
            sFRAGMENT_ID.put("2", R.layout.fragment_photo_pre2);
            sFRAGMENT_ID.put("3", R.layout.fragment_photo_pre3);
            sFRAGMENT_ID.put("4", R.layout.fragment_photo_pre4);
            sFRAGMENT_ID.put("5", R.layout.fragment_photo_pre5);
            sFRAGMENT_ID.put("6", R.layout.fragment_photo_pre6);
            sFRAGMENT_ID.put("7", R.layout.fragment_photo_pre7);
            sFRAGMENT_ID.put("8", R.layout.fragment_photo_pre8);
            sFRAGMENT_ID.put("9", R.layout.fragment_photo_pre9);
        }

        if (null == sIMAGEVIEW_ID){
            sIMAGEVIEW_ID = new HashMap<String, Integer>();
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

        if(null == sBTNVIEW_ID){
            sBTNVIEW_ID = new HashMap<String, Integer>();
            sBTNVIEW_ID.put("1", R.id.imageButton1);
            sBTNVIEW_ID.put("2", R.id.imageButton2);
            sBTNVIEW_ID.put("3", R.id.imageButton3);
            sBTNVIEW_ID.put("4", R.id.imageButton4);
            sBTNVIEW_ID.put("5", R.id.imageButton5);
            sBTNVIEW_ID.put("6", R.id.imageButton6);
            sBTNVIEW_ID.put("7", R.id.imageButton7);
            sBTNVIEW_ID.put("8", R.id.imageButton8);
            sBTNVIEW_ID.put("9", R.id.imageButton9);
        }
    }

    /**
     * tegbag is dereferenced at once, so it must not be null. The fragment is returned after its
     * transaction has been committed. The saved-bag paths pass false for the action buttons, and
     * the text-only path writes false itself, so no delete buttons appear here.
     */
    public static Fragment syncLayout(Activity activity, JTTimeegg tegg, JTTimebag tegbag) {
        Fragment _fragment;
        if (tegbag.hasPhoto()) {
            _fragment =_doLayoutPhotoByFragment(activity, tegbag.getImages(), tegg, tegbag, false);
        } else if (tegbag.hasVideo()) {
            String _uri = tegbag.getVideo();
            // The stored video string is parsed as a Uri here; the video path checks only for
            // null, not for an empty value.
            _fragment = _doLayoutVideoByFragment(activity, Uri.parse(_uri), tegg, tegbag, false);
        } else {
            _fragment = _doLayoutOnlyContentByFragment(activity, tegg, tegbag);
        }
        return _fragment;
    }

    /**
     * tegg and tegbag are null here, so the base fragment skips both the OSS suffix step and the
     * text card and shows the media as given.
     */
    public static void syncLayoutVideo(Activity activity, Uri _uri, boolean isShowActionButton) {
        _doLayoutVideoByFragment(activity, _uri, null, null, isShowActionButton);
    }

    /**
     * The paths are used unchanged because mBag is null. Passing null or an empty list selects
     * fragment_photo_pre0.
     */
    public static void syncLayoutPhotoes(Activity activity, ArrayList<String> selectedPhotoPath, boolean isShowActionButton) {
        _doLayoutPhotoByFragment(activity, selectedPhotoPath, null, null, isShowActionButton);
    }

    /**
     * With a null uri the container still gets replaced, by the zero-photo layout with an empty
     * list, so a stale preview never remains.
     */
    private static Fragment _doLayoutVideoByFragment(Activity activity, Uri _uri, JTTimeegg tegg, JTTimebag tegbag, boolean isShowActionButton){
        Fragment frag;
        if (_uri == null) {
            frag = _doLayoutPhotoByFragment(activity, new ArrayList<String>(), tegg, tegbag, isShowActionButton);
        } else {
            Bundle arg = new Bundle();
            arg.putSerializable(ARGS_KEY_TIMEEGG, tegg);
            arg.putSerializable(ARGS_KEY_TEGBAG, tegbag);
            arg.putParcelable(ARGS_KEY_VIDEO, _uri);
            arg.putInt(ARGS_KEY_LAYOUT, R.layout.fragment_video);
            arg.putBoolean("IsShowActionButton", isShowActionButton);

            frag = new VideoPre1Fragment();
            frag.setArguments(arg);
            replaceFragment(activity, frag);
        }
        return frag;
    }

    /**
     * The whole list goes into the Bundle even past nine entries, while the layout is capped at
     * nine. For example, 12 paths select fragment_photo_pre9, and PhotoPreNFragment can then show
     * "+3".
     */
    private static Fragment _doLayoutPhotoByFragment(Activity activity, ArrayList<String> selectedPhotoPath, JTTimeegg tegg, JTTimebag tegbag, boolean isShowActionButton) {
        if (selectedPhotoPath == null) {
            selectedPhotoPath = new ArrayList<>();
        }
        int layoutNo = selectedPhotoPath.size();
        Log.d(TAG, "syncLayout:size: " + selectedPhotoPath.size());

        Fragment frag;
        if (layoutNo < 0) {
            frag = null;
        } else {
            if(layoutNo > 9) {
                layoutNo = 9;
            }

            Bundle arg = new Bundle();
            arg.putSerializable(ARGS_KEY_TIMEEGG, tegg);
            arg.putSerializable(ARGS_KEY_TEGBAG, tegbag);
            arg.putSerializable(ARGS_KEY_PHOTO, selectedPhotoPath);
            arg.putBoolean("IsShowActionButton", isShowActionButton);

            // The sFRAGMENT_ID lookup a few steps later needs the maps filled first.
            initData();
            frag = new PhotoPreNFragment();
            arg.putInt(ARGS_KEY_LAYOUT, sFRAGMENT_ID.get(""+layoutNo));
            frag.setArguments(arg);
            replaceFragment(activity, frag);
        }


        return frag;
    }

    /**
     * IsOnlyContent makes the base fragment show the card even when the text is empty, filled with
     * the default string, with a stronger blur that stays paused and locked.
     */
    private static Fragment _doLayoutOnlyContentByFragment(Activity activity, JTTimeegg tegg, JTTimebag tegbag) {
        Bundle arg = new Bundle();
        arg.putSerializable(ARGS_KEY_TIMEEGG, tegg);
        arg.putSerializable(ARGS_KEY_TEGBAG, tegbag);
        arg.putInt(ARGS_KEY_LAYOUT, R.layout.fragment_content_pre0);
        arg.putBoolean("IsShowActionButton", false);
        arg.putBoolean("IsOnlyContent", true);
        Fragment frag;
        frag = new ContentPre0Fragment();
        frag.setArguments(arg);
        replaceFragment(activity, frag);
        return frag;
    }


    /**
     * commit schedules the transaction rather than running it, so the fragment returned by the
     * builders has no view yet; its views appear once the manager runs onCreateView and
     * onActivityCreated.
     */
    private static void replaceFragment (Activity mActivity, Fragment fragment) {
        if (fragment != null) {


            FragmentManager fragmentManager = ((FragmentActivity) mActivity).getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(ContainerID, fragment);
            transaction.commit();
        }
    }


    /**
     * Base for all three previews. onCreateView inflates the layout named in the arguments, and
     * onActivityCreated loads the media fields and the card before each subclass fills its own
     * views. Subclasses must call super first, because viewContainer, pathList, mCountItem, mBag
     * and mTimeegg are only set there.
     */
    abstract static class absMediaPreFragment extends Fragment {
        JTTimebag mBag;
        JTTimeegg mTimeegg;
        /**
         * Number of image slots to fill. It comes from the path list before filtering and is
         * capped at 9, so it can exceed the filtered pathList.size().
         */
        protected int mCountItem = 0;
        ArrayList<String> pathList = new ArrayList<>();
        Uri videoUri = null;

        /**
         * These defaults match the defaults passed to getBoolean in onActivityCreated.
         */
        boolean isShowActionButton = true;
        boolean isOnlyContent  = false;


        private BlurLayout contentView;
        private TextView txtBagContent;

        View viewContainer;

        private WindowManager manager = null;


        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            Log.d(TAG, "onCreateView: ");
            super.onCreateView(inflater, container, savedInstanceState);
            viewContainer = inflater.inflate(getArguments().getInt(ARGS_KEY_LAYOUT), container, false);

            // The root view is forced to a square as wide as the screen. It relies on inflate
            // having given the view LayoutParams from the container.
            int _size = (int) (getScreenWidth() * 1.0);
            viewContainer.getLayoutParams().width = _size;
            viewContainer.getLayoutParams().height = _size;

            return viewContainer;
        }




        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            Log.d(TAG, "onActivityCreated: ");
            super.onActivityCreated(savedInstanceState);
                isShowActionButton = getArguments().getBoolean("IsShowActionButton", true);
                isOnlyContent = getArguments().getBoolean("IsOnlyContent", false);
                Log.d(TAG, "onActivityCreated:isOnlyContent" + isOnlyContent);

                pathList = (ArrayList<String>) getArguments().getSerializable(ARGS_KEY_PHOTO);
                if (pathList == null) {
                    pathList = new ArrayList<>();
                }
                // Capping at 9 matches the layout chosen by _doLayoutPhotoByFragment, which has
                // only nine slots.
                mCountItem = pathList.size();
                if(mCountItem > 9){
                    mCountItem = 9;
                }
                videoUri = getArguments().getParcelable(ARGS_KEY_VIDEO);
                mBag = (JTTimebag) getArguments().getSerializable(ARGS_KEY_TEGBAG);
                mTimeegg = (JTTimeegg) getArguments().getSerializable(ARGS_KEY_TIMEEGG);

                // Runs only for a saved bag. Up to seven photos use the SIZE_M flag and eight or
                // more use SIZE_S.
                if (mBag != null  && pathList.size() > 0) {
                    String sizeFlag;
                    if (pathList.size() <= 4) {
                        sizeFlag = "SIZE_M";
                    } else if (pathList.size() <= 7) {
                        sizeFlag = "SIZE_M";
                    } else {
                        sizeFlag = "SIZE_S";
                    }
                    // Each path is trimmed. Only entries containing "http" are kept, each with
                    // MediaUtil.getOSSCMD's string for the size flag appended; other entries are
                    // dropped. For example, three paths of which one is local leave two entries,
                    // while mCountItem stays 3.
                    ArrayList<String> pathListWOSSCMD = new ArrayList<>();
                    for (int i = 0; i < pathList.size(); i++) {
                        String path = pathList.get(i).trim();
                        if (!TextUtils.isEmpty(path) && path.contains("http")) {
                            path = path + MediaUtil.getOSSCMD(getActivity(), sizeFlag, path);

                            pathListWOSSCMD.add(path);
                        }
                    }
                    pathList = pathListWOSSCMD;
                }

                if (mBag != null) {
                    // getContent() is trimmed straight away, so a saved bag must carry non-null
                    // content.
                    String content = mBag.getContent().trim();
                    // The card appears when the bag has text, or always in text-only mode.
                    // Otherwise txtBagContent and contentView stay null, and onStart, onStop and
                    // toShowContentView skip the card.
                    if (!TextUtils.isEmpty(content) || isOnlyContent) {
                        contentView = (BlurLayout) viewContainer.findViewById(R.id.content_card);
                        contentView.setVisibility(View.VISIBLE);
                        txtBagContent = (TextView) viewContainer.findViewById(R.id.bag_content);
                        txtBagContent.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        txtBagContent.setMaxLines(20);
                        txtBagContent.setTextSize(16);

                        // The listener is registered before the text is set, so its first callback
                        // sees the laid-out height of the final text.
                        txtBagContent.getViewTreeObserver().addOnGlobalLayoutListener(new OnTvGlobalLayoutListener());

                        if (TextUtils.isEmpty(content)) {
                            content = getString(R.string.message_tegbag_default_content);
                        }
                        txtBagContent.setText(content);

                        // Text longer than 300 characters drops from 16sp to 12sp after being set.
                        // The 20-line limit still applies.
                        if (content.length() > 300) {
                            txtBagContent.setTextSize(12);
                        }

                        // In text-only mode the card stays visible with radius 25 and its blur
                        // paused, and onStart locks it. Otherwise it uses radius 10, starts
                        // hidden, and a tap toggles it through toShowContentView.
                        if (isOnlyContent) {
                            contentView.setBlurRadius(25);
                            contentView.setDownscaleFactor(0.12f);
                            contentView.setFPS(1);
                            contentView.pauseBlur();
                        } else {
                            contentView.setBlurRadius(10);
                            contentView.setDownscaleFactor(0.12f);
                            contentView.setFPS(1);
                            // Setting false here makes the first toggle flip to true, so the first
                            // tap reveals the hidden card.
                            currentState_isLarge = false;
                            contentView.setVisibility(View.INVISIBLE);
                            contentView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    toShowContentView();
                                }
                            });
                        }
                    }
                }
        }

        @Override
        public void onResume() {
            Log.d(TAG, "onResume: ");
            super.onResume();
        }

        @Override
        public void onStart() {
            super.onStart();
            // contentView is null when no card was set up. lockView in text-only mode, otherwise
            // startBlur, matches the paused or live blur chosen in onActivityCreated.
            if (contentView != null) {
                if (isOnlyContent) {
                    contentView.lockView();
                } else {
                    contentView.startBlur();
                }
            }
        }

        @Override
        public void onStop() {
            // The blur is paused before super.onStop so it is not running while the fragment is
            // stopped; onStart resumes it.
            if (contentView != null) {
                contentView.pauseBlur();
            }
            super.onStop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mTimeegg != null) {
                mTimeegg = null;
            }
            if (mBag != null) {
                mBag = null;
            }
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Lets the host toggle the card as a tap would. It does nothing in text-only mode, where
         * the card is always shown.
         */
        public void showContent() {
            if (!isOnlyContent) {
                toShowContentView();
            }
        }

        /**
         * True means the card is expanded. The initial true is overwritten with false in
         * onActivityCreated whenever a tappable card is set up.
         */
        private boolean currentState_isLarge = true;

        /**
         * Flips the state and then runs the matching reveal animator. On open the card is made
         * visible before the animation and refreshes its blur at 30 fps afterward. On close it
         * drops to 1 fps and hides when the animation ends.
         */
        private void toShowContentView() {
            if (contentView == null) {
                return;
            }
            Animator mAnimator;
            currentState_isLarge =! currentState_isLarge;
            if (currentState_isLarge) {
                contentView.setVisibility(View.VISIBLE);
                mAnimator = AnimationUtil.getRevealAnimator(contentView, true);
                mAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        contentView.setFPS(30);
                        contentView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                mAnimator = AnimationUtil.getRevealAnimator(contentView, false);
                mAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        contentView.setFPS(1);
                        contentView.setVisibility(View.INVISIBLE);
                    }
                });
            }
            if (contentView != null) {
                mAnimator.start();
            }
        }

        protected int getScreenWidth() {
            return DialogUtil.getScreenWidth(getActivity());

        }

        /**
         * Sent through LocalBroadcastManager, so only receivers registered in this app process get
         * it. The host handles the removal and can rebuild the preview.
         */
        protected void doDeleteVideoFromPreviewbyID() {
            Intent intent = new Intent("com.cyrator.timeeggs.galaxy.REMOVEVIDEO_FROMPREVIEW");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        /**
         * photo_index is the 1-based slot number from PhotoPreNFragment, so slot 1 is pathList
         * entry 0.
         */
        protected void doDeletePhotoFromPreviewbyID(int i) {
            Intent intent = new Intent("com.cyrator.timeeggs.galaxy.REMOVEPHOTO_FROMPREVIEW");
            intent.putExtra("photo_index", i);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        /**
         * Carries the same 1-based slot index as the delete broadcast, with a different action so
         * the host can open the photo instead of removing it.
         */
        protected void doClickedPhotoFromPreviewbyID(int i) {
            Intent intent = new Intent("com.cyrator.timeeggs.galaxy.CLICKPHOTO_FROMPREVIEW");
            intent.putExtra("photo_index", i);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }


        // Flattens line breaks once the text fills most of the card, then stops listening
        private class OnTvGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

            @Override
            public void onGlobalLayout() {
                // With a 400px card, text 280px tall or more (at least 70%) has its newlines
                // replaced by spaces. The listener then removes itself, so the layout pass caused
                // by setText does not run it again.
                int textHeight = txtBagContent.getHeight();
                int cardHeight = contentView.getHeight();
                if (textHeight >= cardHeight * 0.7) {
                    String newContent = txtBagContent.getText().toString().replace("\n", " ");
                    txtBagContent.setText(newContent);
                }
                txtBagContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }

    }

    /**
     * Text-only preview. After the base sets up the card, it adds the bag date as yyyy-MM-dd and a
     * shortened position.
     */
    public static class ContentPre0Fragment extends absMediaPreFragment {
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            if (mBag != null) {
                TextView bagDT = (TextView) viewContainer.findViewById(R.id.bag_date);
                // getTimebag_time is read as seconds since the epoch, as
                // DateUtil.getDateFromSeconds takes.
                String strDT = DateUtil.getDateFromSeconds(mBag.getTimebag_time(), "yyyy-MM-dd");
                bagDT.setText(strDT);
            }
            if (mTimeegg != null) {
                TextView txtTegLatLon = (TextView) viewContainer.findViewById(R.id.teg_latlon);
                int endIndex;
                // Latitude keeps at most its first 6 characters and longitude its first 7. For
                // example, "31.230416" and "121.473701" show as "31.230,121.473"; shorter strings
                // are kept whole.
                if (mTimeegg.getLatitude().length() < 6) {
                    endIndex = mTimeegg.getLatitude().length();
                } else {
                    endIndex = 6;
                }
                String lat = mTimeegg.getLatitude().substring(0, endIndex);
                if (mTimeegg.getLongitude().length() < 7) {
                    endIndex = mTimeegg.getLongitude().length();
                } else {
                    endIndex = 7;
                }
                String lon = mTimeegg.getLongitude().substring(0, endIndex);
                txtTegLatLon.setText(lat + "," + lon);
            }
        }
    }

    /**
     * Video preview. It binds videoUri to the layout's video_view and a MediaController, and wires
     * the single delete button to the remove-video broadcast.
     */
    public static class VideoPre1Fragment extends absMediaPreFragment {
        VideoView videoView;

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Without a uri the video view and delete button are left untouched. The builder sends
            // null uris to the photo layout, so this path is not normally reached.
            if (videoUri != null) {
                videoView = (VideoView) viewContainer.findViewById(R.id.video_view);
                videoView.setVideoURI(videoUri);
                videoView.setVisibility(View.VISIBLE);

                MediaController mediaController = new MediaController(getActivity());
                MediaController.MediaPlayerControl _controller = new MediaController.MediaPlayerControl() {

                    @Override
                    public void start() {
                    }

                    @Override
                    public void pause() {
                    }

                    @Override
                    public int getDuration() {
                        return 0;
                    }

                    @Override
                    public int getCurrentPosition() {
                        return 0;
                    }

                    @Override
                    public void seekTo(int i) {
                    }

                    @Override
                    public boolean isPlaying() {
                        return false;
                    }

                    @Override
                    public int getBufferPercentage() {
                        return 0;
                    }

                    @Override
                    public boolean canPause() {
                        return false;
                    }

                    @Override
                    public boolean canSeekBackward() {
                        return false;
                    }

                    @Override
                    public boolean canSeekForward() {
                        return false;
                    }

                    @Override
                    public int getAudioSessionId() {
                        return 0;
                    }
                };
                mediaController.setMediaPlayer(_controller);
                videoView.setMediaController(mediaController);
                ImageButton btnImg = (ImageButton) viewContainer.findViewById(R.id.imageDeleteButton);
                btnImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doDeleteVideoFromPreviewbyID();
                    }
                });

                // The button is shown only for local previews that asked for it. The syncLayout
                // path passes false and hides it.
                btnImg.setVisibility(isShowActionButton ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * VideoView.suspend frees the player's resources once the fragment is destroyed; onPause
         * only pauses playback.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (videoView != null) {
                videoView.suspend();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (videoView != null) {
                videoView.pause();
            }
        }
    }

    /**
     * Photo grid preview. For each slot from 1 to mCountItem it loads pathList's entry into
     * imageViewN, forwards taps and deletes as broadcasts with slot N, and sets the button's
     * visibility.
     */
    public static class PhotoPreNFragment extends absMediaPreFragment {
        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Filtering in the base can leave fewer paths than mCountItem. In that case no slot is
            // filled at all, which avoids an index out of range.
            if (mCountItem > 0  && pathList.size() >= mCountItem) {
                initData();
                for (int i = 1; i <= mCountItem; i++) {
                    final int myIndex = i;
                    // The chosen layout must contain imageViewN and imageButtonN for every slot up
                    // to its count, or findViewById returns null and the next call throws.
                    ImageView imageView = (ImageView) viewContainer.findViewById(sIMAGEVIEW_ID.get(""+myIndex));
                    // Each image gets a distinct name, tran_show_image_1 to tran_show_image_9,
                    // that a shared-element transition can match.
                    imageView.setTransitionName("tran_show_image_" + i);
                    MediaUtil.showImage(getActivity(), pathList.get(myIndex - 1), imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doClickedPhotoFromPreviewbyID(myIndex);
                        }
                    });

                    final ImageButton btnImg = (ImageButton) viewContainer.findViewById(sBTNVIEW_ID.get(""+myIndex));


                    btnImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doDeletePhotoFromPreviewbyID(myIndex);
                        }
                    });
                    // Once a fourth slot exists, the first image's height is set to half the
                    // preview width, which is also half its height since the root is square.
                    if (i == 4) {
                        ImageView img1 = (ImageView) viewContainer.findViewById(sIMAGEVIEW_ID.get("1"));
                        img1.getLayoutParams().height = viewContainer.getLayoutParams().width / 2;
                    }
                    if (i == mCountItem) {
                        if(mCountItem == 9) {
                            TextView textMore = (TextView) viewContainer.findViewById(R.id.textview_more);
                            if (null != textMore) {
                                // Counts the filtered list. For example, 13 remaining paths put
                                // "+4" on the ninth slot, while exactly nine leave it empty.
                                // Layouts without textview_more are skipped by the null check.
                                int more = pathList.size() - 9;
                                textMore.setText("");
                                if(more > 0) {
                                    textMore.setText("+" + more);
                                }
                            }
                        }
                    }

                    if (isShowActionButton) {
                        btnImg.setVisibility(View.VISIBLE);
                    } else {
                        btnImg.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
