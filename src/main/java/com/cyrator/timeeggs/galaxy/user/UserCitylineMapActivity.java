/*
 * Loads one user's Timeeggs for a city in the background and shows them as markers in an AMAP map
 * fragment and as a horizontal strip of cover photos or text tiles. The city arrives as a
 * serializable intent extra. The load callback fills both views and stores, in mSelectPostion, the
 * index of the egg whose first bag matches the city's first_tg_id. A one-shot local broadcast sent
 * after a marker is added highlights a marker and, after a delay, selects that stored index.
 * Tapping a tile highlights its marker; tapping a marker opens TEGDetailActivity.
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
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.map.AMAPMapFragment;
import com.cyrator.timeeggs.galaxy.map.absBaseMapFragment;
import com.cyrator.timeeggs.galaxy.network.JTArrayListCallbackListener;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 用于展示某个城市的TEG照片墙，地图和List
 *
 * <p>
 * Show a list of city's Timeeggs, when a item in the list|photo wall is clicked, the detail will be shown
 */
public class UserCitylineMapActivity extends absBaseActivity {

    private static final String TAG = "UserCitylineActivity";
    private ActionBar actionBar;
    private RecyclerView tegListView;
    private PicAdapter timeeggAdapter;
    private AMAPMapFragment mapFragment;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private TimeeggBL.GetCityTimeEggList2Task task_cityeggs;
    /**
     * Non-null only while registered; it is set to null on unregister so a second unregister call
     * does nothing.
     */
    private BroadcastReceiver localReceiver_addamarkerfinished;
    private LinearLayoutManager mLayoutManager;
    /**
     * Index to select once markers are added. It starts at 0, and the load callback sets it to the
     * egg whose first bag id equals the city's first_tg_id.
     */
    private int mSelectPostion;
    private JTCity mJTcity;

    /**
     * While false, initData_TEGList shows the progress view before loading.
     */
    private boolean isRefresh = false;

