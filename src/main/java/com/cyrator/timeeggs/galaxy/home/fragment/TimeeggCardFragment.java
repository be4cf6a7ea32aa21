/*
 * Fills one card of a timeegg from a layout resource id and a timeegg passed in the arguments
 * bundle. Views are found once by MyViewHolder. Any layout may lack any of them, so nearly every
 * binding step checks for null first. The flow is onCreate reading the arguments, then
 * onCreateView inflating, then onBindViewHolder, which hides views via resetView, binds the owner,
 * date, address, title and footprint, and then calls doShowBag for the cover, content and mood.
 * The like toggle starts at most one like task. reFreshLikeAndComment starts fetch tasks whose
 * results are written back into the shared timeegg before the toggles are re-synced. Each task
 * field doubles as an in-flight guard and is cancelled in onDestroy.
 */
package com.cyrator.timeeggs.galaxy.home.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.common.Listener.OnNoDoubleClickListener;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.CommentActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggPostBL;
import com.cyrator.timeeggs.galaxy.timeegg.common.TypeEntity;
import com.cyrator.timeeggs.galaxy.timeegg.common.TypeEntityFinder;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeMapegg;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserCitylineEarthActivity;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;

/**
 * Custom view of teg in Cardview
 */
public class TimeeggCardFragment extends absBaseFragment {
    private static final String TAG = "TimeeggCardFragment";
    private static final String ARG_CONTENT_OBJECT = "CONTENT_OBJECT";
    private static final String ARG_CONTAINER_ID = "CONTAINER_ID";
    /**
     * Pattern for both the timeegg date and the cover bag date: four-digit year, two-digit month
     * and day, joined by dots.
     */
    private static final String Date_Format = "yyyy.MM.dd";

    /**
     * Passed to inflate as a layout resource, so the containerId given to newInstance must be a
     * layout id.
     */
    private int mContainterID;
    /**
     * Read without null checks throughout binding, so the arguments must carry a timeegg before
     * onCreateView runs.
     */
    private JTTimeegg mTimeegg;

    private View mRootView;
    private MyViewHolder mViewHolder;

    /**
     * Non-null only while a like request is running; attemptLikeTEG drops new requests until a
     * callback sets it back to null.
     */
    private TimeeggBL.LikeTEGTask mLikeTimeeggTask = null;
    /**
     * Same guard role for the liker fetch; cleared in both onFinish and onCancelled.
     */
    private TimeeggBL.FetchLikersTask mFetchLikersTask = null;
    /**
     * Guard for the post-list fetch used by getTEGCommentCount; only onFinish sets it back to
     * null.
     */
    private TimeeggPostBL.GetTimeEggPostListTask mGetTEGPostListTask = null; // comment

    /**
     * Returns a new instance of TimeeggCardFragment, adding the parameters
     * into a bundle and setting them as arguments.
     */
    public static TimeeggCardFragment newInstance(int containerId, JTTimeegg timeegg) {
        TimeeggCardFragment fragmentold = new TimeeggCardFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_CONTAINER_ID, containerId);
        // Stored as Serializable in the arguments, so the same timeegg is read back in onCreate
        // when the fragment is recreated.
        args.putSerializable(ARG_CONTENT_OBJECT, timeegg);
        fragmentold.setArguments(args);

