/*
 * Shows one time bag in a read-only detail screen. onCreate reads the bag and egg from the Intent
 * extras and hides the parts of the shared layout this screen never uses. It then fills the owner
 * block and visibility badge from the egg (showTEGInView) and the cover, mood, title, date and
 * text from the bag (showTEGBagForCovery). A local broadcast receiver is active only between
 * onResume and onPause and turns a tapped preview photo into a jump to the content pager. The
 * collapsing toolbar shows the title only while collapsed, and finish plays a closing animation
 * when the caller set IsFromBottom.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.Listener.AppBarStateChangeListener;
import com.cyrator.timeeggs.galaxy.timeegg.common.TypeEntity;
import com.cyrator.timeeggs.galaxy.timeegg.common.TypeEntityFinder;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserProfileActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.wxapi.WechatAPI;

public class NewTEGDetailBagActivity extends absBaseActivity {

    private static final String TAG = "NewTEGDetailActivity";
    private AppBarLayout appBarLayout;
    /**
     * Read from the "IsFromBottom" extra and used only by finish to choose the exit animation; the
     * startActivity helper below never sets it, so it stays false unless another caller adds the
     * extra.
     */
    private boolean mIsFromBottom = false;

    private CollapsingToolbarLayout collapsingToolbarLayout;

    private ImageView mTEGCovery;

    private View mSViewUserinfo;
    private ImageView ownerImageSView;
    private TextView ownerUsenameSView;
    /**
     * Badge shown only for eggs that are not public; hidden in onCreate until showTEGInView
     * decides.
     */
    private View imgTEGPubicType;


    private TextView mTvFirstDate;

    private ImageView mIvMoods;
    private ImageView mIvActivity;

    private TextView mTvFirstTitle;
    private TextView mTvFirstContent;

    //传递的对象
    private JTTimebag mTimebag;
    /**
     * Both objects may be null if the extras are missing; the bag drives the cover and text, the
     * egg only the owner block, address and badge.
     */
    private JTTimeegg mTimeegg;

    /**
     * Created in onCreate, but only registered while the activity is resumed.
     */
    private BroadcastReceiver localClick_photo;

    /**
     * Both objects go in as Serializable extras, because onCreate reads them back with
     * getSerializableExtra; either may be null.
     */
    public static void startActivity(Context context, JTTimebag timebag, JTTimeegg timeegg) {
        Intent i = new Intent(context, NewTEGDetailBagActivity.class);
        i.putExtra("Timebag", timebag);
        i.putExtra("Timeegg", timeegg);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_tegdetail);

        WechatAPI.registerApp(null);
        mIsFromBottom = getIntent().getBooleanExtra("IsFromBottom", false);


        mTimebag = (JTTimebag) getIntent().getSerializableExtra("Timebag");
        mTimeegg = (JTTimeegg) getIntent().getSerializableExtra("Timeegg");

        mProgressView = (ProgressBar) findViewById(R.id.simple_progress);

        collapsingToolbarLayout = (CollapsingToolbarLayout)
                findViewById(R.id.appBarCollapsingToolbar);
        if (collapsingToolbarLayout != null)
            collapsingToolbarLayout.setExpandedTitleColor(getColorPrimary());

        // Create the Toolbar object firstly.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        appBarLayout = (AppBarLayout)findViewById(R.id.appBar);
        // Only state changes matter here: the expanded header already shows the title in its own
        // view, so the toolbar title is cleared when expanded and set when collapsed.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onOffset(AppBarLayout appBarLayout, int i, State state) {
            }
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.EXPANDED) {
                    if (collapsingToolbarLayout != null)
                        collapsingToolbarLayout.setTitle("");
                } else if (state == State.COLLAPSED) {
                    // Reuses the text that showTEGBagForCovery put in the title view, so the
                    // collapsed bar shows the same title or placeholder.
                    if (collapsingToolbarLayout != null)
                        collapsingToolbarLayout.setTitle(mTvFirstTitle.getText());
                }
            }
        });
        ActionBar actionBar = getSupportActionBar();
        // Configure the action bar here.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        mTEGCovery = (ImageView) findViewById(R.id.teg_covery);

        FloatingActionButton fabAdd = (FloatingActionButton) findViewById(R.id.
                fab_addContent);
        // The add button, the list and the bottom action bar in this layout are hidden because
        // this screen only displays a bag.
        fabAdd.hide();

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.bag_list_view);
        recyclerView.setVisibility(View.GONE);
        View bottomView = findViewById(R.id.ll_bottom_action);
        bottomView.setVisibility(View.GONE);

        mSViewUserinfo = findViewById(R.id.simpleview_userinfo);
        if (mSViewUserinfo != null) {
            ownerImageSView = (ImageView) mSViewUserinfo.findViewById(R.id.owner_photo);
            ownerUsenameSView = (TextView) mSViewUserinfo.findViewById(R.id.owner_name);
            Button btnView = (Button) mSViewUserinfo.findViewById(R.id.owner_btn);
            if (btnView != null)
                btnView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without an egg there is no user to open, so the tap is ignored.
                        if (mTimeegg == null) return;
                        UserProfileActivity.startActivity(NewTEGDetailBagActivity.this, mTimeegg.getUser(), ownerImageSView, null);
                    }
                });
        }
        imgTEGPubicType = findViewById(R.id.teg_type);
        imgTEGPubicType.setVisibility(View.GONE);

        mTvFirstDate = (TextView) findViewById(R.id.first_date);

        mTvFirstTitle = (TextView) findViewById(R.id.first_title);
        mTvFirstContent = (TextView) findViewById(R.id.first_content);

        mIvMoods = (ImageView) findViewById(R.id.teg_moods);

        mIvActivity = (ImageView) findViewById(R.id.teg_activity);
        mIvActivity.setVisibility(View.GONE);

        localClick_photo = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sender's index is shifted down by one before it is passed on: photo_index 1
                // opens position 0, and a missing extra (default 0) yields -1.
                int click_index = intent.getIntExtra("photo_index", 0);//注册意图的时候传递的参数
                TEGDetailContentPageActivity.startActivity(mContext, mTimeegg, mTimebag, click_index - 1);
            }
        };

        // The owner block is filled first, from the egg, and the bag's content afterwards; each
        // call checks its own object for null independently.
        showTEGInView();

        showTEGBagForCovery();
    }
    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);

        // Registering here and unregistering in onPause keeps the two calls balanced, so photo
        // taps are only handled while this screen is in front.
        if (localClick_photo != null) {
            //1,创建意图过滤器
            IntentFilter filter = new IntentFilter("com.cyrator.timeeggs.galaxy.CLICKPHOTO_FROMPREVIEW");
            //2,注册广播
            LocalBroadcastManager.getInstance(this).registerReceiver(localClick_photo, filter);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
        if (localClick_photo != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localClick_photo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState Called");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so this exit animation applies to the closing transition.
        if (mIsFromBottom) {
            overridePendingTransition(0, R.anim.activity_close);
        }
    }



    /**
     * Does nothing when no egg was passed. For a deleted egg it shows a dialog and skips the owner
     * info, but the bag content is still filled afterwards.
     */
    private void showTEGInView() {

        if (mTimeegg == null)
            return;

        if (mTimeegg.isDeleted()) {
            DialogUtil.nonexistTEG(this);
            return;
        }

        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setTitle("");
        }

        showOwnerinfo();

        if (imgTEGPubicType != null){
            Log.d("", "isPUblic()" + mTimeegg.isPublic());
            // Public eggs hide the badge and private ones show it.
            imgTEGPubicType.setVisibility(mTimeegg.isPublic() ? View.GONE : View.VISIBLE);
        }
    }
    /**
     * Called only from showTEGInView after its null and deleted checks, so mTimeegg is non-null
     * here.
     */
    private void showOwnerinfo() {
        int owner = mTimeegg.getOwner();
        String username = mTimeegg.getUsername();
        String img_url = mTimeegg.getImg_url();

        // When the egg carries no username and belongs to the signed-in user, the name and avatar
        // come from CurrentUser instead; for example, an owner value equal to CurrentUser.userID
        // with an empty username shows the current user's avatar.
        if ((TextUtils.isEmpty(username)) && (owner == CurrentUser.userID)) {
            username = CurrentUser.userName;
            img_url = CurrentUser.imgUrl;
        }

        Log.d(TAG, "showTEGInView:" + ("owner_photo" + img_url));

        if (ownerImageSView != null)
            MediaUtil.showAvart(this, img_url, ownerImageSView);

        // The name view is always cleared and hidden on this screen; only the avatar is shown.
        if (ownerUsenameSView != null){
            ownerUsenameSView.setText("");
            ownerUsenameSView.setVisibility(View.GONE);
        }

        View timeImageView = findViewById(R.id.teg_address_info);
        TextView tegContent = (TextView) findViewById(R.id.teg_address);
        // The address row is hidden only when both city and country are null; otherwise the
        // non-null values are joined with a comma.
        if (mTimeegg.getCity() == null && mTimeegg.getCountry() == null) {
            timeImageView.setVisibility(View.GONE);
        } else {
            tegContent.setText(mTimeegg.getCity() == null ? mTimeegg.getCountry()
                    : mTimeegg.getCountry() == null ? mTimeegg.getCity()
                    : mTimeegg.getCity() + ", " + mTimeegg.getCountry());
            timeImageView.setVisibility(View.VISIBLE);
        }
    }

    private int getColorPrimary() {
        return getResources().getColor(R.color.colorPrimary);
    }

    /**
     * Fills the header from the bag. A bag with no media gets a fixed cover image; otherwise the
     * cover view is hidden and the media is laid out by MediaPreViewHandler, with photos taking
     * precedence over video.
     */
    private void showTEGBagForCovery() {
        if (mTimebag != null) {
            if (mTimebag.getMediaCount() <= 0) {
                String url = "https://update.app-host.example/asset/bg_darksky.gif";
                // Appends a size suffix computed for "SIZE_S" to the cover URL before loading it.
                url += MediaUtil.getOSSCMD(this, "SIZE_S", url);
                MediaUtil.showImage(this, url, mTEGCovery, mProgressView);

                mTEGCovery.setVisibility(View.VISIBLE);

            } else {

                mTEGCovery.setVisibility(View.GONE);

                if (mTimebag.hasPhoto()) {
                    MediaPreViewHandler.syncLayoutPhotoes(mContext, mTimebag.getImages(), false);
                } else if (mTimebag.hasVideo()) {
                    MediaPreViewHandler.syncLayoutVideo(mContext, Uri.parse(mTimebag.getVideo()),false);
                }
            }

            if (mIvMoods != null) {

                // An unknown mood value returns no entity, and the icon is then hidden rather than
                // left showing an old image.
                TypeEntity typeEntity = TypeEntityFinder.find(mTimebag.getMoods());
                if (typeEntity != null){
                    mIvMoods.setImageResource(typeEntity.getResource());
                    mIvMoods.setVisibility(View.VISIBLE);
                } else
                    mIvMoods.setVisibility(View.GONE);


            }

            if (mTvFirstTitle != null) {

                // Empty or null titles show a placeholder; real titles are trimmed.
                if (TextUtils.isEmpty(mTimebag.getTitle()))
                    mTvFirstTitle.setText("(无标题)");
                else
                    mTvFirstTitle.setText(mTimebag.getTitle().trim());
            }

            if (mTvFirstDate != null) {
                // The bag time is in seconds and is cast to long before multiplying, so
                // 1,500,000,000 s becomes 1,500,000,000,000 ms without int overflow.
                String dateTitle = DateUtil.showDate((long) mTimebag.getTimebag_time() * 1000);
                mTvFirstDate.setText(dateTitle);
            }

            if (mTvFirstContent != null) {

                // Empty or null content shows a placeholder; real content is trimmed.
                if (TextUtils.isEmpty(mTimebag.getContent()))
                    mTvFirstContent.setText("(无内容)");
                else
                    mTvFirstContent.setText(mTimebag.getContent().trim());
            }
        }
    }

    private void initData() {
    }
}
