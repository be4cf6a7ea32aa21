/*
 * Shows one list of time eggs chosen by the "Type" extra, both as markers on a map fragment and as
 * a horizontal strip of thumbnails. initData_TEGList starts a background list task whose results
 * come back through one shared callback, which fills the map and the strip together. A one-shot
 * local broadcast, sent when a marker has been added to the map, then highlights the selected egg
 * and scrolls the strip to it. Item taps and the broadcast both go through itemViewClick, keeping
 * map highlight and strip selection in step; onDestroy cancels the running task and unregisters
 * the receiver.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.base.absBaseArrayListTask;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Function:查看用户的时光蛋
 */

public class UserTimeEggMapActivity extends absBaseActivity {
    private final static String TAG = "UserTimeEggMapActivity";
    private int mSelectPostion;


    /**
     * Puts the "UserID" and "Type" extras that init reads back. With a view, it runs a
     * shared-element transition named "trans_owner_photo", which requires context to be an
     * Activity because of the cast.
     */
    public static void startActivity(View view, Context context, int userID, int type) {
        Intent starter = new Intent(context, UserTimeEggMapActivity.class);
        starter.putExtra("UserID", userID);
        starter.putExtra("Type", type);
        if (view == null) {
            context.startActivity(starter);
        } else {
            final Pair pair1 = Pair.create(view, "trans_owner_photo");
            context.startActivity(starter,
                    ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1).toBundle());
        }
    }

    /**
     * Same as the view overload, with no shared-element transition.
     */
    public static void startActivity(Context context, int userID, int type) {
        startActivity(null, context, userID, type);
    }

    /**
     * Empty-state panel: hidden at start and on every result, and shown with the null_timeeggs
     * text when a load returns nothing.
     */
    private View mViewNoEgg;

    /**
     * The one callback given to every list task, so it is the only path by which results reach the
     * map and the strip.
     */
    private JTArrayListCallbackListener mDefaultCityMapCallback;
    /**
     * Holds only the most recently started task, so a retry replaces the reference and onDestroy
     * cancels only that last one.
     */
    private absBaseArrayListTask public_task;
    private AMAPMapFragment mapFragment;
    private int mType;
    private int mUserId;
    /**
     * Nothing here sets isRefresh, so every load shows the progress bar.
     */
    private boolean isRefresh = false;

    private RecyclerView tegListView;
    private PicAdapter timeeggAdapter;


    /**
     * Indexed by mType for the FAB label, so the order must match the type codes in
     * initData_TEGList; a Type outside 0 to 5 throws on the lookup in init.
     */
    private static String[] titles = new String[]{"公开蛋", "私密蛋", "附近的蛋", "关注用户的蛋", "点赞的蛋", "留言的蛋"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_timeegg_map);
        setFitSystemWindow(false);
        // Registering before init starts any load means the receiver is in place before markers
        // can be added.
        _onInit_localBroadcast_addmarker();
        init(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**************************************************************************************************
     * Lifecycle functions
     */

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(UserTimeEggMapActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(UserTimeEggMapActivity.this);
    }

    @Override
    protected void onDestroy() {

        // Stops a pending load when the screen is destroyed; the isCancelled check skips a task
        // already cancelled.
        if (public_task != null && !public_task.isCancelled()) {
            public_task.cancel(true);
        }

        // The receiver may already be gone after its first broadcast; the helper tolerates that.
        _onDestory_localBroadcast_addmarker();
        super.onDestroy();
    }

//************************************************************************************************
    //** BL functions

    private void init(Bundle savedInstanceState) {

        // Missing extras default to 0, which means the public list for user 0.
        mType = getIntent().getIntExtra("Type", 0);
        mUserId = getIntent().getIntExtra("UserID", 0);

        mProgressView = (ProgressBar) findViewById(R.id.simple_progress);

        // mType must be read first, because both this label lookup and initMapFragment depend on
        // it.
        super.setFabText(titles[mType]);
        initMapFragment(R.id.mapfragment_container);
        mSelectPostion = 0;

        tegListView = (RecyclerView) findViewById(R.id.timeegg_list_view_recycler);
        LinearLayoutManager ms = new LinearLayoutManager(this);
        ms.setOrientation(LinearLayoutManager.HORIZONTAL);//设置水平方向
        tegListView.setLayoutManager(ms);
        // Starts empty; each load's results replace its contents through addData.
        timeeggAdapter = new PicAdapter(this, new ArrayList<JTTimeegg>());
        tegListView.setAdapter(timeeggAdapter);
        tegListView.setItemAnimator(new DefaultItemAnimator());


        mViewNoEgg = findViewById(R.id.view_system_message);
        if (mViewNoEgg != null) {
            mViewNoEgg.setVisibility(View.INVISIBLE);

            // Retry reruns the load for the same type. This assumes the layout has
            // btn_system_message whenever view_system_message exists.
            final Button btnRetry = (Button) findViewById(R.id.btn_system_message);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initData_TEGList();
                }
            });

        }


        // The callback must exist before initData_TEGList attaches it to a task.
        initCallBack();
        initData_TEGList();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void initCallBack() {
        mDefaultCityMapCallback = new JTArrayListCallbackListener() {
            @Override
            public void onFinish(ArrayList<Object> response, String msg) {
                mViewNoEgg.setVisibility(View.INVISIBLE);
                if (response.size() > 0) {
                    mSelectPostion = 0;

                    ArrayList<JTTimeegg> myEggList = new ArrayList<>();
                    for (int i = 0; i < response.size(); i++) {
                        Object object = response.get(i);
                        if (object instanceof JTTimeegg) {
                            JTTimeegg jtTimeegg = (JTTimeegg) object;
                            jtTimeegg.setCityLine(true);
                            myEggList.add(jtTimeegg);
                        }
                    }

                    mapFragment.doAddTimeeggMarkers(response, true, false);
                    timeeggAdapter.addData(myEggList);
                } else {
                    if (mViewNoEgg != null) {
                        mViewNoEgg.setVisibility(View.VISIBLE);
                        TextView txt = (TextView) mViewNoEgg.findViewById(R.id.txt_system_message);
                        txt.setText(UserTimeEggMapActivity.this.getString(R.string.null_timeeggs));
                    }
                }
                UserTimeEggMapActivity.this.showProgress(false);
            }

            @Override
            public void onCancelled(ArrayList<Object> result, String msg) {
                UserTimeEggMapActivity.this.showProgress(false);
            }


        };
    }


    // Types: 0 public, 1 private, 2 nearby, 3 followed users (nothing loaded), 4 liked, 5 commented
    private void initData_TEGList() {

        if (!isRefresh) {
            showProgress(true);
        }

        // Every branch builds a different task but attaches the same callback. Type 0 uses
        // mUserId, type 1 takes no argument, type 2 uses the current city, and types 4 and 5 use
        // CurrentUser.userID rather than mUserId.
        if (mType == 0) {
            public_task = new TimeeggBL.GetUserTimeEggListTask(
                    mUserId
            );
            public_task.setCallback(mDefaultCityMapCallback);
            public_task.execute((Void) null);

        } else if (mType == 1) {
            public_task = new TimeeggBL.GetMyPrivateTimeEggListTask(
            );
            public_task.setCallback(mDefaultCityMapCallback);
            public_task.execute();
        } else if (mType == 2) {
            public_task = new TimeeggBL.GetCityTimeEggListTask(
                    CurrentDataInfo.getCurrentCity());
            public_task.setCallback(mDefaultCityMapCallback);
            public_task.execute();
        } else if (mType == 3) {
            showProgress(false);

        } else if (mType == 4) {
            public_task = new TimeeggBL.GetLikedTimeEggListTask(
                    CurrentUser.userID);
            public_task.setCallback(mDefaultCityMapCallback);
            public_task.execute((Void) null);

        } else if (mType == 5) {

            public_task = new TimeeggBL.GetCommentedTimeEggListTask(
                    CurrentUser.userID);
            public_task.setCallback(mDefaultCityMapCallback);
            public_task.execute((Void) null);

        }
    }


    /**
     * Highlights the egg's marker by access token at zoom 13 and moves the accent stroke to the
     * same strip position. It is called from item taps and from the marker broadcast.
     */
    private void itemViewClick(int position, JTTimeegg timeegg) {
        mapFragment.doHighlightShowInfoToken(timeegg.getAccess_token(),
                13.0F, false);
        timeeggAdapter.setSelectPos(position);
    }


    /**
     * Replaces the strip contents, clears existing city lines on the map, then redraws markers for
     * the same eggs, so map and strip show one list.
     */
    private void updateTimeeggAdapter(List<JTTimeegg> eggList) {

        timeeggAdapter.addData(eggList);

        ArrayList<Object> objects = new ArrayList<>();
        objects.addAll(eggList);
        mapFragment.clearAllCityline();
        mapFragment.doAddTimeeggMarkers(objects, true, false);

    }


    private void initMapFragment(int fragmentId) {
        // Only the nearby type (2) passes true as the fourth flag; every other flag is the same
        // for all types.
        if (mType == 2) {
            mapFragment = AMAPMapFragment.getNewInstance(false, false, true, true,
                    false, false, false);
        } else {
            mapFragment = AMAPMapFragment.getNewInstance(false, false, true, false,
                    false, false, false);
        }

        mapFragment.doSetCenterMarkerVisible(false);
        // Only taps on egg markers open the detail screen; other marker objects are ignored, and
        // the remaining map events are not handled.
        mapFragment.setListener(new absBaseMapFragment.OnMapFragmentInteractionListener() {
            @Override
            public void onMarkClicked(Object object) {
                if (object instanceof JTTimeegg) {
                    JTTimeegg tempEgg = (JTTimeegg) object;
                    TEGDetailActivity.startActivity(UserTimeEggMapActivity.this, tempEgg, null);
                }
            }

            @Override
            public void onInfoWindowClick() {


            }

            @Override
            public void onMarkerDragEnd(Location location) {

            }

            @Override
            public void onReFlesh() {

            }

            @Override
            public void onMapMoveFinished(boolean result) {

            }

            @Override
            public void onMapLoaded() {

            }


        });
        // Attaches the configured fragment to the given container; the listener and center-marker
        // setting are applied before this.
        replaceFragment(fragmentId, mapFragment);
    }


    /**************************************************************************************************
     * BroadCast Recevier and local broadcast manager for map add marker event
     */


    private BroadcastReceiver localReceiver_addamarkerfinished;

    /**
     * The receiver unregisters itself on the first broadcast, so only the first marker-added event
     * highlights and scrolls. It highlights the token from the intent, then selects mSelectPostion
     * in the strip. This relies on onFinish having already filled the adapter up to that position.
     */
    private void _onInit_localBroadcast_addmarker() {

        localReceiver_addamarkerfinished = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String tegToken = intent.getStringExtra("TEGToken");
                Log.d(TAG, "onReceive: map added:" + tegToken);
                _onDestory_localBroadcast_addmarker();

                UserTimeEggMapActivity.this.mapFragment.doHighlightShowInfoToken(tegToken,
                        13.0F, false);

                tegListView.scrollToPosition(mSelectPostion);
                itemViewClick(mSelectPostion,
                        (JTTimeegg) timeeggAdapter.getList().get(mSelectPostion));
            }
        };

        //Register this local broadcast
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                localReceiver_addamarkerfinished,
                JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.MAP_ATEGMARKER_ADDED"));

    }


    /**
     * Null check plus nulling makes this safe to call twice, from onReceive and from onDestroy.
     * The application context gives the same LocalBroadcastManager singleton that registration
     * used.
     */
    private void _onDestory_localBroadcast_addmarker() {

        if (localReceiver_addamarkerfinished != null) {
            LocalBroadcastManager.getInstance(GalaxyApplication.getContext())
                    .unregisterReceiver(localReceiver_addamarkerfinished);
            localReceiver_addamarkerfinished = null;
        }

    }

    //**********************************************************************************************
    //** Adapter


    public class PicViewHolder extends RecyclerView.ViewHolder {
        /**
         * Cover image, shown when the egg has a cover photo.
         */
        ImageView imageView;
        /**
         * Text tile, shown instead of the image when there is no cover photo.
         */
        TextView  titleView;
        View      itemView;
        /**
         * Looked up here but not written to in onBindViewHolder.
         */
        TextView  tvBottomView;

        public PicViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            imageView =itemView.findViewById(R.id.photo);
            titleView = itemView.findViewById(R.id.title);
            tvBottomView = itemView.findViewById(R.id.tv_bottom);
        }

    }


    /**
     * Holds JTTimeegg items in a raw list. selectPos marks the one item drawn with the accent
     * stroke.
     */
    public class PicAdapter extends RecyclerView.Adapter {


        protected ArrayList     mList;
        protected Activity      mContext;
        protected int           selectPos = 0;

        /**
         * A null list is replaced by an empty one, so getItemCount and addData never see null.
         */
        PicAdapter(Activity context, ArrayList list) {
            this.mContext = context;
            if (list == null) {
                this.mList = new ArrayList();
            } else {
                this.mList = list;
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Inflating with a null parent means layout params on the item's root are not applied.
            View inflate = View.inflate(GalaxyApplication.getContext(), R.layout.item_image_egg, null);
            PicViewHolder holder = new PicViewHolder(inflate);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

            // Without a cover photo, the tile shows text: the title first, else the description,
            // else the month of tg_time. Appending "000" turns seconds into milliseconds, for
            // example "1500000000" becomes 1500000000000, formatted with pattern "MMM".
            final JTTimeegg timeegg = (JTTimeegg) mList.get(position);
            PicViewHolder myholder = (PicViewHolder) holder;
            String photo = timeegg.getCoveryBag().getCoverPhoto();

            if (TextUtils.isEmpty(photo)) {
                myholder.imageView.setVisibility(View.GONE);
                myholder.titleView.setVisibility(View.VISIBLE);

                String title = timeegg.getTitle().toString().trim();
                String text = "";

                if (!TextUtils.isEmpty(title))  {
                    text = Util.subsText(title, 2);
                } else {
                    String description = timeegg.getDescription().toString().trim();
                    if (!TextUtils.isEmpty(description)) {
                        text = Util.subsText(description, 2);
                    } else {
                        text = DateUtil.getDate(Long.valueOf(timeegg.getTg_time()+"000"), "MMM", Locale.getDefault());
                    }

                }

                myholder.titleView.setText(""+text);

                // A new drawable is made on each bind so the stroke matches the current selection.
                // The unselected stroke has the same width with colour 0, so tile size does not
                // change when selection moves.
                GradientDrawable background = new GradientDrawable();

                if (position == selectPos) {
                    background.setStroke(Util.dp2px(mContext, 2.0F), getResources().getColor(R.color.colorAccent));
                } else {
                    background.setStroke(Util.dp2px(mContext, 2.0F), 0);
                }
                myholder.titleView.setBackground(background);

            } else {
                myholder.imageView.setVisibility(View.VISIBLE);
                myholder.titleView.setVisibility(View.GONE);

                // Reuses the image view's own background when it is a GradientDrawable, so the
                // selection stroke is applied to it.
                Drawable background = myholder.imageView.getBackground();
                GradientDrawable backgroundG;
                if (background instanceof GradientDrawable) {
                    backgroundG = (GradientDrawable) background;
                } else {
                    backgroundG =  new GradientDrawable();
                }

                if (position == selectPos) {
                    backgroundG.setStroke(Util.dp2px(mContext, 2.0F), getResources().getColor(R.color.colorAccent));
                } else {
                    backgroundG.setStroke(Util.dp2px(mContext, 2.0F), 0);
                }

                // Adds the MediaUtil "SIZE_XS" command suffix to the photo URL before loading it.
                photo = photo + MediaUtil.getOSSCMD(mContext, "SIZE_XS", photo);
                MediaUtil.showDeafultImage(mContext,
                        photo,
                        myholder.imageView);
            }


            // The captured position stays correct because addData and setSelectPos rebind every
            // item with notifyDataSetChanged.
            myholder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemViewClick(position, timeegg);
                }
            });

        }


        @Override
        public int getItemCount() {
            return mList.size();
        }


        /**
         * Replaces rather than appends, then redraws the whole strip.
         */
        public void addData(List<JTTimeegg> data) {
            mList.clear();
            mList.addAll(data);
            this.notifyDataSetChanged();
        }


        /**
         * A full rebind is needed because both the old and new positions must redraw their
         * strokes.
         */
        public void setSelectPos(int selectPos) {
            this.selectPos = selectPos;
            this.notifyDataSetChanged();
        }

        /**
         * Returns the live backing list, not a copy; the broadcast handler reads the selected egg
         * from it.
         */
        public ArrayList getList() {
            return mList;
        }
    }


}
