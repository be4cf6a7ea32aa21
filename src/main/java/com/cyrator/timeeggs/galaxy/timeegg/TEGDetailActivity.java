/*
 * Shows one time egg in detail: its title and owner, a pager over its time bags with a media
 * preview, and a list of posts under a summary of likers and posters. Signed-in users can like,
 * comment and share, and the owner can also delete the egg or add bags. Loading starts in onCreate
 * with one fetch of the egg by access token, and that callback then starts the bag-list, post-list
 * and liker fetches, each of which redraws its own part of the screen. Each background task sits
 * in a field that is non-null only while it runs, which blocks duplicate starts and lets onDestroy
 * cancel it. onResume hides the widgets and redraws them from whatever data has already arrived.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.view.PlainListView;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.sharetosns.ShareToSNSFragment;
import com.cyrator.timeeggs.galaxy.timeegg.adapter.PostAdapter;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPost;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.ShareUtil;
import com.cyrator.timeeggs.galaxy.utils.SpanClickUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * mToken identifies the egg for most network calls and is overwritten from the egg's own access
 * token whenever an egg arrives, so later calls follow the loaded egg rather than the launch
 * extra.
 */
public class TEGDetailActivity extends absBaseActivity
{
    private static final String TAG = "TEGDetailActivity";

    /**
     * Opens the screen with an egg already in hand; onCreate takes the token from it and still
     * fetches a fresh copy by that token.
     */
    public static void startActivity(Context context, JTTimeegg aTimeegg)
    {
        Intent intent = new Intent(context, TEGDetailActivity.class);
        intent.putExtra("Timeegg", aTimeegg);
        context.startActivity(intent);
    }

    /**
     * The detail layout has no shared element for the caller's view, so it is not used.
     */
    public static void startActivity(Context context, JTTimeegg aTimeegg, View sharedView)
    {
        startActivity(context, aTimeegg);
    }

