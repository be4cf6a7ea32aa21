/*
 * Shows the posts and replies on one timeegg, with a summary line of who liked and who commented,
 * and lets a signed-in user add a post, reply to a post or delete one. The screen opens either
 * with an access token, in which case the timeegg is fetched first, or with a serialized timeegg
 * that may already carry its post and liker lists. initData decides which background tasks to
 * start. Each fetch task is kept in a field that blocks a second run until its listener clears it.
 * Listeners store their results in mTimeegg and then rebuild the adapter and summary from it.
 * mNewPostID and mNewReplyID decide whether a submit sends a new post or a reply.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.adapter.PostreplyItemAdapter;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggPostBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPost;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTPostreply;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.SpanClickUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class  CommentActivity extends absBaseActivity {

    private static final String TAG = "CommentActivity";
    /**
     * Read from the "Animation" extra, which only the timeegg overload of startActivity sets;
     * finish uses it to choose the closing transition.
     */
    private boolean mAnimation=false;

    private View viewNoMsg;
    private View formAddPost;

    private TextView txtSummary;
    private TextView txtSummary_comment;
    private RecyclerView postListView;
    private ImageButton btnAddPostSubmit;
    private EditText txtPostContent;

    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Replaced as a whole from mTimeegg.getPosterList() on every list rebuild; showSummary treats
     * its size as the number of distinct commenters.
     */
    private HashMap<String,JTUser> mPosterList=new HashMap<>();
    /**
     * Starts as an empty list so showSummary can call size() before any load; initData_postlist
     * later points it at the timeegg's post list.
     */
    private List<JTPost> mPostList = new ArrayList<>();
    /**
     * Taken from mTimeegg.getLikerList(); showSummary uses its size and order to build the like
     * part of the summary.
     */
    private ArrayList<JTUser> mLikerList = new ArrayList<>();
    private PostreplyItemAdapter postAdapter;

    private JTTimeegg mTimeegg=null;
    private String mToken=null;

    /**
     * True from the start of a post-list fetch, or of a swipe, until that fetch finishes or is
     * cancelled; onRefresh returns early while it is set.
     */
    private boolean isRefresh=false;
    /**
     * Cleared in onCreate when the passed timeegg already holds its post list, so the first
     * initData skips that fetch; a swipe sets it true again.
     */
    private boolean needLoadPost=true;
    /**
     * Works like needLoadPost, but for the liker list.
     */
    private boolean needLoadLiker=true;
    /**
     * Reply target set by doShowPostForm; a value of -1 together with mNewReplyID -1 makes
     * attemptAddPost send a new top-level post. Both go back to -1 after a successful send.
     */
    private int mNewPostID=-1;
    private int mNewReplyID=-1;
    private String mNewReplyName="";

    /**
     * Keep tracks of the  tasks to ensure we can cancel it if requested.
     */
    private TimeeggBL.GetATimeeggTask  mGetATimeeggTask = null;
    /**
     * These task fields are non-null only while the task runs; the initData_* methods return early
     * when their field is set, and each listener sets it back to null.
     */
    private TimeeggBL.FetchLikersTask  mFetchLikersTask = null;
    private TimeeggPostBL.GetTimeEggPostListTask  mGetTEGPostListTask = null;

    //------------------- System Funcations --------------------
    public static void startActivity(Context sourceActivity,String token){
        // A null token launches nothing, so the screen never opens with neither a token nor a
        // timeegg.
        if (token ==null) return;
        Intent intent=new Intent(sourceActivity,CommentActivity.class);
        intent.putExtra("Token",token);
        // FLAG_ACTIVITY_NEW_TASK lets the token overload be called from a Context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sourceActivity.startActivity(intent);
    }

    /**
     * Unlike the token overload, this one casts sourceActivity to Activity to set the opening
     * transition, so the caller must pass an Activity.
     */
    public static void startActivity(Context sourceActivity, JTTimeegg aTimeegg){
        if (aTimeegg ==null) return;
        Intent intent=new Intent(sourceActivity,CommentActivity.class);
        intent.putExtra("Timeegg",aTimeegg);
        intent.putExtra("Animation",true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sourceActivity.startActivity(intent);
        ((Activity)sourceActivity).overridePendingTransition(R.anim.activity_open, R.anim.fade_out);

    }

    @Override
    public void finish() {
        super.finish();
        // The close animation is applied after super.finish, and only when the screen was opened
        // with the open animation.
        if (mAnimation ) overridePendingTransition(0, R.anim.activity_close);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        mAnimation= getIntent().getBooleanExtra("Animation",false);

        mToken = getIntent().getStringExtra("Token");
        // When both extras are present, the token stored in the timeegg replaces the "Token"
        // extra.
        mTimeegg = (JTTimeegg) getIntent().getSerializableExtra("Timeegg");
        if (mTimeegg != null) {
            mToken = mTimeegg.getAccess_token();
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_comment));
        }
        mProgressView = (ProgressBar) findViewById(R.id.simple_progress);

        viewNoMsg = findViewById(R.id.view_nomsg);
        // The empty-state view stays visible until initData_postlist finds a non-empty post list.
        viewNoMsg.setVisibility(View.VISIBLE);

        txtSummary = (TextView) findViewById(R.id.teg_summary);
        txtSummary.setText("");

        txtSummary_comment = (TextView) findViewById(R.id.teg_summary_comment);
        txtSummary_comment.setText("");

        //region "Refresh"
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.comment_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.colorAccent );
        mRefreshLayout.setEnabled(true);
        mRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A swipe during a running post fetch is ignored. Otherwise both lists are
                        // marked for reload; when mTimeegg is still null, initData instead retries
                        // the fetch by token.
                        if (isRefresh) return;
                        isRefresh =true;
                        needLoadPost=true;
                        needLoadLiker=true;
                        initData();
                    }
                }
        );
        //endregion

        //region "Comment List"
        postListView = (RecyclerView) findViewById(R.id.post_list_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setAutoMeasureEnabled(true);
        postListView.setLayoutManager(layoutManager);

        // The adapter reports delete, owner and reply taps back to this screen through mListener.
        postAdapter = new PostreplyItemAdapter(this,R.layout.item_post_d);
        //events for the post adapter
        postAdapter.mListener =new PostreplyItemAdapter.OnActionLitener() {
            @Override
            public void onDeleteClicked(int pos,int post_id) {
                attemptDeletePost(post_id);
            }

            @Override
            public void onOwnerClicked(View source, View target, JTUser aUser) {
                 UserProfileActivity.startActivity(CommentActivity.this,aUser,source,target);
            }


            @Override
            public void onAddReply(int post_id,int userid,String username,int pos) {
                // Anonymous users cannot reply; the tap then does nothing and does not scroll.
                if (CurrentUser.isAnonymous()) return;

                doShowPostForm(post_id,userid,username);

                //自动滚动到指定项目
                layoutManager.scrollToPosition(pos);

            }

        };
        postListView.setAdapter(postAdapter);
        postListView.setItemAnimator(new DefaultItemAnimator());

        //endregion

        //region "Add Comment"
        formAddPost=findViewById(R.id.form_addpost);
        if (formAddPost!=null) {
            formAddPost.setVisibility(View.VISIBLE);
        }

        btnAddPostSubmit = (ImageButton) findViewById(R.id.btn_post_submit);
        // Submit starts disabled and dimmed; the text watcher below enables it once the field
        // holds non-blank text.
        btnAddPostSubmit.setEnabled(false);
        btnAddPostSubmit.setClickable(false);
        DialogUtil.showImageButton(btnAddPostSubmit,false);

        btnAddPostSubmit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CurrentUser.isAnonymous()) return;
                        attemptAddPost();
                    }
                }
        );

        txtPostContent = (EditText) findViewById(R.id.post_content);
        txtPostContent.setHint(R.string.hint_comment);
        txtPostContent.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Trimming keeps a field that holds only spaces or newlines from enabling
                        // submit.
                        if (txtPostContent.getText().toString().trim().length() != 0 ) {
                            btnAddPostSubmit.setEnabled(true);
                            btnAddPostSubmit.setClickable(true);
                            DialogUtil.showImageButton(btnAddPostSubmit,true);
                        } else {
                            btnAddPostSubmit.setEnabled(false);
                            btnAddPostSubmit.setClickable(false);
                            DialogUtil.showImageButton(btnAddPostSubmit,false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                }
        );

        //endregion

        if (mTimeegg!=null){
            //优先从传递参数中读取List
            if (mTimeegg.getPostList()!=null){
                // A list that came with the timeegg is shown right away and its fetch is skipped.
                // The initData call below then fetches only what is still missing, or everything
                // by token when no timeegg was passed.
                needLoadPost=false;
                initData_postlist();
            }
            if  (mTimeegg.getLikerList()!=null){
                needLoadLiker=false;
                initData_likerlist();
            }
        }
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
        // Anonymous users never see the input form. It is checked on every resume, so it also
        // applies after returning to this screen.
        if (CurrentUser.isAnonymous()){
            if (formAddPost!=null) {
                formAddPost.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Only the three fetch tasks held in fields are cancelled here; add, reply and delete
        // tasks are created locally and are not tracked.
        if (mGetATimeeggTask!=null && !mGetATimeeggTask.isCancelled())
            mGetATimeeggTask.cancel(true);
        if (mFetchLikersTask!=null && !mFetchLikersTask.isCancelled())
            mFetchLikersTask.cancel(true);
        if (mGetTEGPostListTask!=null && !mGetTEGPostListTask.isCancelled())
            mGetTEGPostListTask.cancel(true);
        super.onDestroy();
    }

    //------------------- Init Data --------------------
    private void initData() {
        Log.d(TAG, "initData: needLoadPost:"+needLoadPost);
        Log.d(TAG, "initData: needLoadLiker:"+needLoadLiker);
        // On the token path, GetATimeeggListener sets mTimeegg and calls initData again. That
        // second call takes the else branch and, with both flags still true, fetches posts by
        // access token and likers by tg_id.
        if (mTimeegg==null){
            if (!TextUtils.isEmpty(mToken))
                initData_tegDetail(mToken);
        }else {
            if (needLoadPost)
                initData_postlist(mTimeegg.getAccess_token());
            if (needLoadLiker)
                initData_likerlist(mTimeegg.getTg_id());
        }
    }

    //Get TEG Detail by token
    private void initData_tegDetail( String token) {
        Log.d(TAG, "initData_tegDetail: token:"+token);
        // A detail fetch already in flight makes this a no-op, so repeated swipes before the
        // timeegg arrives start only one request.
        if (mGetATimeeggTask != null) return;
        showProgress(true);

        mGetATimeeggTask = new TimeeggBL.GetATimeeggTask(token);
        mGetATimeeggTask.setCallback(new GetATimeeggListener());
        mGetATimeeggTask.execute((Void) null);
    }

    private void initData_likerlist(int aTimeeggID){
        if (mFetchLikersTask!=null) return;
        showProgress(true);

        // Likers are requested by the timeegg's tg_id, while posts are requested by its access
        // token.
        mFetchLikersTask = new TimeeggBL.FetchLikersTask(aTimeeggID);
        mFetchLikersTask.setCallback(new FetchLikersListener());
        mFetchLikersTask.execute((Void) null);
    }

    /**
     * Only copies the liker list from mTimeegg and redraws the summary; used both for a list
     * passed in at launch and after FetchLikersListener stores a fetched list.
     */
    private void initData_likerlist(){
        if (mTimeegg ==null) return;
        mLikerList= mTimeegg.getLikerList();

        showSummary();
    }

    private void initData_postlist(String token){
        if (mGetTEGPostListTask!=null) return;
        // isRefresh is set here as well, so a swipe during any post fetch is ignored until
        // GetPostListListener clears it.
        isRefresh =true;
        showProgress(true);

        mGetTEGPostListTask = new TimeeggPostBL.GetTimeEggPostListTask(token);
        mGetTEGPostListTask.setCallback(new GetPostListListener());
        mGetTEGPostListTask.execute((Void) null);
    }

    /**
     * Rebuilds the post view from mTimeegg: clears the adapter, takes the post and poster lists
     * from the timeegg, then shows either the posts or the empty view. The summary is redrawn in
     * both cases.
     */
    private void initData_postlist() {
        if (mTimeegg ==null) return;
        mPosterList=new HashMap<>();
        mPostList.clear();
        postAdapter.clearData();


        mPostList = mTimeegg.getPostList();
        mPosterList = mTimeegg.getPosterList();

        if (mPostList!=null&& mPostList.size()>0) {
            viewNoMsg.setVisibility(View.GONE);
            postAdapter.setData(mPostList);
            showSummary();
        }else{
            viewNoMsg.setVisibility(View.VISIBLE);
            showSummary();
        }

    }

    //------------------- 显示Summary --------------------
    private void showSummary(){
        // The count line always reflects mPostList.size(), even when mTimeegg is null and the rest
        // of the summary is skipped.
        String summary_comment= getString(R.string.message_tegdetail_post_count);
        summary_comment = String.format(summary_comment,mPostList.size());

        txtSummary_comment.setText(summary_comment);

        String summary="";
        txtSummary.setText("");
        if (mTimeegg ==null) return;


        List<SpanClickUtil.ClickOjbect> lstCmds=new ArrayList<>();
        //点赞说明
        if (!mTimeegg.isLike()) {
            switch (mLikerList.size()) {
                case 0:
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    String message5 = _getOtherLikers(mLikerList,lstCmds);
                    summary += String.format(getString(R.string.message_tegdetail_summary5), message5);
                    break;
                default:
                    summary += String.format(getString(R.string.message_tegdetail_summary1), mLikerList.size());
                    break;
            }
        }else{
            // If the current user has liked, the count is taken to include them. With 0 or 1
            // likers only the fixed summary2 text is used; 2 to 5 list the other names; 6 or more
            // show the count minus one. For example, 8 likers give summary4 with 7.
            switch ( mLikerList.size()) {
                case 0:
                case 1:
                    summary+= getString(R.string.message_tegdetail_summary2);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    String message3 = _getOtherLikers(mLikerList,lstCmds);
                    summary+= String.format(getString(R.string.message_tegdetail_summary3), message3);
                    break;
                default:
                    summary += String.format(getString(R.string.message_tegdetail_summary4), mLikerList.size()-1);
                    break;
            }
        }
        // This sets only the like part for now; it is overwritten below once the comment part is
        // appended.
        txtSummary.setText(summary);

        //追加回复
        if (!mTimeegg.isComment()){
            // The comment part uses a lower name limit than likes: up to 3 distinct commenters are
            // named, and more are shown as a count.
            switch (mPosterList.size()){
                case 0:
                    break;
                case 1:
                case 2:
                case 3:
                    // The "; " separator is added only when the like part is longer than 2
                    // characters, so an empty like part leaves no leading separator.
                    if(summary.length()>2) summary+="; ";
                    String message1 = _getOtherCommenters(mPosterList);
                    summary+= String.format(getString(R.string.message_tegdetail_post_summary5), message1);
                    break;
                default:
                    if(summary.length()>2) summary+="; ";
                    summary+= String.format(getString(R.string.message_tegdetail_post_summary1), mPosterList.size());
                    break;
            }
        }else{
            // Here the separator comes before the switch, since every branch of the commented case
            // adds text.
            if(summary.length()>2) summary+="; ";
            switch(mPosterList.size()){
                case 0:
                case 1:
                    summary+= getString(R.string.message_tegdetail_post_summary2);
                    break;
                case 2:
                case 3:
                    String message3 = _getOtherCommenters(mPosterList);
                    summary+= String.format(getString(R.string.message_tegdetail_post_summary3), message3);
                    break;
                default:
                    summary+= String.format(getString(R.string.message_tegdetail_post_summary4), mPosterList.size()-1);
                    break;
            }
        }


        // A summary of 2 characters or fewer counts as empty: it gets no closing ". " and the view
        // is hidden.
        if(summary.length()>2){
            summary+=". ";

        }
        txtSummary.setVisibility(summary.length()<=2?View.GONE:View.VISIBLE);
        txtSummary.setText(summary);

        // make liker names clickable
        if ( lstCmds.size()>0) {
            SpannableStringBuilder ssbSummary = SpanClickUtil.getSSBuilder(summary, lstCmds);
            txtSummary.setMovementMethod(LinkMovementMethod.getInstance());
            txtSummary.setText(ssbSummary);
        }
    }

    /**
     * Names come from the map's values in HashMap key order, which is not defined, and the current
     * user is skipped. Names are joined by "," with no space, so commenters A and B give "A,B".
     */
    private String _getOtherCommenters( HashMap<String,JTUser> aPosterList){
        String message3="";
        For_Posters:
        for(String a:aPosterList.keySet()){
            JTUser aPoster= aPosterList.get(a);
            if (aPoster.getUser_id()==CurrentUser.userID) continue For_Posters;
            if (message3.length()>0) message3+=",";
            message3+= aPoster.getUsername();
        }
        return message3;
    }

    /**
     * Walks the likers in list order and skips the current user. Each remaining name is joined
     * with ", " and also recorded in lstCmds, with its user id as a string and the type "user".
     * For example, likers [me, A, B] give "A, B" and two click entries.
     */
    private String _getOtherLikers(ArrayList<JTUser> aLikerList,List<SpanClickUtil.ClickOjbect> lstCmds){
        String message5="";

        Like_Users:
        for(int i = 0; i<aLikerList.size(); i++){
            JTUser aLiker=aLikerList.get(i);
            //排除本人
            if (aLiker.getUser_id()==CurrentUser.userID) continue Like_Users;
            if (message5.length()>0) {
                message5 += ", ";
            }

            message5+=aLiker.getUsername();
            //输出用户链接控制
            lstCmds.add (new SpanClickUtil.ClickOjbect(aLiker.getUsername(),aLiker.getUser_id()+"","user"));
        }
        return message5;
    }


    //------------------- util functions ------------------------------
    private void doShowPostForm(int post_id,int replyUserID,String replyUserName) {
        // Stores the reply target, shows the form and sets the hint to "@name", or to an empty
        // hint when there is no name. It then focuses the field and shows the soft keyboard,
        // leaving it open if it was already shown.
        Log.d(TAG, "doShowPostForm:" +
                "postid: "+post_id+
                "replyid:"+replyUserID+
                "username:"+replyUserName);
        mNewPostID = post_id;
        mNewReplyID = replyUserID;
        mNewReplyName = replyUserName;

        formAddPost.setVisibility(View.VISIBLE);
        txtPostContent.setHint("");
        if (!TextUtils.isEmpty(mNewReplyName)) {
            txtPostContent.setHint("@" + mNewReplyName);
        }
        txtPostContent.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput opens the keyboard for the field and keeps it open if already shown.
        imm.showSoftInput(txtPostContent, InputMethodManager.SHOW_IMPLICIT);

    }

    
    //发表评论
    private void attemptAddPost() {
        // Whether a reply target is set decides what is sent. After onAddReply for post 12 by user
        // 7, the reply branch sends JTPostreply(12, 7, message); with both ids at -1, a new post
        // is sent with mToken.
        if (CurrentUser.isAnonymous()) return;
        if (mTimeegg ==null) return;
        //发表评论
        if (mNewPostID<=0 && mNewReplyID<=0){
            mNewReplyName="";
            Log.d(TAG, "attemptAddPost: add post");
            // The progress bar is shown before the empty check, so the empty case must hide it
            // again before returning.
            showProgress(true);
            String message = txtPostContent.getText().toString().trim();
            if (TextUtils.isEmpty(message) ) {
                showProgress(false);
                return;}
            // Text longer than 500 characters is cut to its first 500 before sending.
            if (message.length() > 500){
                message=message.substring(0,500);
            }
                    // Unlike the fetch tasks, this task is not kept in a field, so it has no
                    // duplicate-run guard and onDestroy does not cancel it.
                    TimeeggPostBL.AddPostTask mAddPostTask = new TimeeggPostBL.AddPostTask(mToken,message);
            mAddPostTask.setCallback(new AddPostListener());
            mAddPostTask.execute((Void) null);
            return;
        }
        Log.d(TAG, "attemptAddPost: mNewPostID:" + mNewPostID + "mNewReplyID:" + mNewReplyID
                + "mNewReplyName:" + mNewReplyName);


        //回复评论
        Log.d(TAG, "attemptAddPost: add reply");
        showProgress(true);
        String message = txtPostContent.getText().toString().trim();
        if (TextUtils.isEmpty(message) ) {
            showProgress(false);
            return;}
        if (message.length() > 500){
            message=message.substring(0,500);
        };
        // Only the post id, the replied-to user id and the text are sent; mNewReplyName serves
        // only for the hint.
        JTPostreply  mNewReply = new JTPostreply(mNewPostID,mNewReplyID,message);

        TimeeggPostBL.AddReplyTask mAddReplyTask = new TimeeggPostBL.AddReplyTask(mNewReply);
        mAddReplyTask.setCallback(new AddReplyListener());
        mAddReplyTask.execute((Void) null);
    }

    /**
     * Linear search of mPostList by id; it returns the first match, or null when no post has that
     * id.
     */
    private JTPost findPostByID(int post_id){
        JTPost foundPost=null;
        For_Post:
        for (JTPost post:mPostList){
            if (post.getPost_id()==post_id){foundPost=post;break For_Post;}
        }
        return foundPost;
    }


    /**
     * Deletion is offered only when the post is found in mPostList and its canDelete check passes
     * for the current user; otherwise the tap does nothing. The confirm dialog has no cancel
     * action.
     */
    private void attemptDeletePost(int post_id) {
        if (CurrentUser.isAnonymous()) return;
        final JTPost deletePost=findPostByID(post_id);
        if (deletePost ==null) return;

        if (deletePost.canDelete(CurrentUser.userID)) {
            DialogUtil.showAlert(
                    this,
                    getString(R.string.message_deletepost_title),
                    getString(R.string.message_deletepost_desc),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The post is removed from the adapter before the server call, so it
                            // disappears at once; DeletePostListener then requests a reload of the
                            // list from the server whether or not the delete succeeded.
                            postAdapter.removeData(deletePost);

                            showProgress(true);
                            TimeeggPostBL.DeletePostTask mDeletePostTask =
                                     new TimeeggPostBL.DeletePostTask(deletePost.getPost_id());
                            mDeletePostTask.setCallback(new DeletePostListener());
                            mDeletePostTask.execute((Void) null);
                        }
                    },
                    null
            );
        }
    }




    //----------------------------    Inteface Callback  ---------------------------------------
    class GetATimeeggListener implements JTCallbackListener {
        /**
         * This Action will be executed when the Task is finished
         *
         * @param response the return value from the Task
         */
        @Override
        public void onFinish(JTResponse response) {
            // Clearing the field first lets the initData call below start tasks again instead of
            // returning early.
            mGetATimeeggTask = null;
            showProgress(false);

            JTTimeegg aTimeegg = null;
            // On failure or empty data, mTimeegg keeps its earlier value; when that is still null,
            // nothing further loads and the refresh state is released so a swipe can retry.
            if (response.success && response.data != null) {
                aTimeegg = new JTTimeegg(response.data);
                mTimeegg = aTimeegg;
                mToken = mTimeegg.getAccess_token();
                Log.d(TAG, "GetATimeeggListener-toke:" + mTimeegg.getAccess_token()+
                    "status"+aTimeegg.getStatus());
            }

            if (mTimeegg != null) {
                initData();
            } else{
                Log.d(TAG, "onFinish: cannot find timeegg" );
                isRefresh=false;
                mRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            mGetATimeeggTask = null;
            showProgress(false);
            if (mTimeegg == null) {
                isRefresh=false;
                mRefreshLayout.setRefreshing(false);
            }
        }
    }

    //点赞用户
    class FetchLikersListener implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> aArrayList, String id) {
            // The fetched list is stored in mTimeegg first, because initData_likerlist reads it
            // from there. With no timeegg, that call returns without redrawing.
            mFetchLikersTask = null;
            showProgress(false);
            Log.d(TAG, "onFinish: list.size()" + aArrayList.size());
            if (mTimeegg!=null) {
                mTimeegg.setLikerList(aArrayList);
            }
            initData_likerlist();
        }

        @Override
        public void onCancelled(ArrayList<Object> aArrayList, String id) {
              mFetchLikersTask = null;
              showProgress(false);
        }
    }

    class GetPostListListener implements JTArrayListCallbackListener {
        @Override
        public void onFinish(ArrayList<Object> aArrayList, String id) {
            // Clears the task guard and refresh flag and stops the swipe spinner before
            // rebuilding, so a new refresh can start right away.
            mGetTEGPostListTask = null;
            showProgress(false);
            isRefresh=false;
            mRefreshLayout.setRefreshing(false);

            Log.d(TAG, "onFinish: list.size()" + aArrayList.size());
            if (mTimeegg!=null) {
                mTimeegg.setPostList(aArrayList);
            }
            // Rebuilds the adapter and summary from the list just stored in mTimeegg.
            initData_postlist();
         }

        @Override
        public void onCancelled(ArrayList<Object> aArrayList, String id) {
             // A cancelled fetch leaves the shown posts unchanged; it only releases the guard and
             // stops the spinner.
             mGetTEGPostListTask = null;
             showProgress(false);
             isRefresh=false;
             mRefreshLayout.setRefreshing(false);
        }
    }

    //添加评论
    class AddPostListener implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            // On success the field, hint, keyboard and reply target are reset and the post list is
            // fetched again to show the new post. doSimpleResponse receives the response whether
            // or not the send succeeded.
            showProgress(false);
            if (response.success ) {
                txtPostContent.setText("");
                txtPostContent.setHint(R.string.hint_comment);
                hideSoftKeyBoard(btnAddPostSubmit.getWindowToken());

                mNewPostID=-1;
                mNewReplyID=-1;
                mNewReplyName="";
                // If a post-list fetch is already running, this call returns early and the running
                // fetch supplies the list.
                initData_postlist(mToken);

            }
            doSimpleResponse(response);

        }

        @Override
        public void onCancelled(JTResponse response) {
            showProgress(false);
        }
    }
    //添加回复
    class AddReplyListener implements JTCallbackListener {
        @Override
        public void onFinish(JTResponse response) {
            // Same reset and reload as AddPostListener; the new reply appears only after the post
            // list is fetched again.
            showProgress(false);
            if (response.success ) {
                txtPostContent.setText("");;
                txtPostContent.setHint(R.string.hint_comment);
                hideSoftKeyBoard(btnAddPostSubmit.getWindowToken());

                mNewPostID=-1;
                mNewReplyID=-1;
                mNewReplyName="";
                initData_postlist(mToken);
            }
            doSimpleResponse(response);

        }

        @Override
        public void onCancelled(JTResponse response) {
            showProgress(false);
        }

    }


    //删除评论
    class DeletePostListener implements JTCallbackListener {
        /**
         * This Action will be executed when the Task is finished
         *
         * @param response the return value from the Task
         */
        @Override
        public void onFinish(JTResponse response) {
            // The list is fetched again even after a failed delete, so it matches the server's
            // state rather than the local removal.
            showProgress(false);

            doSimpleResponse(response);

            initData_postlist(mToken);
            //数据重新获取
        }

        @Override
        public void onCancelled(JTResponse response) {
            showProgress(false);

        }

    }

    
}