    /**
     * Passes the city under the "JTCity" extra. With a shareView, the context must be an Activity
     * because it is cast, and the view is shared under the name "trans_owner_photo". A view in the
     * new layout must carry that name for the transition to pair them. With a null shareView, the
     * activity starts without options.
     */
    public static void startActivity(View shareView,Context context,JTCity jtCity){
        Intent intent = new Intent(context, UserCitylineMapActivity.class);
        intent.putExtra("JTCity", jtCity);
        if(shareView == null){
            context.startActivity(intent);
        }else {
            Pair<View, String> pair = Pair.create(shareView, "trans_owner_photo");
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context,pair);
            context.startActivity(intent, options.toBundle());
        }
    }
    public static void startActivity(Context context,JTCity jtCity){
        startActivity(null,context,jtCity);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_cityline_map);
        // Registered before initData_TEGList starts the task whose result adds the map markers, so
        // the receiver exists before any marker is added.
        _onInit_localBroadcast_addmarker();

        // The lines below dereference mJTcity without a null check, so the activity must be
        // started through startActivity.
        mJTcity = (JTCity) getIntent().getSerializableExtra("JTCity");
        UMENGUtil.onEventByUMENG_UCityLineViewCount(this,mJTcity.getUser_id()+"");
        mProgressView = findViewById(R.id.simple_progress);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(mJTcity.getCityName()+"");

        }

        // Created before the load starts because the load callback calls mapFragment directly.
        initMapFragment(R.id.mapfragment_container);
        mSelectPostion = 0;
        tegListView = findViewById(R.id.timeegg_list_view_recycler);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tegListView.setLayoutManager(mLayoutManager);
        // The adapter starts empty, and addData fills it when the load finishes.
        timeeggAdapter = new PicAdapter(this,new ArrayList());
        tegListView.setAdapter(timeeggAdapter);
        tegListView.setItemAnimator(new DefaultItemAnimator());

        initData_TEGList(mJTcity.getCityName(),mJTcity.getUser_id());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels a load that was started and not already cancelled. The receiver is also
        // unregistered here in case the marker broadcast never arrived.
        if(task_cityeggs!= null)
            if(!task_cityeggs.isCancelled())
                task_cityeggs.cancel(true);
        _onDestory_localBroadcast_addmarker();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // supportFinishAfterTransition reverses the shared-element transition when one was
            // used to enter.
            case android.R.id.home:
                // app icon in action bar clicked; go back
                supportFinishAfterTransition();
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    private void initData_TEGList(String cityName, int userId){
        if(!isRefresh) {
            showProgress(true);
        }

        // The user id is passed as a string. The callback below runs when the task finishes or is
        // cancelled, and both paths hide the progress view.
        task_cityeggs = new TimeeggBL.GetCityTimeEggList2Task(cityName,userId+"");
        task_cityeggs.setCallback(new JTArrayListCallbackListener() {
            @Override
            public void onFinish(ArrayList<Object> objects, String source) {
                Log.d(TAG, "GetCityTimeEggListTask.onFinish: ");
                // On an empty result the map and list are left unchanged and only the progress
                // view is hidden.
                if(objects.size() > 0) {


                    mSelectPostion = 0;
                    // All returned objects go to the map, while only JTTimeegg entries are copied
                    // into the list below.
                    mapFragment.doAddTimeeggMarkers(objects,true,false);

                    ArrayList<JTTimeegg> lsttegs = new ArrayList<>();
                    for (int i=0;i < objects.size(); i++) {
                        Object eachpara = objects.get(i);
                        if(eachpara instanceof JTTimeegg) {
                            JTTimeegg each =  (JTTimeegg)eachpara;

                            each.setCityLine(true);
                            // Example: if the third egg's first bag id equals first_tg_id,
                            // mSelectPostion becomes 2. With no match it stays 0, and with several
                            // matches the last one wins.
                            if(each.getFirstBag().getTimebag_id() == mJTcity.getFirst_tg_id()){
                                mSelectPostion = lsttegs.size();
                            }

                            lsttegs.add(each);
                        }
                    }
                    // Replaces the strip's contents rather than appending to them.
                    timeeggAdapter.addData(lsttegs);
                }
                showProgress(false);
            }

            @Override
            public void onCancelled(ArrayList<Object> objects, String source) {
                showProgress(false);
            }
        });

        // The cast makes the varargs call pass one null element instead of a null array.
        task_cityeggs.execute((Void)null);
    }

    /**
     * Used by both tile taps and the delayed broadcast path. It highlights the egg's marker by its
     * access token and moves the outline to pos, which redraws the whole list.
     */
    private void itemViewClick(int pos, JTTimeegg item){
        mapFragment.doHighlightShowInfoToken(item.getAccess_token(),13,false);
        timeeggAdapter.setSelectPos(pos);
    }
    private void initMapFragment(int contain_res_id){
        mapFragment = AMAPMapFragment.getNewInstance(false,
                false,
                true,
                true,
                false,
                false,false);
        mapFragment.doSetCenterMarkerVisible(false);
        mapFragment.setListener(new absBaseMapFragment.OnMapFragmentInteractionListener() {
            @Override
            public void onMapLoaded() {

            }

            @Override
            public void onMapMoveFinished(boolean isMapManual) {

            }

            @Override
            public void onInfoWindowClick() {

            }

            @Override
            public void onMarkerDragEnd(Location loctaion) {

            }

            @Override
            public void onReFlesh() {

            }

            @Override
            public void onMarkClicked(Object itemdata) {
                // 选择了地图上的timeegg vMarker,应该打开timeeggdetailactivity
                if(itemdata instanceof JTTimeegg){
                    JTTimeegg timeegg = (JTTimeegg) itemdata;
                    TEGDetailActivity.startActivity(UserCitylineMapActivity.this,timeegg,null);
                }
            }
        });
        replaceFragment(contain_res_id,mapFragment);
    }


    /**
     * Binds each JTTimeegg to a tile that shows either its cover photo or a text label, and
     * outlines the tile at selectPos with a 2 dp accent stroke.
     */
    public class PicAdapter extends RecyclerView.Adapter {
        private ArrayList mList;
        private Activity mContext;
        PicAdapter(Activity context, ArrayList list) {
            mContext = context;
            // A null list is replaced by an empty one, so getItemCount and addData always have a
            // list to work on.
            mList = list != null ? list : new ArrayList<>();
        }
        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout_ attributes on the item's root are not
            // applied.
            View view = View.inflate(GalaxyApplication.getContext(),R.layout.item_image_egg,null);
            return new PicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            final PicViewHolder holder1 = (PicViewHolder) holder;
            final JTTimeegg item = (JTTimeegg) mList.get(position);
            final String url = item.getCoveryBag().getCoverPhoto();
            // A null or empty URL counts as no photo. Each branch sets both visibilities because a
            // recycled holder may still carry the other branch's state.
            if(TextUtils.isEmpty(url)) {
                holder1.imageView.setVisibility(View.GONE);
                holder1.titleView.setVisibility(View.VISIBLE);
                // 没有照片显示标题、描述或月份
                String text = item.getTitle().toString().trim();
                if(!TextUtils.isEmpty(text)) {
                    text =  Util.subsText(text,2);
                }else {
                    text =  item.getDescription().toString().trim();
                    if(!TextUtils.isEmpty(text)){
                        text =Util.subsText(text,2);
                    }else{
                        // tg_time is treated as seconds, and appending "000" makes milliseconds:
                        // 1500000000 becomes 1500000000000. "MMM" formats it as the short month
                        // name in the default locale.
                        text = DateUtil.getDate(new Long(item.getTg_time()+"000"), "MMM", Locale.getDefault());
                    }
                }
                holder1.titleView.setText(text+"");
                GradientDrawable gradientDrawable = new GradientDrawable();
                // A fresh drawable is made on each bind. Colour 0 is fully transparent, so
                // unselected tiles keep the 2 dp stroke width with no visible outline.
                if(position == selectPos) {
                    gradientDrawable.setStroke(Util.dp2px(mContext, 2), getResources().getColor(R.color.colorAccent));
                }else {
                    gradientDrawable.setStroke(Util.dp2px(mContext, 2), 0);
                }
                holder1.titleView.setBackground(gradientDrawable);
            }else {
                holder1.imageView.setVisibility(View.VISIBLE);
                holder1.titleView.setVisibility(View.GONE);
                GradientDrawable gradientDrawable = null;
                Drawable drawable = holder1.imageView.getBackground();
                // Reuses the image view's background when it is already a GradientDrawable.
                if(drawable instanceof GradientDrawable){
                    gradientDrawable = (GradientDrawable) drawable;
                }else {
                    gradientDrawable = new GradientDrawable();
                }

                if(position == selectPos) {
                    gradientDrawable.setStroke(Util.dp2px(mContext, 2), getResources().getColor(R.color.colorAccent));
                }else {
                    gradientDrawable.setStroke(Util.dp2px(mContext, 2), 0);
                }


                // The suffix that MediaUtil.getOSSCMD returns for "SIZE_XS" is appended to the
                // cover URL before the image is loaded.
                String ossConfigURL = url+ MediaUtil.getOSSCMD(mContext, "SIZE_XS",url);
                MediaUtil.showDeafultImage(mContext,ossConfigURL,holder1.imageView);
            }
            // Rebound on every bind so that the listener carries this bind's position and item.
            holder1.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemViewClick(position,item);

                }
            });
        }


        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Clears the list, adds the new items and redraws everything; it is called with the full
         * result of each load.
         */
        public void addData(ArrayList<JTTimeegg> lst) {
            mList.clear();
            mList.addAll(lst);
            notifyDataSetChanged();
        }

        /**
         * Defaults to 0, so the first tile is outlined before any selection is made.
         */
        private int selectPos = 0;
        public void setSelectPos(int i){
            this.selectPos = i;
            // A full redraw is needed so that the previously outlined tile loses its stroke.
            notifyDataSetChanged();
        }

        public ArrayList getList(){
            // Returns the adapter's own list, which the broadcast receiver indexes with
            // mSelectPostion.
            return this.mList;
        }

    }
    public class PicViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView imageView;
        TextView titleView;
        public PicViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.photo);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    private void _onInit_localBroadcast_addmarker() {
        // The receiver is one-shot: it unregisters itself before acting, so later marker
        // broadcasts are ignored.
        localReceiver_addamarkerfinished = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String highlightTEGToken = intent.getStringExtra("TEGToken");
                Log.d(TAG, "onReceive: map added:" + highlightTEGToken);

                _onDestory_localBroadcast_addmarker();
                // The highlighted token comes from the broadcast's "TEGToken" extra, not from the
                // list.
                mapFragment.doHighlightShowInfoToken(highlightTEGToken,13,false);
                // After 3000 ms the strip scrolls to mSelectPostion and selects that egg, and
                // itemViewClick highlights the egg's marker again.
                tegListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tegListView.scrollToPosition(mSelectPostion);
                        itemViewClick(mSelectPostion,(JTTimeegg) timeeggAdapter.getList().get(mSelectPostion));
                    }
                },3000);
            }
        };

        // Listens only for the MAP_ATEGMARKER_ADDED action, through the app's local broadcast
        // manager.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(localReceiver_addamarkerfinished, JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.MAP_ATEGMARKER_ADDED"));
    }

    private void _onDestory_localBroadcast_addmarker() {
        // Both the receiver and onDestroy call this method, and the null check means only the
        // first call unregisters.
        if (localReceiver_addamarkerfinished != null) {
            LocalBroadcastManager.getInstance(GalaxyApplication.getContext()).unregisterReceiver(localReceiver_addamarkerfinished);
            localReceiver_addamarkerfinished = null;
        }
    }
}