        return fragmentold;
    }

    /**
     * Access Token for capture TEG relevant POST
     */
    public String getTEGAccesToken(){
        // Before onCreate, or when no arguments were set, no timeegg exists, and callers get null.
        if (mTimeegg == null) {
            return null;
        }

        return mTimeegg.getAccess_token();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the id stays 0 and the timeegg stays null, which the inflate and bind
        // steps cannot handle.
        if (getArguments() != null) {
            mContainterID = getArguments().getInt(ARG_CONTAINER_ID);
            mTimeegg = (JTTimeegg) getArguments().getSerializable(ARG_CONTENT_OBJECT);
        }
    }

    /**
     * Inflates the view associated to CardFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(mContainterID, container, false);
        mViewHolder = new MyViewHolder(mRootView);
        // The holder must exist before binding, because every bind step reads its fields.
        onBindViewHolder();

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Binds top to bottom after resetView. Each section re-shows only the views it fills. The
     * footer step may return early, before the like, comment, cover and mood parts are bound.
     */
    private void onBindViewHolder() {
        mViewHolder.resetView();

        // 1. 点击TEG 显示详情
        if (mViewHolder.tegLayout != null) {
            mViewHolder.tegLayout.setOnClickListener(new OnNoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    // The detail screen gets the cover image as its transition view when visible;
                    // otherwise it gets the content background.
                    View v1 = mViewHolder.coveryImage;
                    if (v1.getVisibility() != View.VISIBLE) {
                        v1 = mViewHolder.tegContentBG;
                    }

                    TEGDetailActivity.startActivity(getActivity(), mTimeegg,  v1);
                }
            });

            // Returning true consumes the long press, so a long press never opens the detail
            // screen.
            mViewHolder.tegLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // long press is consumed, onClick will not be called
                    return true;
                }
            });
        }

        // 1. show teg user information
        // button clicked to user's profile
        JTUser user = mTimeegg.getUser();
        // With no user, the owner photo and name stay hidden from resetView, and neither the
        // profile nor the cityline buttons get listeners.
        if (user != null) {

            if (mViewHolder.ownerName != null) {
                mViewHolder.ownerName.setVisibility(View.VISIBLE);
                mViewHolder.ownerName.setText(user.getUsername());
            }

            if (mViewHolder.ownerPhoto != null) {
                mViewHolder.ownerPhoto.setVisibility(View.VISIBLE);

                // user's portrait
                MediaUtil.showAvart(getActivity(), user.getUseravart(), mViewHolder.ownerPhoto);
            }

            if (mViewHolder.ownerBtn != null) {
                mViewHolder.ownerBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserProfileActivity.startActivity(getActivity(), user, mViewHolder.ownerPhoto, mViewHolder.ownerName, null);
                    }
                });
            }

            // user's cityline
            if (mViewHolder.viewCityLine != null) {
                // The cityline area is always hidden here, yet its button still gets a listener
                // that opens the user's cityline.
                mViewHolder.viewCityLine.setVisibility(View.GONE);

                if (mViewHolder.btnCityLine != null) {
                    mViewHolder.btnCityLine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UserCitylineEarthActivity.startActivity(getActivity(), user);
                        }
                    });
                }
            }
        }

        // teg date
        if (mViewHolder.tegDate != null) {
            mViewHolder.tegDate.setVisibility(View.VISIBLE);
            // The timeegg time is read as seconds. doShowBag later overwrites this text with the
            // bag's time when a cover bag exists.
            String date = DateUtil.getDateFromSeconds(mTimeegg.getTgTimeLong(), Date_Format);
            mViewHolder.tegDate.setText(date);
        }

        // teg address
        if (mViewHolder.tegAddr != null) {
            mViewHolder.tegAddr.setVisibility(View.VISIBLE);

            // Example: city "Shanghai" and country "China" give 15 characters, cut to the first
            // 10, "Shanghai, ", plus "...". A null part is concatenated as the text "null".
            String addr = mTimeegg.getCity() + ", " + mTimeegg.getCountry();

            if (addr.length() > 10) {
                addr = addr.substring(0, 10) + "...";
            }

            mViewHolder.tegAddr.setText(addr);
        }

        // teg title
        if (mViewHolder.tegTitle != null) {
            mViewHolder.tegTitle.setVisibility(View.VISIBLE);

            // 显示标题文字
            String title = mTimeegg.getTitle().trim();
            // Truncation happens before the empty check. A whitespace-only title trims to empty
            // and falls through to the default string in light gray. A 25-character title keeps 20
            // characters plus "...".
            title = (title.length() > 20) ? (title.substring(0, 20) + "...") : title;

            if (TextUtils.isEmpty(title)) {
                title = getActivity().getString(R.string.message_tegbag_default_title);
                mViewHolder.tegTitle.setTextColor(getActivity().getResources().getColor(R.color.color_lightgray));
            } else {
                mViewHolder.tegTitle.setTextColor(getActivity().getResources().getColor(R.color.color_darkgray));
            }

            mViewHolder.tegTitle.setText(title);
        }

        // footprint
        if (mViewHolder.viewFootprint != null && (mTimeegg instanceof JTTimeMapegg)) {
            JTTimeMapegg mapTeg = (JTTimeMapegg) mTimeegg;

            mViewHolder.viewFootprint.setVisibility(View.VISIBLE);

            if (mapTeg.getStatsBean() != null) {
                // Prefixing "" turns the numeric counts into text. When stats are missing, the
                // three counters keep whatever text they already had.
                mViewHolder.countCountry.setText("" + mapTeg.getStatsBean().getCountry_no());
                mViewHolder.countCity.setText("" + mapTeg.getStatsBean().getCity_no());
                mViewHolder.countTimeeggs.setText("" + mapTeg.getStatsBean().getPublic_timeegg_no());
            }

            // 点击 footprint 跳转到个人footprint
            mViewHolder.viewFootprint.setOnClickListener(new OnNoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    UserCitylineEarthActivity.startActivity(getActivity(), user);
                }
            });

        } else if (mViewHolder.viewFootprint != null) {
            mViewHolder.viewFootprint.setVisibility(View.GONE);
        }

        // footer
        if (!mTimeegg.isLoading) {
            // Show progress
            if (mViewHolder.mProgressView != null) {
                mViewHolder.mProgressView.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (mViewHolder.mProgressView != null) {
            mViewHolder.mProgressView.setVisibility(View.GONE);
        }

        // comment
        if (mViewHolder.commentBtn != null) {
            boolean isComment = mTimeegg.isComment();

            // check?
            mViewHolder.commentBtn.setChecked(isComment);
            switchShowButton(mViewHolder.commentIv, mViewHolder.commentBtn.isChecked());

            // 添加comment 跳转
            mViewHolder.commentBtn.setOnClickListener(new OnNoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    CommentActivity.startActivity(getActivity(), mTimeegg);
                }
            });
        }

        // like
        if (mViewHolder.likeBtn != null) {
            boolean isLike = mTimeegg.isLike();

            // check?
            mViewHolder.likeBtn.setChecked(isLike);
            switchShowButton(mViewHolder.likeIv, mViewHolder.likeBtn.isChecked());

            // like
            mViewHolder.likeBtn.setOnClickListener(new OnNoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    // The ToggleButton flips its checked state before the click listener runs, so
                    // isChecked already holds the new wanted state.
                    boolean newIsLike = mViewHolder.likeBtn.isChecked();
                    // The model and icon change before the request is sent and are not rolled back
                    // when the user is anonymous, when a request is already running, or when the
                    // request fails.
                    mTimeegg.setIsLike(newIsLike);
                    switchShowButton(mViewHolder.likeIv, newIsLike);

                    attemptLikeTEG(mTimeegg.getTg_id(), newIsLike);
                }
            });
        }

        // bg + mood?
        doShowBag();
    }

    /**
     * 在CARD 上显示封面, 封面视频
     */
    private void doShowBag() {
        Log.d(TAG, "_setLayout_Bag: " + mTimeegg.getTitle());

        // Cover image and video icon start hidden, so a card without media shows neither.
        if (mViewHolder.coveryImage != null) {
            mViewHolder.coveryImage.setVisibility(View.GONE);
        }

        if (mViewHolder.coveryVideoIcon != null) {
            mViewHolder.coveryVideoIcon.setVisibility(View.GONE);
        }

        // The bag may be null. In that case the date keeps the timeegg time, the content is empty,
        // and the default background is loaded.
        JTTimebag bag = mTimeegg.getCoveryBag();

        // 显示bag date
        if (mViewHolder.tegDate != null) {
            mViewHolder.tegDate.setVisibility(View.VISIBLE);
            if (bag != null) {
                String date = DateUtil.getDateFromSeconds(bag.getTimebag_time(), Date_Format);
                mViewHolder.tegDate.setText(date);
            }
        }

        // 显示bag content
        if (mViewHolder.tegContent != null) {
            mViewHolder.tegContent.setVisibility(View.VISIBLE);

            String content = "";

            if (bag != null) {
                content = bag.getContent();
            }

            content = TextUtils.isEmpty(content) ? "" : content;
            // Example: 100 characters of content become the first 80 plus "...", 83 characters in
            // all.
            content = (content.length() > 80) ? (content.substring(0, 80) + "...") : content;
            mViewHolder.tegContent.setTextColor(getResources().getColor(R.color.color_darkgray));
            mViewHolder.tegContent.setText(content);
        }

        // 显示封面
        if (mViewHolder.coveryImage != null) {
            // The progress bar stays visible while showImage loads the cover and is handed to it
            // along with the image view.
            mViewHolder.mProgressView.setVisibility(View.VISIBLE);
            mViewHolder.coveryImage.setVisibility(View.VISIBLE);

            String path = "";

            if (bag != null) {
                path = bag.getCoverPhoto();
                path = path == null ? "" : path;

                // A cover photo wins over a cover video. The video branch is tried only when the
                // photo path is empty.
                if (!TextUtils.isEmpty(path)) {
                    // MediaUtil.getOSSCMD builds a suffix from "SIZE_S" and the path, and it is
                    // appended to the URL so a small variant is fetched.
                    path = path + MediaUtil.getOSSCMD(getActivity(), "SIZE_S", path);
                } else {
                    path = bag.getCoverVideo();
                    path = path == null ? "" : path;

                    if (!TextUtils.isEmpty(path)) {
                        if (mViewHolder.coveryVideoIcon != null) {
                            mViewHolder.coveryVideoIcon.setVisibility(View.VISIBLE);
                        }

                        // Same suffix, with "video" passed as well; the video icon is shown only
                        // on this branch.
                        path = path + MediaUtil.getOSSCMD(getActivity(), "SIZE_S", path, "video");
                    }
                }
            }

            // With media, the content text is made INVISIBLE, so the image shows while the text
            // still takes its layout space.
            if (path != null && !path.isEmpty()) {
                MediaUtil.showImage(this.getActivity(), path, mViewHolder.coveryImage, mViewHolder.mProgressView);

                if (mViewHolder.tegContent != null) {
                    mViewHolder.tegContent.setVisibility(View.INVISIBLE);
                }

            } else {
                // default background
                String darksky = "https://update.cdn.example/asset/bg_darksky.gif";
                // The fallback background gets the same small-size suffix. The content text stays
                // visible but turns light gray.
                darksky = darksky + MediaUtil.getOSSCMD(getActivity(), "SIZE_S", darksky);
                MediaUtil.showImage(this.getActivity(), darksky, mViewHolder.coveryImage, mViewHolder.mProgressView);
                if (mViewHolder.tegContent != null) {
                    mViewHolder.tegContent.setTextColor(getResources().getColor(R.color.color_lightgray));
                }
            }
        }

        // moods?
        TypeEntity mood = bag != null ? TypeEntityFinder.find(bag.getMoods()) : null;
        if (mood != null) {
            mViewHolder.watermarkMoods.setImageResource(mood.getResource());
            mViewHolder.watermarkMoods.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.watermarkMoods.setVisibility(View.GONE);
        }
    }

    // check=true send like; false, cancel like
    private void attemptLikeTEG(int tegID, boolean check) {
        // 没有登陆不能添加赞
        if (CurrentUser.isAnonymous()) {
            // Anonymous users get no request, but the toggle and model already show the new state.
            return;
        }

        // already in request?
        if (mLikeTimeeggTask != null) {
            return;
        }

        // check true sends a like; false cancels one. The result is not read back, and both
        // callbacks only clear the guard.
        mLikeTimeeggTask = new TimeeggBL.LikeTEGTask(tegID, check);
        mLikeTimeeggTask.setCallback(new JTCallbackListener() {
            @Override
            public void onFinish(JTResponse r) {
                mLikeTimeeggTask = null;
            }

            @Override
            public void onCancelled(JTResponse r) {
                mLikeTimeeggTask = null;
            }
        });

        mLikeTimeeggTask.execute((Void) null);
    }

    /**
     * Loads the likers of this timeegg. It is skipped while one fetch is running or when no
     * timeegg exists.
     */
    private void getTEGLikeCount() {
        // 已经在加载，则不需要重复
        if (mFetchLikersTask != null) return;
        if (mTimeegg == null) return;

        mFetchLikersTask = new TimeeggBL.FetchLikersTask(mTimeegg.getTg_id());
        mFetchLikersTask.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onFinish(ArrayList<Object> arrayList, String token) {
                mFetchLikersTask = null;

                Log.d(TAG, "onFinish: list.size()" + arrayList.size() + "strTegID:" + token);

                if (mTimeegg != null) {
                    // The liker list replaces the model's list. isLike is then re-read from the
                    // model to set the toggle and icon again.
                    mTimeegg.setLikerList(arrayList);

                    if (mViewHolder != null) {
                        mViewHolder.likeBtn.setChecked(mTimeegg.isLike());
                        switchShowButton(mViewHolder.likeIv, mViewHolder.likeBtn.isChecked());
                    }
                }
            }

            @Override
            public void onCancelled(ArrayList<Object> arrayList, String token) {
                mFetchLikersTask = null;
            }
        });

        mFetchLikersTask.execute((Void) null);
    }

    /**
     * Loads the timeegg's posts by its access token and stores them in the model to refresh the
     * comment toggle. It is skipped while one is running.
     */
    private void getTEGCommentCount() {
        // 已经在加载，则不需要重复
        if (mGetTEGPostListTask != null) return;
        if (mTimeegg == null) return;

        mGetTEGPostListTask = new TimeeggPostBL.GetTimeEggPostListTask(mTimeegg.getAccess_token());
        mGetTEGPostListTask.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onFinish(ArrayList<Object> arrayList, String token) {
                mGetTEGPostListTask = null;

                if (mTimeegg != null) {
                    // After the post list is stored, isComment is read again, so the toggle
                    // reflects the fetched posts.
                    mTimeegg.setPostList(arrayList);

                    if (mViewHolder != null) {
                        mViewHolder.commentBtn.setChecked(mTimeegg.isComment());
                        switchShowButton(mViewHolder.commentIv, mViewHolder.commentBtn.isChecked());
                    }
                }
            }

            @Override
            public void onCancelled(ArrayList<Object> arrayList, String token) {
                // do nothing, still show last version
            }
        });

        mGetTEGPostListTask.execute((Void) null);
    }

    /**
     * 刷新 Like
     */
    public void reFreshLikeAndComment() {
        if (mViewHolder == null || mTimeegg == null) {
            return;
        }

        getTEGCommentCount();

        getTEGLikeCount();
    }

    @Override
    public void onDestroy() {
        // Only running, not-yet-cancelled tasks are cancelled; cancel(true) allows interrupting
        // the running request.
        if ((mLikeTimeeggTask != null) && (!mLikeTimeeggTask.isCancelled())) {
            mLikeTimeeggTask.cancel(true);
        }

        if ((mFetchLikersTask != null) && (!mFetchLikersTask.isCancelled())) {
            mFetchLikersTask.cancel(true);
        }

        if ((mGetTEGPostListTask != null) && (!mGetTEGPostListTask.isCancelled())) {
            mGetTEGPostListTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * 设置TogggleButton 被按后, 更改 Image Color
     */
    private void switchShowButton(ImageView btn, boolean check) {
        DialogUtil.showImageButton(btn, check, R.color.colorBtnSelected, R.color.colorBtnUnFocused2);
    }

    /**
     * ViewHolder类
     * Holds whatever inflated views that associated to {@link R.id}
     */
    class MyViewHolder {

        // tegLayout
        View tegLayout;

        ProgressBar mProgressView;

        // Covery Content: Location Area
        ImageView coveryImage;
        ImageView coveryVideoIcon;

        // owner
        View ownerInfo;
        ImageView ownerPhoto;
        TextView ownerName;
        Button ownerBtn;

        // owner's cityline
        View viewCityLine;
        Button btnCityLine;
        TextView txtCityLine;
        ImageView iconCityLine;

        // date and address
        View tegDateInfo;
        TextView tegDate;
        View tegAddrInfo;
        TextView tegAddr;
        TextView tegTitle;

        // footprint
        View viewFootprint;
        TextView countCountry;
        TextView countCity;
        TextView countTimeeggs;

        // Covery Content: BG-large
        TextView tegContent;
        ImageView tegContentBG;

        // Footer Panel,
        View viewAction;
        ToggleButton likeBtn;
        ToggleButton commentBtn;

        // Icon
        ImageView likeIv;
        ImageView commentIv;

        // Moods Watermark
        ImageView watermarkMoods;

        public MyViewHolder(View v) {
            tegLayout = v.findViewById(R.id.timeegg_layout);

            mProgressView = (ProgressBar) v.findViewById(R.id.simple_progress);

            // owner
            ownerInfo = v.findViewById(R.id.ownerview);
            ownerPhoto = (ImageView) v.findViewById(R.id.owner_photo);
            ownerName = (TextView) v.findViewById(R.id.owner_name);
            ownerBtn = (Button) v.findViewById(R.id.owner_btn);

            // owner's cityline
            viewCityLine = v.findViewById(R.id.view_cityline);
            btnCityLine = (Button) v.findViewById(R.id.btn_cityline);
            txtCityLine = (TextView) v.findViewById(R.id.txt_cityline);
            iconCityLine = (ImageView) v.findViewById(R.id.icon_cityline);

            // covery
            coveryImage = (ImageView) v.findViewById(R.id.teg_covery);
            coveryVideoIcon = (ImageView) v.findViewById(R.id.teg_covery_video_icon);

            // Content: Location Area
            tegTitle = (TextView) v.findViewById(R.id.teg_title);
            tegDate = (TextView) v.findViewById(R.id.teg_date);
            tegAddr = (TextView) v.findViewById(R.id.teg_address);

            // footprint
            countCountry = (TextView) v.findViewById(R.id.count_country);
            countCity = (TextView) v.findViewById(R.id.count_city);
            countTimeeggs = (TextView) v.findViewById(R.id.count_timeeggs);

            tegAddrInfo = v.findViewById(R.id.teg_address_info);
            tegDateInfo = v.findViewById(R.id.teg_date_info);
            viewFootprint = v.findViewById(R.id.view_footprint);

            // tegContent: BG Area
            tegContent = (TextView) v.findViewById(R.id.teg_content);
            tegContentBG = (ImageView) v.findViewById(R.id.teg_content_bg);

            // Footer Panel
            viewAction = v.findViewById(R.id.view_action);
            commentIv = (ImageView) v.findViewById(R.id.iv_comment);
            likeIv = (ImageView) v.findViewById(R.id.iv_like);
            commentBtn = (ToggleButton) v.findViewById(R.id.btn_comment);
            likeBtn = (ToggleButton) v.findViewById(R.id.btn_like);

            // Moods Watermark
            watermarkMoods = (ImageView) v.findViewById(R.id.watermark_moods);
        }

        /**
         * 重置所有VIEW 的显示， 除XML SHOW= TRUE 以外
         */
        private void resetView() {
            if (mProgressView != null) {
                mProgressView.setVisibility(View.GONE);
            }
            if (ownerPhoto != null) {
                ownerPhoto.setVisibility(View.GONE);
            }
            if (ownerName != null) {
                ownerName.setVisibility(View.GONE);
            }
            if (coveryImage != null) {
                coveryImage.setVisibility(View.GONE);
            }
            if (coveryVideoIcon != null) {
                coveryVideoIcon.setVisibility(View.GONE);
            }
            if (tegTitle != null) {
                tegTitle.setVisibility(View.GONE);
            }
            if (tegDate != null) {
                tegDate.setVisibility(View.GONE);
            }
            if (tegAddr != null) {
                tegAddr.setVisibility(View.GONE);
            }
            if (viewAction != null) {
                viewAction.setVisibility(View.GONE);
            }
            if (tegContent != null) {
                tegContent.setVisibility(View.GONE);
            }
        }
    } // end class MyViewHolder
}
