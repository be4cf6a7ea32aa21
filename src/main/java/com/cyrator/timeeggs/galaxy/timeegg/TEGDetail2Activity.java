/*
 * Shows one time egg's detail screen: a header with title, place, date and owner, a cover image, a
 * like count and button, and a vertical list of the egg's bags, all loaded from the server.
 * onCreate takes either a serialized egg or a bare access token from the intent, wires the views,
 * then starts the detail and bag-list requests at the same time. The detail callback then starts
 * the liker request, so likes load only after the egg itself arrives. Each background task sits in
 * its own field, which also acts as a busy flag: while it is non-null the matching start method
 * returns early, and each callback sets it back to null. The egg, token, liker list and like flag
 * are shared state that callbacks write and the show methods read; onResume redraws from that
 * state.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.adapter.TimeeggBagAdapter;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

import java.util.ArrayList;

public class TEGDetail2Activity extends absBaseActivity {

    private static final String TAG = "TEGDetail2Activity";

    private ActionBar actionBar;
    //teg info
    private TextView txtTEGTitle;
    private TextView txtTEGLocation;
    private TextView txtTegCreatDT;
    private FloatingActionButton fab;

    private TextView countLikeTEG;
    private TextView countComment;

    private ImageButton btnCollectTEG;
    private ImageButton btnLikeTEG;
    private ImageButton btnShareTEG;
    private ImageButton btnAddComment;

    private ImageView imgTEGPubicType;

    /**
     * Stays null until the intent carries an egg or the detail request succeeds or fails; most
     * show and action methods do nothing while it is null.
     */
    private JTTimeegg mTimeegg;

    //owner info
    private Button btnOwner;
    private TextView ownerUsenameView;
    private ImageView ownerImageView;
    //picture view
    private ImageView tegCoveryImageView;

    private SwipeRefreshLayout mRefreshLayout;
    /**
     * True only while a bag load started by pull-to-refresh is pending, so that load shows the
     * swipe spinner instead of the progress bar.
     */
    private boolean isRefresh = false;

    //bag list view
    private RecyclerView bagListView;
    private TimeeggBagAdapter tegBagAdapter;

    /**
     * Flipped locally by attemptLikeTEG, then set again from the server liker list, which decides
     * the final value.
     */
    private boolean mIsLike = false;
    /**
     * Its size is the like count shown by showBtnLike; it is rebuilt on each liker fetch.
     */
    private ArrayList<JTUser> mLikerList = new ArrayList<>();


    /**
     * A non-null task field means that request is in flight; onDestroy cancels any that remain.
     */
    private TimeeggBL.GetATimeeggTask mGetATimeeggTask = null;
    private TimeeggBL.GetTimeEggBagListTask mGetTEGBagListTask = null;
    private TimeeggBL.DeleteTimeeggTask mDeleteTimeeggTask = null;
    private TimeeggBL.LikeTEGTask mLikeTimeeggTask = null;
    private TimeeggBL.FetchLikersTask mFetchLikersTask = null;


    /**
     * Identifies the egg for the detail, bag-list and delete requests; it is replaced by the egg's
     * own access token whenever an egg is known.
     */
    private String mToken;



    /**
     * Passes a full egg, so the header can be drawn before the detail request returns; the egg is
     * still fetched again by token.
     */
    public static void startActivity(Context context, JTTimeegg aTimeegg) {
        Intent detailIntent = new Intent(context, TEGDetail2Activity.class);
        detailIntent.putExtra("Timeegg", aTimeegg);
        context.startActivity(detailIntent);
    }

    /**
     * Passes only a token; FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not
     * an activity.
     */
    public static void startActivity(Context context, String aToken) {
        Intent detailIntent = new Intent(context, TEGDetail2Activity.class);
        detailIntent.putExtra("Token", aToken);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(detailIntent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tegdetail2);

        // If both extras are present, the egg wins and its access token replaces the token extra.
        JTTimeegg aTimeegg = (JTTimeegg) getIntent().getSerializableExtra("Timeegg");
        mToken = getIntent().getStringExtra("Token");
        if (aTimeegg != null) {
            mTimeegg = aTimeegg;
            mToken = mTimeegg.getAccess_token();
            Log.d(TAG, "onCreate: teg.token " + mToken);
        }

        Log.d(TAG, "onCreate: token " + mToken);

        // The inherited progress view is assigned here, before initData at the end of onCreate
        // first calls showProgress.
        mProgressView = (ProgressBar) findViewById(R.id.simple_progress);



        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBar);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // An empty title keeps the toolbar blank above the header image.
            actionBar.setTitle("");

        }

        fab = (FloatingActionButton) findViewById(R.id.fab_addContent);
        // Hidden until showTEGInView lets showBtnAddContent show it, and then only for the egg's
        // owner.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TEGAddBagActivity.startActivity(TEGDetail2Activity.this, mTimeegg);
            }
        });

        //fetch info
        ownerImageView = (ImageView) findViewById(R.id.owner_photo);
        ownerUsenameView = (TextView) findViewById(R.id.owner_name);
        btnOwner = (Button) findViewById(R.id.owner_btn);

        imgTEGPubicType = (ImageView) findViewById(R.id.teg_type);

        // Stays hidden until an egg is known; showTEGInView shows it only for eggs that are not
        // public.
        imgTEGPubicType.setVisibility(View.GONE);

        txtTEGTitle = (TextView) findViewById(R.id.teg_title);
        txtTEGLocation = (TextView) findViewById(R.id.teg_location);
        txtTegCreatDT = (TextView) findViewById(R.id.teg_createdt);

        countLikeTEG = (TextView) findViewById(R.id.count_likeTEG);
        // Both counters stay blank until the liker list arrives.
        countLikeTEG.setText("");

        countComment = (TextView) findViewById(R.id.count_comment);
        countComment.setText("");

        btnCollectTEG = (ImageButton) findViewById(R.id.btn_collectTEG);
        // Collect and share stay hidden and get no click handlers.
        btnCollectTEG.setVisibility(View.GONE);

        btnShareTEG = (ImageButton) findViewById(R.id.btn_shareTEG);
        btnShareTEG.setVisibility(View.GONE);

        btnLikeTEG = (ImageButton) findViewById(R.id.btn_likeTEG);
        btnLikeTEG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLikeTEG();
            }
        });

        ImageButton btnTEGMap = (ImageButton) findViewById(R.id.btn_tegmap);
        btnTEGMap.setVisibility(View.VISIBLE);
        btnTEGMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TEGCreateMapActivity.startActivity(TEGDetail2Activity.this, mTimeegg);
            }
        });

        btnAddComment = (ImageButton) findViewById(R.id.btn_addcomment);
        btnAddComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });



        //resize the background:

        View viewHeaderBG = (View) findViewById(R.id.tegdetail_headerbg);
        // Makes the header background a square as wide as the screen; for example, a 1080 px wide
        // screen gives 1080 x 1080.
        ViewGroup.LayoutParams params = viewHeaderBG.getLayoutParams();
        params.width = DialogUtil.getScreenWidth(this);
        params.height = params.width;
        viewHeaderBG.setLayoutParams(params);

        CardView cardView = (CardView) findViewById(R.id.teg_covery_layout);
        ViewGroup.LayoutParams cardViewParams = cardView.getLayoutParams();
        // The card is 90% of the screen width in height and 90% of that in width: with 1080 px the
        // height is 972 and the width is 972 × 0.9 = 874.8, which intValue truncates to 874.
        Double heightcardviewer = DialogUtil.getScreenWidth(this) * (0.9);
        cardViewParams.height = heightcardviewer.intValue();
        Double widthcardviewer = cardViewParams.height * 0.9;
        cardViewParams.width = widthcardviewer.intValue();
        cardView.setLayoutParams(cardViewParams);

        //Covery Image
        tegCoveryImageView = (ImageView) findViewById(R.id.teg_covery);


        //收藏列表
        // 查找SwipeRefreshLayout
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.bag_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        // isRefresh is set before the load so that initData_baglist skips the progress bar and the
        // swipe spinner alone shows activity.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefresh = true;
                initData_baglist(mToken);
            }
        });

        bagListView = (RecyclerView) findViewById(R.id.bag_list_view_recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        bagListView.setLayoutManager(layoutManager);
        //创建适配器
        tegBagAdapter = new TimeeggBagAdapter(this,
                R.layout.item_timeegg_bag);
        bagListView.setAdapter(tegBagAdapter);

        //Item增删动画
        bagListView.setItemAnimator(new DefaultItemAnimator());

        // The detail and bag-list requests both start here with the token from the intent; the bag
        // list does not wait for the detail.
        initData();
    }

    @Override
    protected void onResume() {
        // Redraws the like button, header and cover from current state. An egg passed in the
        // intent therefore shows before the requests return, and returning from another screen
        // picks up what the callbacks changed meanwhile.
        super.onResume();
        UMENGUtil.onResume(this);
        showBtnLike();
        showTEGInView();
        showTEGBag();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {

        // Each task still held is cancelled, then the adapter is released, all before the base
        // class teardown.
        if (mGetATimeeggTask != null && !mGetATimeeggTask.isCancelled()) {
            mGetATimeeggTask.cancel(true);
        }
        if (mGetTEGBagListTask != null && !mGetTEGBagListTask.isCancelled()) {
            mGetTEGBagListTask.cancel(true);
        }

        if (mDeleteTimeeggTask != null && !mDeleteTimeeggTask.isCancelled()) {
            mDeleteTimeeggTask.cancel(true);
        }

        if (mLikeTimeeggTask != null && !mLikeTimeeggTask.isCancelled()) {
            mLikeTimeeggTask.cancel(true);
        }

        if (mFetchLikersTask != null && !mFetchLikersTask.isCancelled()) {
            mFetchLikersTask.cancel(true);
        }
        if (tegBagAdapter != null) {
            tegBagAdapter.OnDestory();
        }
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored.
        if (resultCode == RESULT_CANCELED || data == null) {
            return;
        }
        switch (requestCode) {
            // bag added
            case 620:
                initData_baglist(mToken);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.teg_tegdetail_toolbar, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the egg is known, the menu is left as the base class prepared it and its result
        // is returned; otherwise the result is always true.
        boolean flag = true;
        if (mTimeegg == null) {
            flag = super.onPrepareOptionsMenu(menu);
        } else {
            super.onPrepareOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                switch (item.getItemId()) {
                    // The feedback item is hidden and disabled when this egg's token equals the
                    // feedback token, comparing without case.
                    case R.id.nav_feedback:
                        item.setEnabled(mToken.equalsIgnoreCase(GalaxyApplication.getFeedbackToken()) == false);
                        item.setVisible(mToken.equalsIgnoreCase(GalaxyApplication.getFeedbackToken()) == false);
                        break;
                    // Delete is shown and enabled only when the current user owns the egg.
                    case R.id.nav_teg_delete:
                        item.setEnabled(mTimeegg.getUser_id() == CurrentUser.userID);
                        item.setVisible(mTimeegg.getUser_id() == CurrentUser.userID);
                        break;
                    default:
                        break;
                }

            }
        }
        return flag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_feedback:
                // Opens the feedback egg in the other detail activity by its token.
                TEGDetailActivity.startActivity(TEGDetail2Activity.this, GalaxyApplication.getFeedbackToken());
                break;
            case R.id.nav_teg_delete:
                attemptDeleteTimeegg();
                break;
            default:
                // Items not handled here, such as the up arrow, go to the base class.
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    private void initData() {
        Log.d(TAG, "initData: token:" + mToken);

        initData_tegDetail(mToken);
        initData_baglist(mToken);
    }

    /**
     * 根据Token获取TEG详细
     *
     * @param token
     */
    private void initData_tegDetail(String token) {
        Log.d(TAG, "initData_tegDetail: token:" + token);
        // A call made while a detail request runs is dropped, not queued.
        if (mGetATimeeggTask != null) {
            return;
        }

        showProgress(true);
        mGetATimeeggTask = new TimeeggBL.GetATimeeggTask(token);
        mGetATimeeggTask.setCallback(new GetATimeeggListener());
        mGetATimeeggTask.execute((Void) null);
    }

    /**
     * 根据Token获取TEG的収集列表
     *
     * @param token
     */
    private void initData_baglist(String token) {
        // When a bag load is already running, a second call, from another pull or a 620 result, is
        // dropped and the swipe spinner stopped; the running load will refill the list.
        if (mGetTEGBagListTask != null) {
            isRefresh = false;
            if (mRefreshLayout != null) {
                mRefreshLayout.setRefreshing(false);
            }
            return;
        }

        // Only loads not started by a pull show the progress bar.
        if (!isRefresh) {
            showProgress(true);
        }
        mGetTEGBagListTask = new TimeeggBL.GetTimeEggBagListTask(token);
        mGetTEGBagListTask.setCallback(new FetchBagListener());
        mGetTEGBagListTask.execute((Void) null);
    }

    /**
     * Likers are fetched by the egg's numeric id, not by token.
     */
    private void initData_likerlist(int tegid) {
        if (mFetchLikersTask != null) {
            return;
        }

        showProgress(true);
        mFetchLikersTask = new TimeeggBL.FetchLikersTask(tegid);
        mFetchLikersTask.setCallback(new FetchLikersListener());
        mFetchLikersTask.execute((Void) null);
    }

    class FetchLikersListener implements JTArrayListCallbackListener {

        @Override
        public void onFinish(ArrayList<Object> arrayList, String token) {
            mFetchLikersTask = null;
            showProgress(false);

            Log.d(TAG, "onFinish: list.size()" + (arrayList == null ? 0 : arrayList.size()));

            // The liker list is rebuilt from the response. mIsLike is set here from whether the
            // current user appears in the list.
            mLikerList.clear();
            mLikerList = new ArrayList<>();
            // With a null list, the old likers are still gone, mIsLike keeps its value and nothing
            // is redrawn.
            if (arrayList != null) {
                mIsLike = false;
                for (int index = 0; index < arrayList.size(); index++) {
                    JTUser item = (JTUser) arrayList.get(index);
                    // The current user is counted as a liker if any entry has the same user id.
                    if (item.getUser_id() == CurrentUser.userID) {
                        mIsLike = true;
                    }

                    mLikerList.add(item);
                }
                showBtnLike();
                showSummary();
            }
        }

        @Override
        public void onCancelled(ArrayList<Object> arrayList, String token) {
            mFetchLikersTask = null;
            showProgress(false);
        }
    }


    class GetATimeeggListener implements JTCallbackListener {

        @Override
        public void onFinish(JTResponse response) {
            mGetATimeeggTask = null;
            showProgress(false);
            // On success, the egg is rebuilt from the response data and its access token becomes
            // mToken, so later bag reloads and deletes use the server's token.
            if (response.success) {
                // Success with no data returns here: no redraw and no liker fetch.
                if (response.data == null) {
                    return;
                }
                JTTimeegg teg = new JTTimeegg(response.data);
                if (teg != null) {
                    mTimeegg = teg;
                    mToken = mTimeegg.getAccess_token();
                    Log.d(TAG, "GetATimeeggListener-toke:" + mTimeegg.getAccess_token() + "status" + teg.getStatus());
                }
            } else {
                // On failure an egg object always exists afterwards, with status "non-exist", so
                // the redraw and liker fetch below still run.
                if (mTimeegg == null) {
                    mTimeegg = new JTTimeegg();
                }
                mTimeegg.setStatus("non-exist");
            }

            if (mTimeegg != null) {
                showTEGInView();
                // The liker fetch is chained here so it uses the id of the egg just received.
                initData_likerlist(mTimeegg.getTg_id());
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            mGetATimeeggTask = null;
            showProgress(false);
        }
    }


    class FetchBagListener implements JTArrayListCallbackListener {

        @Override
        public void onFinish(ArrayList<Object> arrayList, String strCounts) {
            // The busy flag, refresh state and spinners are reset before the list is checked, so a
            // null list still ends the loading state.
            mGetTEGBagListTask = null;
            isRefresh = false;
            if (mRefreshLayout != null) {
                mRefreshLayout.setRefreshing(false);
            }
            showProgress(false);
            Log.d(TAG, "onFinish: bagList.size()" + (arrayList == null ? 0 : arrayList.size()));
            //fetch first photo


            ArrayList<JTTimebag> tegBagList = new ArrayList<>();
            if (arrayList != null) {
                if (tegBagAdapter != null) {
                    // The adapter is emptied and refilled in server order, by index.
                    tegBagAdapter.clearData();
                }

                int index = 0;
                // Keeps the bag whose getDifferWithToday value is smallest; the strict comparison
                // keeps the first of equal values. For differences 5, 2, 2 the result is index 1.
                long tmpDiffWithToday = Long.MAX_VALUE;
                long curDiffWithToday = 0;
                for (int i = 0; i < arrayList.size(); ++i) {
                    JTTimebag bag = (JTTimebag) arrayList.get(i);
                    tegBagList.add(bag);

                    //找出距离今天最近的bag，作为图片第一张
                    curDiffWithToday = DateUtil.getDifferWithToday(bag.getTimebag_time());
                    if (tmpDiffWithToday > curDiffWithToday) {
                        tmpDiffWithToday = curDiffWithToday;
                        index = i;
                    }
                    if (tegBagAdapter != null) {
                        tegBagAdapter.addData(i, bag);
                    }

                }

                // An empty list leaves the cover unchanged; otherwise the first image of the
                // chosen bag becomes the cover, but only if that bag has a photo.
                JTTimebag tmpBag = tegBagList.isEmpty() ? null : tegBagList.get(index);
                if (mTimeegg != null && tmpBag != null && tmpBag.hasPhoto()) {
                    String strPhotoURL = (String) tmpBag.getImages().get(0);
                    mTimeegg.setCoverURL(strPhotoURL);
                }

                // The first bag is the one at list index 0, not the nearest-date bag; showTEGBag
                // uses it to decide whether to hide the creation date.
                if (mTimeegg != null && arrayList.size() > 0) {
                    mTimeegg.setFirstBag((JTTimebag) (arrayList.get(0)));
                }

                showTEGBag();

            }
        }

        @Override
        public void onCancelled(ArrayList<Object> arrayList, String strCounts) {
            mGetTEGBagListTask = null;
            isRefresh = false;
            if (mRefreshLayout != null) {
                mRefreshLayout.setRefreshing(false);
            }
            showProgress(false);
        }
    }


    private void showTEGInView() {
        if (mTimeegg != null) {
            // A deleted egg opens the missing-egg dialog and skips every field update below.
            if (mTimeegg.isDeleted()) {
                DialogUtil.nonexistTEG(TEGDetail2Activity.this);
                return;
            }

            //teg description
            String strTitle = mTimeegg.getTitle().trim();
            txtTEGTitle.setText(strTitle);

            String strLocation = mTimeegg.getLocation();
            txtTEGLocation.setText(mTimeegg.getLocation());
            // Location is hidden when it equals the title, ignoring case; no path here makes it
            // visible again on later redraws.
            if (strTitle.equalsIgnoreCase(strLocation)) {
                txtTEGLocation.setVisibility(View.GONE);
            }

            String strTEGDT = mTimeegg.getTg_time();
            if (strTEGDT != null) {
                // tg_time holds seconds from the server, or a date string on an egg built here.
                String strDate = DateUtil.getDateFromSeconds(mTimeegg.getTgTimeLong(), "yyyy-MM-dd");
                txtTegCreatDT.setText("" + strDate);
            }

            //teg owner for logined account
            final int own_id = mTimeegg.getOwner();
            String owner_name = mTimeegg.getUsername();
            String owner_photo = mTimeegg.getImg_url();

            // The current user's cached name and photo are used only when the server gave no owner
            // name and the current user is the owner.
            if (TextUtils.isEmpty(owner_name) && own_id == CurrentUser.userID) {
                owner_name = CurrentUser.userName;
                owner_photo = CurrentUser.imgUrl;
            }


            Log.d(TAG, "showTEGInView:owner_photo" + owner_photo);

            MediaUtil.showAvart(TEGDetail2Activity.this, owner_photo, ownerImageView);
            ownerUsenameView.setText(owner_name);

            //BEGIN显示添加按钮
            showBtnAddContent(true);
            //END

            btnOwner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // own_id is final so the click handler opens the profile of the owner shown at
                    // draw time.
                    UserProfileActivity.startActivity(TEGDetail2Activity.this, own_id);
                }
            });
            Log.d("", "isPUblic()" + mTimeegg.isPublic());
            imgTEGPubicType.setVisibility(mTimeegg.isPublic() ? View.GONE : View.VISIBLE);
        }
    }

    private void showBtnLike() {
        // 0 likers shows nothing, 1 to 98 show the number, and 99 or more show "99+"; for example,
        // 98 shows "98" and 99 shows "99+".
        int count = mLikerList.size();
        String strCount = "" + count;
        if (count >= 99) {
            strCount = "99+";
        } else if (count <= 0) {
            strCount = "";
        }

        countLikeTEG.setText(strCount);


        // The button image shows whether the current user likes the egg.
        DialogUtil.showImageButton(btnLikeTEG, mIsLike);

    }

    private void showTEGBag() {
        if (mTimeegg != null) {
            /*remove the create datetime while same to the first bag date.*/
            JTTimebag tegbag = mTimeegg.getFirstBag();
            // The creation date is hidden when the first bag's date, in the same yyyy-MM-dd form,
            // matches the text showTEGInView wrote. onResume calls that method first, so the text
            // is set before this comparison.
            if (tegbag != null) {
                String strTEGBagTime = DateUtil.getDateFromSeconds(tegbag.getTimebag_time(), "yyyy-MM-dd");
                String strTEGTime = txtTegCreatDT.getText().toString();
                if (strTEGTime.equalsIgnoreCase(strTEGBagTime)) {
                    txtTegCreatDT.setVisibility(View.GONE);
                }
            }
            String strImagePath = mTimeegg.getCoverURL();
            if (!TextUtils.isEmpty(strImagePath)) {

                // The suffix MediaUtil.getOSSCMD returns for "SIZE_M" is appended to the cover URL
                // before the image loads.
                strImagePath = strImagePath + MediaUtil.getOSSCMD(TEGDetail2Activity.this, "SIZE_M", strImagePath);
                MediaUtil.showImage(TEGDetail2Activity.this, strImagePath, tegCoveryImageView);
            }
        }
    }

    private void showSummary() {
    }

    //region 添加资料
    private void showBtnAddContent(boolean show) {
        // With no egg the button keeps whatever visibility it already has.
        if (mTimeegg == null) {
            return;
        }

        if (show == false) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(mTimeegg.getUser_id() == CurrentUser.userID ? View.VISIBLE : View.GONE);
        }
    }
    //endregion


    /*menu action*/

    private void attemptDeleteTimeegg() {
        // Deletion needs a known egg owned by the current user and no delete already running; the
        // confirm dialog's cancel choice has no handler.
        if (mDeleteTimeeggTask != null || mTimeegg == null || mTimeegg.getUser_id() != CurrentUser.userID) {
            return;
        }

        DialogUtil.showAlert(this, getString(R.string.message_deleteteg_title),
                getString(R.string.message_deleteteg_desc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //delete timeegg
                        _doDeleteTimeegg();
                    }
                }, null);
    }

    private void _doDeleteTimeegg() {
        // Ownership is checked again because the dialog stays open while state can change.
        if (mTimeegg == null || mTimeegg.getUser_id() != CurrentUser.userID) {
            return;
        }

        if (mDeleteTimeeggTask == null) {
            showProgress(true);
            mDeleteTimeeggTask = new TimeeggBL.DeleteTimeeggTask(mToken);
            mDeleteTimeeggTask.setCallback(new DeleteTimeeggListener());
            mDeleteTimeeggTask.execute((Void) null);
        }
    }

    /**
     * mIsLike is flipped before the request and sent as the wanted state, and the button redraws
     * at once; the liker fetch after the request finishes sets the final state.
     */
    private void attemptLikeTEG() {
        if (mTimeegg == null) {
            return;
        }

        showProgress(true);
        if (mLikeTimeeggTask == null) {
            mIsLike = !mIsLike;
            mLikeTimeeggTask = new TimeeggBL.LikeTEGTask(mTimeegg.getTg_id(), mIsLike);
            mLikeTimeeggTask.setCallback(new LikeTimeeggListener());
            mLikeTimeeggTask.execute((Void) null);

            showBtnLike();
        }
    }

    class DeleteTimeeggListener implements JTCallbackListener {

        @Override
        public void onFinish(JTResponse response) {
            mDeleteTimeeggTask = null;
            showProgress(false);
            doSimpleResponse(response);

            if (response.success) {
                // Only after a successful delete is the removed egg broadcast and the screen
                // closed; on failure the screen stays.
                JTLocalBroadcastHelper.sendBrodcast_TEGDelete(mTimeegg);
                finish();
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            mDeleteTimeeggTask = null;
            showProgress(false);
        }
    }

    class LikeTimeeggListener implements JTCallbackListener {

        @Override
        public void onFinish(JTResponse response) {
            mLikeTimeeggTask = null;
            showProgress(false);
            doSimpleResponse(response);

            // After any finished like request, successful or not, the likers are fetched again so
            // the count and button come from the server rather than the local flip.
            if (mTimeegg != null) {
                initData_likerlist(mTimeegg.getTg_id());
            }

        }

        @Override
        public void onCancelled(JTResponse response) {
            // A cancelled like request starts no refetch, so mIsLike keeps its flipped value.
            mLikeTimeeggTask = null;
            showProgress(false);
        }
    }


}