    /**
     * Opens by token alone. FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start
     * the screen; onOptionsItemSelected also uses this overload to open the feedback egg.
     */
    public static void startActivity(Context context, String aToken)
    {
        Intent intent = new Intent(context, TEGDetailActivity.class);
        intent.putExtra("Token", aToken);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * BagID picks which bag to show first; it is kept in mBagid and passed to initBags once the
     * bag list has loaded.
     */
    public static void startActivity(Context context, String aToken, int aBagID)
    {
        Intent intent = new Intent(context, TEGDetailActivity.class);
        intent.putExtra("Token", aToken);
        intent.putExtra("BagID", aBagID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * -1 means no preferred bag, matching the default onCreate reads when the extra is absent.
     */
    private int mBagid = -1;
    private String mToken;
    private JTTimeegg mTimeegg;
    /**
     * The starter of each of these tasks only creates one when its field is null, and both
     * onFinish and onCancelled of its listener set the field back to null, so at most one of each
     * kind runs at a time.
     */
    private TimeeggBL.GetATimeeggTask mGetATimeeggTask = null;
    private TimeeggBL.GetTimeEggBagListTask mGetTEGBagListTask = null;
    private TimeeggBL.DeleteTimeeggTask mDeleteTimeeggTask = null;
    private TimeeggBL.GetTimeEggPostListTask mGetTEGPostListTask = null;
    private TimeeggBL.DeletePostTask mDeletePostTask = null;
    private TimeeggBL.AddPostTask mAddPostTask = null;
    private TimeeggBL.LikeTEGTask mLikeTimeeggTask = null;
    private TimeeggBL.FetchLikersTask mFetchLikersTask = null;

    private View mMediaPreview;
    private FloatingActionButton fab;
    private TextView txtTEGTitle, txtSummary;
    private View hrSummary;
    private View barAction, formAddPost;
    private BroadcastReceiver localReceiver_photo;
    private LocalBroadcastManager localBroadcastManager;
    private View playbarTEGBAG;

    private TextView txtTEGbag_date, txtTEGbag_date2, tegTEGbag_content;
    private ImageButton btnDeleteTEG, btnNextTEGBag, btnLastTEGBag, btnLikeTEG,
            btnAddComment, btnCollectTEG, btnShareTEG, btnAddPostSubmit;
    private EditText txtPostContent;
    private ImageView imgTEGPubicType;
    private PostAdapter postAdapter;
    private PlainListView postListView;

    private TextView ownerUsenameView;
    private Button btnOwner;
    private ImageView ownerImageView;

    /**
     * Replaced by mTimeegg.getBags() when the bag list arrives; mCurrentIndexOfBag indexes into it
     * and is clamped by showTegBagBy.
     */
    private ArrayList<JTTimebag> mTegBagList = new ArrayList<JTTimebag>();
    private int mCurrentIndexOfBag = 0;

    private ShareToSNSFragment sharetoFragment;

    /**
     * True when any loaded post was written by the current user; showSummary then uses the wording
     * that includes that user.
     */
    private boolean mIsCommented = false;
    /**
     * Keyed by the author id as a string, so an author with several posts counts once in the
     * poster numbers.
     */
    private HashMap<String, JTUser> mPosterList = new HashMap<>();
    /**
     * Final because the adapter is built over this very list; the post callback clears and refills
     * it instead of assigning a new one.
     */
    private final List<JTPost> postList = new ArrayList<>();

    /**
     * Flipped before the like request is sent, then recomputed from the server's liker list when
     * that list is fetched again.
     */
    private boolean mIsLike = false;
    private ArrayList<JTUser> mLikerList = new ArrayList<>();

    /**
     * Set to true on load only for the egg's owner; showBtnAddContent also forces it false for
     * anyone else.
     */
    private boolean mIsShowAddButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tegdetail);

        // Both extras may be present; when the egg extra is given, its own token overrides the
        // Token extra.
        JTTimeegg atimeegg = (JTTimeegg) getIntent().getSerializableExtra("Timeegg");
        mToken = getIntent().getStringExtra("Token");

        mBagid = getIntent().getIntExtra("BagID", -1);

        if (atimeegg != null)
        {
            mTimeegg = atimeegg;
            mToken = mTimeegg.getAccess_token();
            Log.d(TAG, "onCreate: teg.token " + mToken);
        }
        // The view is counted against the token resolved just above.
        UMENGUtil.onEventByUMENG_TEGViewCount(this, mToken);
        Log.d(TAG, "onCreate: token " + mToken);

        mProgressView = (ProgressBar) findViewById(R.id.simple_progress);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        fab = (FloatingActionButton) findViewById(R.id.fab_addContent);
        // Hidden until showBtnAddContent finds the current user to be the signed-in owner.
        fab.setVisibility(View.GONE);

        mMediaPreview = findViewById(R.id.media_preview);

        // TEG BAG play bar
        playbarTEGBAG = findViewById(R.id.tegbag_playbar);
        txtTEGbag_date2 = (TextView) findViewById(R.id.tegbag_date_2);
        tegTEGbag_content = (TextView) findViewById(R.id.tegbag_content);

        btnLastTEGBag = (ImageButton) findViewById(R.id.btn_last_tegbag);
        btnLastTEGBag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Steps one bag back; showTegBagBy clamps the index and redraws only if it
                // changed.
                showTegBagBy(-1);
            }
        });
        btnNextTEGBag = (ImageButton) findViewById(R.id.btn_next_tegbag);
        btnNextTEGBag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showTegBagBy(1);
            }
        });
        txtTEGbag_date = (TextView) findViewById(R.id.tegbag_date);

        /// UI Like, Add Content, Collection, Share To SNS
        barAction = (View) findViewById(R.id.action_bar);
        // Hidden until showTEGInView finds a loaded egg that is not deleted.
        barAction.setVisibility(View.GONE);

        btnDeleteTEG = (ImageButton) findViewById(R.id.btn_deleteTEG);
        btnDeleteTEG.setVisibility(View.GONE);

        btnCollectTEG = (ImageButton) findViewById(R.id.btn_collectTEG);
        btnCollectTEG.setVisibility(View.GONE);

        btnLikeTEG = (ImageButton) findViewById(R.id.btn_likeTEG);
        btnLikeTEG.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                attemptLikeTEG();
            }
        });

        btnShareTEG = (ImageButton) findViewById(R.id.btn_shareTEG);
        btnShareTEG.setVisibility(View.GONE);
        btnShareTEG.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sharing needs a token to identify the egg, so the click does nothing until one
                // is known.
                if (TextUtils.isEmpty(mToken) == false)
                {
                    showShareToView();
                }
            }
        });

        // Closing the share menu goes through closeShareToView, which brings the add button back
        // for the owner.
        sharetoFragment = ShareToSNSFragment.newInstance();
        sharetoFragment.setListener(new ShareToSNSFragment.OnListener()
        {
            @Override
            public void onMenuClosed()
            {
                closeShareToView();
            }

            @Override
            public void onTimeeggShared(int shareResult)
            {
            }
        });

        replaceFragment(R.id.sharetosns_container, sharetoFragment);

        //-- post
        formAddPost = findViewById(R.id.form_addpost);
        btnAddPostSubmit = (ImageButton) findViewById(R.id.btn_post_submit);
        btnAddPostSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                attemptAddPost();
            }
        });

        txtPostContent = (EditText) findViewById(R.id.post_content);
        txtPostContent.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Submit is enabled only while the field holds any text; attemptAddPost still
                // trims, so whitespace-only text enables the button here but is dropped there.
                if (txtPostContent.length() != 0)
                {
                    btnAddPostSubmit.setEnabled(true);
                    btnAddPostSubmit.setClickable(true);
                    DialogUtil.showImageButton(btnAddPostSubmit, true);
                }
                else
                {
                    btnAddPostSubmit.setEnabled(false);
                    btnAddPostSubmit.setClickable(false);
                    DialogUtil.showImageButton(btnAddPostSubmit, false);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        btnAddComment = (ImageButton) findViewById(R.id.btn_addcomment);
        btnAddComment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opening the comment form hides the add button, focuses the input and toggles the
                // soft keyboard so the user can type at once.
                showBtnAddContent(false);
                formAddPost.setVisibility(View.VISIBLE);

                txtPostContent.requestFocus();

                InputMethodManager imm = (InputMethodManager) TEGDetailActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        // Anonymous users cannot open the form; attemptAddPost also returns early for them.
        if (CurrentUser.isAnonymous())
        {
            btnAddComment.setEnabled(false);
            DialogUtil.showImageButtonDisabled(btnAddComment);
        }

        //-- Owner
        ownerImageView = (ImageView) findViewById(R.id.owner_photo);
        ownerUsenameView = (TextView) findViewById(R.id.owner_name);
        btnOwner = (Button) findViewById(R.id.owner_btn);

        imgTEGPubicType = (ImageView) findViewById(R.id.teg_type);
        imgTEGPubicType.setVisibility(View.GONE);

        ImageButton btnTEGMap = (ImageButton) findViewById(R.id.btn_tegmap);
        btnTEGMap.setVisibility(View.VISIBLE);
        btnTEGMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The map screen gets the egg as currently held, which may still be the launch
                // copy if the fetch has not finished.
                TEGCreateMapActivity.startActivity(TEGDetailActivity.this, mTimeegg);
            }
        });

        // The adapter shares postList, and its click callbacks come back through PostListener.
        postAdapter = new PostAdapter(this, R.layout.item_post, postList);
        postAdapter.listener = new PostListener();
        postListView = (PlainListView) findViewById(R.id.post_list_view);
        postListView.setAdapter(postAdapter);

        txtTEGTitle = (TextView) findViewById(R.id.teg_title);
        txtTEGTitle.setText("");

        hrSummary = findViewById(R.id.teg_summary_hr);
        hrSummary.setVisibility(View.GONE);
        txtSummary = (TextView) findViewById(R.id.teg_summary);
        txtSummary.setText("");

        /// ---- broadcast
        IntentFilter intentFilter_photo = new IntentFilter();
        // The media preview sends this local broadcast when one of its photos is tapped.
        intentFilter_photo.addAction("com.cyrator.timeeggs.galaxy.CLICKPHOTO_FROMPREVIEW");
        localReceiver_photo = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The photo index from the broadcast is lowered by one and floored at 0, e.g. 3
                // becomes 2, and 0 or a missing extra both give 0; the content page opens on the
                // bag shown now.
                JTTimebag bag = mTegBagList.get(mCurrentIndexOfBag);
                int i = intent.getIntExtra("photo_index", 0);
                i = Math.max(0, i - 1);
                TEGDetailContentPageActivity.startActivity(TEGDetailActivity.this, mTimeegg, bag, i);
            }
        };
        // Registered for the life of the activity and unregistered in onDestroy.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(localReceiver_photo, intentFilter_photo);


        // Starts the load chain; every later fetch comes from the egg fetch's callback or from
        // user actions.
        initData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        UMENGUtil.onResume(this);

        // Every widget whose visibility depends on loaded data is hidden again here, and the
        // redraw calls below re-show only what the current state allows.
        fab.setVisibility(View.GONE);
        formAddPost.setVisibility(View.GONE);
        btnShareTEG.setVisibility(View.GONE);
        imgTEGPubicType.setVisibility(View.GONE);
        barAction.setVisibility(View.GONE);

        // The comment input is not cleared here, so submit stays disabled until the TextWatcher
        // sees the next edit.
        btnAddPostSubmit.setEnabled(false);
        btnAddPostSubmit.setClickable(false);
        DialogUtil.showImageButton(btnAddPostSubmit, false);

        // Both bag buttons start disabled; showTEGBag re-enables them from the current index once
        // an egg is loaded.
        DialogUtil.enableImageButton(btnLastTEGBag, false);
        DialogUtil.enableImageButton(btnNextTEGBag, false);

        txtTEGbag_date.setText("");

        // Redraws from held state, so returning from a child screen shows the last loaded data
        // without a new fetch.
        showBtnLike();
        showTEGInView();
        showTEGBag();

        // Calls showBtnAddContent(true), which shows the add button again only for the owner.
        closeShareToView();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        // Each task that exists and is not already cancelled gets cancel(true); onCancelled of its
        // listener then clears the field.
        if (mGetATimeeggTask != null)
        {
            if (mGetATimeeggTask.isCancelled() == false)
                mGetATimeeggTask.cancel(true);
        }
        if (mGetTEGBagListTask != null)
        {
            if (mGetTEGBagListTask.isCancelled() == false)
                mGetTEGBagListTask.cancel(true);
        }
        if (mDeleteTimeeggTask != null)
        {
            if (mDeleteTimeeggTask.isCancelled() == false)
                mDeleteTimeeggTask.cancel(true);
        }
        if (mGetTEGPostListTask != null)
        {
            if (mGetTEGPostListTask.isCancelled() == false)
                mGetTEGPostListTask.cancel(true);
        }
        if (mDeletePostTask != null)
        {
            if (mDeletePostTask.isCancelled() == false)
                mDeletePostTask.cancel(true);
        }
        if (mAddPostTask != null)
        {
            if (mAddPostTask.isCancelled() == false)
                mAddPostTask.cancel(true);
        }

        if (mLikeTimeeggTask != null)
        {
            if (mLikeTimeeggTask.isCancelled() == false)
                mLikeTimeeggTask.cancel(true);
        }

        if (mFetchLikersTask != null)
        {
            if (mFetchLikersTask.isCancelled() == false)
                mFetchLikersTask.cancel(true);
        }


        // Unregistered before super.onDestroy so no photo broadcast reaches the activity after it
        // is gone.
        localBroadcastManager.unregisterReceiver(localReceiver_photo);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and results without data are ignored.
        if (resultCode == RESULT_CANCELED || data == null)
        {
            return;
        }
        switch (requestCode)
        {
            // A result for request code 620 reloads the bag list, which runs initBags again with
            // mBagid.
            case 620:
                initData_baglist(mToken);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.teg_tegdetail_toolbar, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Before the egg has loaded, every item keeps its inflated state.
        if (mTimeegg == null)
        {
            return super.onPrepareOptionsMenu(menu);
        }

        super.onPrepareOptionsMenu(menu);

        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);

            switch (item.getItemId())
            {
                case R.id.nav_teg_delete:
                    // Deleting is shown and enabled only for the egg's owner.
                    item.setEnabled(mTimeegg.getUser_id() == CurrentUser.userID);
                    item.setVisible(mTimeegg.getUser_id() == CurrentUser.userID);
                    break;
                case R.id.nav_feedback:
                    // Anonymous users never see feedback; others see it unless this egg is the
                    // feedback egg itself, by a case-insensitive token match, and a null token
                    // counts as not the feedback egg.
                    if (CurrentUser.isAnonymous())
                    {
                        item.setEnabled(false);
                        item.setVisible(false);
                    }
                    else
                    {
                        item.setEnabled(mToken == null || !mToken.equalsIgnoreCase(GalaxyApplication.getFeedbackToken()));
                        item.setVisible(mToken == null || !mToken.equalsIgnoreCase(GalaxyApplication.getFeedbackToken()));
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.nav_teg_delete)
        {
            attemptDeleteTimeegg();
        }
        else if (id == R.id.nav_feedback)
        {
            // Opens a second detail screen for the feedback egg's token.
            startActivity(this, GalaxyApplication.getFeedbackToken());
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    ///----------------------------------------------------------------
    private void showSummary()
    {
        // Builds one line from the like state and then the post state, e.g. liked by you plus two
        // others reads as summary3 with their two names, and four commenters including you reads
        // as post_summary4 with 3.
        String strSummary = "";
        // Clears old text first, so an empty summary never leaves stale words showing.
        txtSummary.setText(strSummary);

        List<SpanClickUtil.ClickOjbect> datalist = new ArrayList<>();

        String tmpStr;
        String strFormat;
        if (mIsLike == false)
        {
            // When you have not liked it, only the liker count is shown, e.g. 4 likers gives
            // summary1 with 4.
            if (mLikerList.size() > 0)
            {
                strFormat = getString(R.string.message_tegdetail_summary1);
                strSummary = strSummary + String.format(strFormat, mLikerList.size());
            }
        }
        else
        {
            // Counts here include the current user; 0 is handled with 1 because mIsLike is flipped
            // before the liker list is fetched again.
            switch (mLikerList.size())
            {
                case 0:
                case 1:
                    strSummary = strSummary + getString(R.string.message_tegdetail_summary2);
                    break;
                case 2:
                case 3:
                    tmpStr = "";
                    for (int i = 0; i < mLikerList.size(); i++)
                    {
                        JTUser user = mLikerList.get(i);
                        // Your own entry is left out, so only the other likers are named, joined
                        // by ", ".
                        if (user.getUser_id() == CurrentUser.userID)
                        {
                            continue;
                        }
                        if (tmpStr.length() > 0)
                        {
                            tmpStr = tmpStr + ", ";
                        }
                        tmpStr = tmpStr + user.getUsername();

                        // Each named liker is also turned into a clickable user link for the span
                        // step below.
                        SpanClickUtil.ClickOjbect userCO = new SpanClickUtil.ClickOjbect(
                                user.getUsername(), user.getUser_id() + "", "user");
                        datalist.add(userCO);
                    }
                    strFormat = getString(R.string.message_tegdetail_summary3);
                    strSummary = strSummary + String.format(strFormat, tmpStr);
                    break;
                default:
                    strFormat = getString(R.string.message_tegdetail_summary4);
                    // One less than the count to leave out the current user, e.g. 5 likers gives
                    // 4.
                    strSummary = strSummary + String.format(strFormat, mLikerList.size() - 1);
                    break;
            }
        }

        // Set early and then overwritten at the end with the full text.
        txtSummary.setText(strSummary);

        // next post
        if (mIsCommented == false)
        {
            if (mPosterList.size() > 0)
            {
                // A likes part longer than 2 characters counts as present, so a "; " separator
                // goes before the post part.
                if (strSummary.length() > 2)
                {
                    strSummary = strSummary + "; ";
                }

                strFormat = getString(R.string.message_tegdetail_post_summary1);
                strSummary = strSummary + String.format(strFormat, mPosterList.size());
            }
        }
        else
        {
            if (strSummary.length() > 2)
            {
                strSummary = strSummary + "; ";
            }
            switch (mPosterList.size())
            {
                case 0:
                case 1:
                    strSummary = strSummary + getString(R.string.message_tegdetail_post_summary2);
                    break;
                case 2:
                case 3:
                    tmpStr = "";
                    // Names come in HashMap key order, which is not defined, and they are joined
                    // by "," and are not made clickable.
                    Set<String> keys = mPosterList.keySet();
                    for (String key : keys)
                    {
                        JTUser user = mPosterList.get(key);
                        if (user.getUser_id() == CurrentUser.userID)
                        {
                            continue;
                        }
                        if (tmpStr.length() > 0)
                        {
                            tmpStr = tmpStr + ",";
                        }
                        tmpStr = tmpStr + user.getUsername();
                    }

                    strFormat = getString(R.string.message_tegdetail_post_summary3);
                    strSummary = strSummary + String.format(strFormat, tmpStr);
                    break;
                default:
                    strFormat = getString(R.string.message_tegdetail_post_summary4);
                    // One less than the distinct posters, e.g. 4 posters including you gives 3.
                    strSummary = strSummary + String.format(strFormat, mPosterList.size() - 1);
                    break;
            }
        }

        // The closing ". " is added, and both views shown, only when some text was built.
        if (strSummary.length() > 2)
        {
            strSummary = strSummary + ". ";
        }

        hrSummary.setVisibility(strSummary.length() > 2 ? View.VISIBLE : View.GONE);
        txtSummary.setVisibility(strSummary.length() > 2 ? View.VISIBLE : View.GONE);
        txtSummary.setText(strSummary);

        // When names were recorded, SpanClickUtil builds the clickable text and LinkMovementMethod
        // makes the links respond to taps.
        if (datalist.size() > 0)
        {
            SpannableStringBuilder spannable = SpanClickUtil.getSSBuilder(strSummary, datalist);

            txtSummary.setMovementMethod(LinkMovementMethod.getInstance());
            txtSummary.setText(spannable);
        }
    }

    ///----------------------------------------------------------------
    // Data
    private void initData()
    {
        Log.d(TAG, "initData: token:" + mToken);
        // Only the egg itself is fetched here; its listener starts the bag, post and liker loads.
        initData_tegDetail(mToken);
    }

    private void initData_tegDetail(String token)
    {
        Log.d(TAG, "initData_tegDetail: token:" + token);
        // A fetch already running blocks a second one.
        if (mGetATimeeggTask == null)
        {
            showProgress(true);
            mGetATimeeggTask = new TimeeggBL.GetATimeeggTask(token);
            mGetATimeeggTask.setCallback(new GetATimeeggListener());
            mGetATimeeggTask.execute((Void) null);
        }
    }

    private void initData_baglist(String token)
    {
        // Called after the egg loads and again from onActivityResult; a load already running
        // absorbs the second call.
        if (mGetTEGBagListTask == null)
        {
            showProgress(true);
            mGetTEGBagListTask = new TimeeggBL.GetTimeEggBagListTask(token);
            mGetTEGBagListTask.setCallback(new MyBagListener());
            mGetTEGBagListTask.execute((Void) null);
        }
    }

    //-- liker
    private void initData_likerlist(int tegid)
    {
        // Likers are fetched by the egg's numeric id, not by its token.
        if (mFetchLikersTask == null)
        {
            showProgress(true);
            mFetchLikersTask = new TimeeggBL.FetchLikersTask(tegid);
            mFetchLikersTask.setCallback(new FetchLikersListener());
            mFetchLikersTask.execute((Void) null);
        }
    }

    /**
     * Rebuilds mLikerList and mIsLike from the server list, then redraws the like button and the
     * summary.
     */
    class FetchLikersListener implements JTArrayListCallbackListener
    {
        @Override
        public void onFinish(ArrayList<Object> objects, String token)
        {
            mFetchLikersTask = null;
            showProgress(false);
            Log.d(TAG, "onFinish: list.size()" + (objects == null ? 0 : objects.size()));

            // The list is emptied even on a null result, but then mIsLike keeps its old value and
            // nothing is redrawn.
            mLikerList = new ArrayList<JTUser>();
            if (objects != null)
            {
                mIsLike = false;
                for (int i = 0; i < objects.size(); i++)
                {
                    JTUser user = (JTUser) objects.get(i);
                    // A match sets mIsLike, so the button follows the server's state after an
                    // optimistic flip.
                    if (user.getUser_id() == CurrentUser.userID)
                    {
                        mIsLike = true;
                    }
                    mLikerList.add(user);
                }
                showBtnLike();

                showSummary();
            }
        }

        @Override
        public void onCancelled(ArrayList<Object> objects, String token)
        {
            mFetchLikersTask = null;
            showProgress(false);
        }
    }

    //-- post
    private void initData_postlist(String token)
    {
        if (mGetTEGPostListTask == null)
        {
            showProgress(true);
            mGetTEGPostListTask = new TimeeggBL.GetTimeEggPostListTask(token);
            mGetTEGPostListTask.setCallback(new GetPostListListener());
            mGetTEGPostListTask.execute((Void) null);
        }
    }

    class GetPostListListener implements JTArrayListCallbackListener
    {
        @Override
        public void onFinish(ArrayList<Object> objects, String token)
        {
            mGetTEGPostListTask = null;
            showProgress(false);
            Log.d(TAG, "onFinish: list.size()" + (objects == null ? 0 : objects.size()));

            // The poster map, the shared post list and mIsCommented are all reset before
            // refilling, so the results replace the old posts rather than adding to them.
            mPosterList = new HashMap<String, JTUser>();
            postList.clear();
            mIsCommented = false;
            if (objects == null)
            {
                showSummary();
            }
            else
            {
                for (int i = 0; i < objects.size(); i++)
                {
                    JTPost post = (JTPost) objects.get(i);
                    if (mTimeegg != null)
                    {
                        // Each post learns the egg owner's id, -1 with no egg, which its own
                        // canDelete check can use.
                        post.setTegOwnerID(mTimeegg.getUser_id());
                    }
                    else
                    {
                        post.setTegOwnerID(-1);
                    }

                    if (post.getAuthor() == CurrentUser.userID)
                    {
                        mIsCommented = true;
                    }

                    JTUser user = new JTUser(post.getAuthor(), post.getUsername());
                    // The same author posting twice overwrites one entry, so the poster count is
                    // per author.
                    mPosterList.put(post.getAuthor() + "", user);

                    postList.add(post);
                }
                if (postListView != null)
                {
                    // The plain list view lays itself out again to fit the new rows.
                    postListView.doReLayoutByHeight();
                }

                showSummary();
            }
        }

        @Override
        public void onCancelled(ArrayList<Object> objects, String token)
        {
            mGetTEGPostListTask = null;
            showProgress(false);
        }
    }

    private void attemptDeletePost(final int position)
    {
        // The post and its position are captured now and used later by the dialog callback.
        final JTPost post = postList.get(position);

        // Anonymous users get no dialog; otherwise the post decides through canDelete.
        if (CurrentUser.isAnonymous() == false && post.canDelete(CurrentUser.userID))
        {
            DialogUtil.showAlert(this, getString(R.string.message_deletepost_title)
                    , getString(R.string.message_deletepost_desc),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            doDeletePost(post, position);
                        }
                    }, null
            );
        }
    }

    private void doDeletePost(JTPost post, int position)
    {
        // The row is removed locally before the server call so it vanishes at once.
        postList.remove(position);
        postListView.doReLayoutByHeight();

        // If a delete is already running, only the local removal happens now; the refetch after
        // the running delete reloads the server's list.
        if (mDeletePostTask == null)
        {
            showProgress(true);
            mDeletePostTask = new TimeeggBL.DeletePostTask(post.getPost_id());
            mDeletePostTask.setCallback(new DeletePostListener());
            mDeletePostTask.execute((Void) null);
        }
    }

    class DeletePostListener implements JTCallbackListener
    {

        @Override
        public void onFinish(JTResponse response)
        {
            mDeletePostTask = null;
            showProgress(false);
            // The result is shown, and the post list is refetched whether or not it succeeded,
            // which reconciles the local removal.
            doSimpleResponse(response);

            initData_postlist(mToken);
        }

        @Override
        public void onCancelled(JTResponse response)
        {
            mDeletePostTask = null;
            showProgress(false);
        }
    }

    /**
     * Routes row taps from the adapter: delete goes through the confirm flow and the author tap
     * opens that user's profile.
     */
    private class PostListener implements PostAdapter.OnItemClickLitener
    {
        @Override
        public void onDeleteClicked(int position)
        {
            attemptDeletePost(position);
        }

        @Override
        public void onOwnerClicked(int userid)
        {
            UserProfileActivity.startActivity(TEGDetailActivity.this, userid);
        }
    }

    //-- Add Post
    private void attemptAddPost()
    {
        // Anonymous users and a submit already running are ignored.
        if (CurrentUser.isAnonymous() || mAddPostTask != null)
        {
            return;
        }

        // Progress is shown before validation and hidden again when the trimmed text is empty.
        showProgress(true);

        String postContent = txtPostContent.getText().toString();
        postContent = postContent.trim();
        if (TextUtils.isEmpty(postContent))
        {
            showProgress(false);
            return;
        }
        // Content is capped at 500 characters, e.g. 650 characters of text sends the first 500.
        if (postContent.length() > 500)
        {
            postContent = postContent.substring(0, 500);
        }

        mAddPostTask = new TimeeggBL.AddPostTask(mToken, postContent);
        mAddPostTask.setCallback(new AddPostListener());
        mAddPostTask.execute((Void) null);
    }

    class AddPostListener implements JTCallbackListener
    {
        @Override
        public void onFinish(JTResponse response)
        {
            mAddPostTask = null;
            showProgress(false);

            // On success the form closes, the input is cleared, which makes the TextWatcher
            // disable submit, the keyboard is hidden and the posts are reloaded.
            if (response.success)
            {
                showBtnAddContent(true);

                formAddPost.setVisibility(View.GONE);
                txtPostContent.setText("");

                hideSoftKeyBoard(btnAddPostSubmit.getWindowToken());
                initData_postlist(mToken);
            }

            // The response is reported on both success and failure.
            doSimpleResponse(response);
        }

        @Override
        public void onCancelled(JTResponse response)
        {
            mAddPostTask = null;
            showProgress(false);
        }
    }

    //-- LIKE
    private void attemptLikeTEG()
    {
        if (CurrentUser.isAnonymous())
        {
            return;
        }
        // Progress is shown even when the guard below skips the request.
        showProgress(true);
        if (mLikeTimeeggTask == null && mTimeegg != null)
        {
            // The new state goes out with the request, e.g. not yet liked sends true; the liker
            // refetch afterwards corrects mIsLike if the server disagrees.
            mIsLike = !mIsLike;
            mLikeTimeeggTask = new TimeeggBL.LikeTEGTask(mTimeegg.getTg_id(), mIsLike);
            mLikeTimeeggTask.setCallback(new LikeTimeeggListener());
            mLikeTimeeggTask.execute((Void) null);

            // Redraws at once so the tap shows before the server answers.
            showBtnLike();
        }
    }

    private void showBtnLike()
    {
        // Anonymous users see a disabled like button; everyone else gets mIsLike as the state
        // passed to DialogUtil.showImageButton.
        if (CurrentUser.isAnonymous())
        {
            btnLikeTEG.setEnabled(false);
            DialogUtil.showImageButtonDisabled(btnLikeTEG);
        }
        else
        {
            DialogUtil.showImageButton(btnLikeTEG, mIsLike);
        }
    }

    class LikeTimeeggListener implements JTCallbackListener
    {
        @Override
        public void onFinish(JTResponse response)
        {
            mLikeTimeeggTask = null;
            showProgress(false);

            // After any finished response the likers are refetched, which sets mIsLike and the
            // summary from the server.
            doSimpleResponse(response);

            if (mTimeegg != null)
            {
                initData_likerlist(mTimeegg.getTg_id());
            }
        }

        @Override
        public void onCancelled(JTResponse response)
        {
            mLikeTimeeggTask = null;
            showProgress(false);
        }
    }

    //-- DELETE
    private void attemptDeleteTimeegg()
    {
        // Only a signed-in owner with no delete already running reaches the confirm dialog.
        if (CurrentUser.isAnonymous() || mDeleteTimeeggTask != null)
        {
            return;
        }
        if (mTimeegg == null)
        {
            return;
        }
        if (mTimeegg.getUser_id() != CurrentUser.userID)
        {
            return;
        }

        DialogUtil.showAlert(this, getString(R.string.message_deleteteg_title)
                , getString(R.string.message_deleteteg_desc),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        doDeleteTimeegg();
                    }
                }, null
        );
    }

    private void doDeleteTimeegg()
    {
        // Ownership is checked again because the dialog callback runs later and mTimeegg may have
        // been replaced by then.
        if (mTimeegg != null && mTimeegg.getUser_id() == CurrentUser.userID)
        {
            if (mDeleteTimeeggTask == null)
            {
                showProgress(true);

                mDeleteTimeeggTask = new TimeeggBL.DeleteTimeeggTask(mToken);
                mDeleteTimeeggTask.setCallback(new DeleteTimeeggListener());
                mDeleteTimeeggTask.execute((Void) null);
            }
        }
    }

    class DeleteTimeeggListener implements JTCallbackListener
    {
        @Override
        public void onFinish(JTResponse response)
        {
            mDeleteTimeeggTask = null;
            showProgress(false);
            doSimpleResponse(response);

            // On success the deletion is broadcast with the egg so other screens can react, and
            // this screen closes.
            if (response.success)
            {
                JTLocalBroadcastHelper.sendBrodcast_TEGDelete(mTimeegg);
                finish();
            }
        }

        @Override
        public void onCancelled(JTResponse response)
        {
            mDeleteTimeeggTask = null;
            showProgress(false);
        }
    }

    //-- GET A TEG
    class GetATimeeggListener implements JTCallbackListener
    {
        @Override
        public void onFinish(JTResponse response)
        {
            mGetATimeeggTask = null;
            showProgress(false);

            // A success replaces the egg and token from the response, works out whether the add
            // button applies, and hands the egg to the share fragment.
            if (response.success == true)
            {
                // Success without data returns here, before the bag, post and liker loads below
                // are started.
                if (response.data == null)
                {
                    return;
                }
                JTTimeegg teg = new JTTimeegg(response.data);
                if (teg != null)
                {
                    mTimeegg = teg;
                    mToken = mTimeegg.getAccess_token();
                    Log.d(TAG, "GetATimeeggListener-toke:" + mTimeegg.getAccess_token() + "status" + teg.getStatus());
                    mIsShowAddButton = mTimeegg.getUser_id() == CurrentUser.userID;

                    setShareToTimeegg(mTimeegg);
                }
            }
            else
            {
                // A failed fetch marks the egg "non-exist", creating an empty egg first if none
                // was passed in, so the code below still runs.
                if (mTimeegg == null)
                {
                    mTimeegg = new JTTimeegg();
                }
                mTimeegg.setStatus("non-exist");
            }

            // Draws the egg and then starts the three follow-up loads with the token and id it now
            // holds.
            if (mTimeegg != null)
            {
                showTEGInView();

                initData_baglist(mToken);
                initData_postlist(mToken);
                initData_likerlist(mTimeegg.getTg_id());
            }
        }

        @Override
        public void onCancelled(JTResponse response)
        {
            mGetATimeeggTask = null;
            showProgress(false);
        }
    }

    class MyBagListener implements JTArrayListCallbackListener
    {
        @Override
        public void onFinish(ArrayList<Object> tegBags, String token)
        {
            mGetTEGBagListTask = null;
            showProgress(false);

            Log.d(TAG, "onFinish: bagList.size()" + tegBags.size());

            // initBags takes the raw list and the preferred bag id and returns the index to start
            // on; the bags are then read back from the egg.
            mCurrentIndexOfBag = mTimeegg.initBags(tegBags, mBagid);
            mTegBagList = mTimeegg.getBags();

            showTEGBag();
        }

        @Override
        public void onCancelled(ArrayList<Object> objects, String token)
        {
            mGetTEGBagListTask = null;
            showProgress(false);
        }
    }

    //--------------------------------------------------------------------------------------
    private void showTegBagBy(int num)
    {
        // Clamps to the list, e.g. with 3 bags at index 2, +1 gives 3 and is clamped to 2, so
        // nothing is redrawn; with no bags, -1 is floored to 0.
        int newIndex = mCurrentIndexOfBag + num;
        if (newIndex >= mTegBagList.size())
        {
            newIndex = mTegBagList.size() - 1;
        }
        if (newIndex < 0)
        {
            newIndex = 0;
        }

        if (newIndex != mCurrentIndexOfBag)
        {
            mCurrentIndexOfBag = newIndex;

            showTEGBag();
        }
    }

    ///--------------------------------------------------------------------------------
    // Layout
    private void showTEGInView()
    {
        // A deleted egg shows the non-existent dialog and none of the fields below are filled.
        if (mTimeegg != null)
        {
            if (mTimeegg.isDeleted())
            {
                DialogUtil.nonexistTEG(this);
            }
            else
            {
                barAction.setVisibility(View.VISIBLE);
                txtTEGTitle.setText(mTimeegg.getTitle().trim());

                final int own_id = mTimeegg.getOwner();
                String owner_name = mTimeegg.getUsername();
                String owner_photo = mTimeegg.getImg_url();
                // When the egg has no owner name and the owner is the current user, the name and
                // photo come from CurrentUser.
                if (TextUtils.isEmpty(owner_name) && own_id == CurrentUser.userID)
                {
                    owner_name = CurrentUser.userName;
                    owner_photo = CurrentUser.imgUrl;
                }

                Log.d(TAG, "showTEGInView:owner_photo" + owner_photo);
                MediaUtil.showAvart(this, owner_photo, ownerImageView);
                ownerUsenameView.setText(owner_name);

                // The add-bag click is wired only for a signed-in owner; showBtnAddContent keeps
                // the button hidden for others.
                if (own_id == CurrentUser.userID && CurrentUser.isAnonymous() == false)
                {
                    fab.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            TEGAddBagActivity.startActivity(TEGDetailActivity.this, mTimeegg);
                        }
                    });
                }

                showBtnAddContent(mIsShowAddButton);

                btnOwner.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // own_id is final so this listener can use it later.
                        UserProfileActivity.startActivity(TEGDetailActivity.this, own_id);
                    }
                });

                Log.d("", "isPUblic()" + mTimeegg.isPublic());

                // The type icon shows only for eggs that are not public.
                imgTEGPubicType.setVisibility(mTimeegg.isPublic() ? View.GONE : View.VISIBLE);

                // Sharing needs sharing turned on and a public egg; this only shows the button,
                // and onResume hides it first.
                if (ShareUtil.enableShare() && mTimeegg.isPublic())
                {
                    btnShareTEG.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void showTEGBag()
    {
        // Nothing is drawn before an egg exists.
        if (mTimeegg == null)
        {
            return;
        }

        Log.d(TAG, "onFinish: currentIndexOfBag" + mCurrentIndexOfBag);
        playbarTEGBAG.setVisibility(View.VISIBLE);
        txtTEGbag_date2.setVisibility(View.GONE);

        // The buttons follow the index, e.g. with 3 bags at index 0 back is off and next is on;
        // with no bags both are off.
        DialogUtil.enableImageButton(btnLastTEGBag, mCurrentIndexOfBag > 0);
        DialogUtil.enableImageButton(btnNextTEGBag, mCurrentIndexOfBag < mTegBagList.size() - 1);

        // Set up the buttons before this range check so that an empty or out-of-range list still
        // leaves them correct.
        if (mCurrentIndexOfBag >= mTegBagList.size() || mCurrentIndexOfBag < 0)
        {
            return;
        }

        JTTimebag bag = mTegBagList.get(mCurrentIndexOfBag);
        Log.d(TAG, "onFinish: bag.hasVideo()" + bag.hasVideo());

        // The preview fragment returned here is kept so the "see more" link can ask it to show the
        // full content.
        final Fragment frag = MediaPreViewHandler.syncLayout(this, mTimeegg, bag);

        // Bag time is in seconds and is shown as a year-month-day date in both date views.
        String strDate = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy-MM-dd");
        txtTEGbag_date.setText(strDate);
        txtTEGbag_date2.setText(strDate);

        String strContent = bag.getContent();
        // No text view is shown when the content is empty or the bag is content only.
        if (TextUtils.isEmpty(strContent) || bag.isOnlyContent() == true)
        {
            tegTEGbag_content.setText(null);
            tegTEGbag_content.setVisibility(View.GONE);
            tegTEGbag_content.setOnClickListener(null);
        }
        else
        {
            tegTEGbag_content.setText(strContent);
            tegTEGbag_content.setVisibility(View.VISIBLE);

            // Shorten long content to a "see more" link once its size is known
            ViewTreeObserver vto = tegTEGbag_content.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout()
                {
                    // Removed on its first call, so each bind shortens the text at most once.
                    tegTEGbag_content.getViewTreeObserver().
                            removeOnGlobalLayoutListener(this);
                    int maxWidth = DialogUtil.getScreenWidth(TEGDetailActivity.this);
                    double h = tegTEGbag_content.getLineCount() * tegTEGbag_content.getLineHeight();
                    // Shortens when the text is wider than the screen or taller than 70% of the
                    // screen width, e.g. a 1080 px screen gives a 756 px height limit.
                    if (tegTEGbag_content.getWidth() > maxWidth || h > maxWidth * 0.7)
                    {
                        final String strSeeMore = "<" + getString(R.string.action_seemore) + ">";
                        String strContent = tegTEGbag_content.getText().toString();
                        // Keeps up to the first 23 characters, then appends "... " and the
                        // bracketed see-more label, which getSSBuilder makes clickable.
                        int len = Math.min(23, strContent.length());
                        String strContentNew = strContent.substring(0, len) + "... " + strSeeMore;
                        final MediaPreViewHandler.absMediaPreFragment photoFrag = (MediaPreViewHandler.absMediaPreFragment) frag;
                        SpannableStringBuilder spannable = getSSBuilder(strContentNew, strSeeMore, photoFrag);
                        tegTEGbag_content.setMovementMethod(LinkMovementMethod.getInstance());
                        tegTEGbag_content.setText(spannable);
                    }
                }
            });
        }
    }

    /**
     * Returns result as styled text with a clickable span over the first occurrence of keyword
     * that calls photoFrag.showContent(); with empty input or a null fragment it returns the text
     * without a span.
     */
    private android.text.SpannableStringBuilder getSSBuilder(String result, String keyword,
                                                             final MediaPreViewHandler.absMediaPreFragment photoFrag)
    {
        android.text.SpannableStringBuilder spannable = new android.text.SpannableStringBuilder(result);
        if (TextUtils.isEmpty(result))
        {
            return spannable;
        }
        if (TextUtils.isEmpty(keyword))
        {
            return spannable;
        }
        // The span runs from the first match to the keyword's length past it.
        int startIndex = result.indexOf(keyword);
        int endIndex = startIndex + keyword.length();
        if (photoFrag != null)
        {
            ClickableSpan cs = new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    photoFrag.showContent();
                }

                @Override
                public void updateDrawState(TextPaint ds)
                {
                    // The link color is used without an underline.
                    ds.setColor(ds.linkColor);
                    ds.setUnderlineText(false);
                }
            };
            spannable.setSpan(cs, startIndex, endIndex, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    private void showBtnAddContent(boolean show)
    {
        // Only a signed-in owner follows show; anyone else gets the button hidden and the flag
        // false, and with no egg nothing changes.
        if (mTimeegg != null)
        {
            if (mTimeegg.getUser_id() == CurrentUser.userID && CurrentUser.isAnonymous() == false)
            {
                mIsShowAddButton = show;
                fab.setVisibility(mIsShowAddButton ? View.VISIBLE : View.GONE);
            }
            else
            {
                fab.setVisibility(View.GONE);
                mIsShowAddButton = false;
            }
        }
    }

    ///----------------------------------------------------------------
    // Soft keyboard and share menu
    @Override
    public boolean isShouldHideSoftKeyBoard(View v, MotionEvent event)
    {
        // Touches on the submit button keep the keyboard up so the tap reaches attemptAddPost.
        if (DialogUtil.isClickedInMe(btnAddPostSubmit, event))
        {
            return false;
        }

        // When the base class decides to hide the keyboard, the comment form closes too and the
        // owner's add button returns.
        boolean hideSoftBoard = super.isShouldHideSoftKeyBoard(v, event);
        if (hideSoftBoard == true)
        {
            formAddPost.setVisibility(View.GONE);

            showBtnAddContent(true);
        }

        return hideSoftBoard;
    }

    private void closeShareToView()
    {
        showBtnAddContent(true);
    }

    private void showShareToView()
    {
        // The add button is hidden while the share menu is open and shown again by
        // closeShareToView.
        showBtnAddContent(false);
        sharetoFragment.showShareMenu();
    }

    private void setShareToTimeegg(JTTimeegg timeegg)
    {
        // The share fragment is created in onCreate, so it exists before any egg fetch can finish.
        if (sharetoFragment != null)
        {
            sharetoFragment.setTimeegg(timeegg);
        }
    }
}
