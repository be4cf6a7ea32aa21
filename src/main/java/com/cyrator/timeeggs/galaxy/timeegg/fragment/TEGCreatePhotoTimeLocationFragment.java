/*
 * Builds a step of the time-egg creation flow that offers place and time candidates taken from the
 * photos in the egg's first bag. Every onResume rebuilds two lists. The place list has one row per
 * photo, carrying its GPS fix or a "no location" label, plus a trailing custom row that can hold a
 * point picked on the map. The time list has one row per photo with a nonzero fix time, plus a
 * trailing custom time row. Two ListPhotoAdapter instances show these lists, each with one
 * selected row, and doFinishNext copies the selected place and time into the JTTimeegg. A map pick
 * arrives through onActivityResult, which runs before onResume, so the following rebuild picks it
 * up.
 */
package com.cyrator.timeeggs.galaxy.timeegg.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.Listener.OnNoDoubleClickListener;
import com.cyrator.timeeggs.galaxy.map.LocationQueryAddressHandler;
import com.cyrator.timeeggs.galaxy.timeegg.NewCreatTimeggActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGCreateMapActivity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;

/**
 * Doc: 照片自动生成的片段信息（包括地址修改和时间修改）
 */
public class TEGCreatePhotoTimeLocationFragment extends TegCreateBaseFragment {

    private JTTimeegg mTimeegg;
    private ListPhotoAdapter mLocationAdapter;
    private ListPhotoAdapter mDateAdapter;
    /**
     * Last time chosen in the custom row's date picker. It is reused as that row's text on every
     * rebuild, so the choice survives a resume. While it is empty, that row's radio button is
     * hidden and the row cannot be selected.
     */
    private String mNewTG = "";
    /**
     * Point returned by the map activity. Once set, the custom place row carries it and becomes
     * the default selection on every rebuild.
     */
    private JTGeoLocation mMapGeoLocation;

    /**
     * The egg travels in the arguments under the key "JTTimeegg", which onCreate reads back. Both
     * sides must use the same key.
     */
    public static TegCreateBaseFragment newInstance(JTTimeegg timeegg) {
        TegCreateBaseFragment childFragment = new TEGCreatePhotoTimeLocationFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("JTTimeegg", timeegg);
        childFragment.setArguments(bundle);
        return childFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTimeegg = (JTTimeegg) getArguments().getSerializable("JTTimeegg");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // initView runs only after mRootView is inflated and mContext is set, because it reads
        // both.
        mRootView = inflater.inflate(R.layout.fragment_tegcreate_phoyo_timelocation, container, false);
        mContext = getActivity();
        initBtnClose();
        initView();
        return mRootView;
    }


    /**
     * gpsId becomes the index of the place row to preselect. It is the first photo with a usable
     * fix, or the custom row when a map point exists. Example: three photos where only the second
     * has GPS give the rows "no location", "照片2的位置", "no location", custom, and gpsId = 1. If
     * gpsId is still -1 at the end, a dialog offers manual creation instead.
     */
    private void initEntity() {
        ArrayList<PhotoEntity> llqlist = new ArrayList<>();
        int gpsId = -1;
        if (mTimeegg != null) {
            // 图片位置集合
            ArrayList<String> paths = mTimeegg.getFirstBag().getPhotoesLocalPath();
            ArrayList<PhotoEntity> rqlist = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                Location location = MediaUtil.getlocation(path);
                // A null fix and a fix rejected by GPSUtil.isNonGPS are treated the same way: the
                // row is listed but has no location, so the adapter later makes it unselectable.
                if (location == null || GPSUtil.isNonGPS(location)) {
                    llqlist.add(new PhotoEntity(path, "没有位置信息", null));
                } else {
                    // The label uses 1-based photo numbering. The adapter replaces it with "city
                    // location" once the address lookup for that row returns.
                    String format = String.format("照片%d的位置", i + 1);
                    llqlist.add(new PhotoEntity(path, format, location));
                    if (gpsId == -1)
                        gpsId = i;
                }
                // Time rows are decided separately from the GPS check. A photo whose fix was
                // rejected for place can still supply a time, as long as the fix time is nonzero.
                if (location != null && location.getTime() != 0) {
                    String datestr = DateUtil.getDate(location.getTime(), "yyyy-MM-dd HH:mm");
                    rqlist.add(new PhotoEntity(path, datestr, location));
                }
            }
            // 增加自定义的位置
            PhotoEntity newItem = new PhotoEntity("", "", null, 1);
            if(mMapGeoLocation != null){
                newItem.setGeoLocation(mMapGeoLocation);
                // The size before the add is the index the custom row is about to take, so a map
                // pick overrides any photo chosen above.
                gpsId = llqlist.size();
            }
            llqlist.add(newItem);
            // 增加自定义的时间
            rqlist.add(new PhotoEntity("", mNewTG, null, 1));
            if (mLocationAdapter != null) {
                // When gpsId is -1, setList ignores it, and the previous selection index stays.
                mLocationAdapter.setList(llqlist, gpsId);
            }
            if (mDateAdapter != null) {
                mDateAdapter.setList(rqlist);
            }

        }
        // This is also false when mTimeegg is null, because gpsId never leaves -1. initEntity runs
        // from onResume, so the dialog reappears on each resume for as long as no fix or map point
        // exists.
        boolean isAbleTimeEgg = !(gpsId == -1);
        // 当前不具备生成乐旅条件，只能手动生成乐旅
        if (!isAbleTimeEgg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(getString(R.string.message_unable_photo_timeegg_title));
            builder.setMessage(getString(R.string.message_unable_photo_timeegg_des));
            builder.setCancelable(true);
            // OK hands the egg to NewCreatTimeggActivity for manual creation and closes the host;
            // Cancel only closes the host.
            builder.setPositiveButton(getString(R.string.action_ok), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    NewCreatTimeggActivity.startActivity(mContext, mTimeegg);
                    mContext.finish();
                }
            });
            builder.setNegativeButton(getString(R.string.action_cancel), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mContext.finish();
                }
            });
            builder.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initEntity();
    }

    /**
     * The adapter type (0 for place, 1 for time) controls click, address-lookup and edit
     * behaviour. The per-row customType separately controls the layout. Both lists start empty and
     * are filled in onResume.
     */
    private void initView() {
        TextView titleView = ((TextView) mRootView.findViewById(R.id.tv_title));
        titleView.setText(getString(R.string.teg_create_place_date));
        RecyclerView locationRecycler = (RecyclerView) mRootView.findViewById(R.id.rv_photo_location);
        locationRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mLocationAdapter = new ListPhotoAdapter(mContext, new ArrayList<>(), 0);
        locationRecycler.setAdapter(mLocationAdapter);
        RecyclerView dateRecycler = (RecyclerView) mRootView.findViewById(R.id.rv_photo_date);
        dateRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mDateAdapter = new ListPhotoAdapter(mContext, new ArrayList<>(), 1);

        dateRecycler.setAdapter(mDateAdapter);

    }

    /**
     * One candidate row. customType 0 means a photo row and 1 means the custom text row. location
     * is the raw fix read from the photo. geoLocation is the address, filled in by the lookup or
     * by a map pick. The setters return this so calls can be chained.
     */
    public class PhotoEntity {
        private String resourcePath;
        // 自定义类型
        private int customType;
        private String text;
        private Location location;
        private JTGeoLocation geoLocation;

        public PhotoEntity(String resourcePath, String text, Location location) {
            this.resourcePath = resourcePath;
            this.text = text;
            this.location = location;
            this.customType = 0;
        }

        public PhotoEntity(String resourcePath, String text, Location location, int type) {
            this.resourcePath = resourcePath;
            this.text = text;
            this.location = location;
            this.customType = type;
        }

        public String getResourcePath() {
            return resourcePath;
        }

        public PhotoEntity setResourcePath(String resourcePath) {
            this.resourcePath = resourcePath;
            return this;
        }

        public int getCustomType() {
            return customType;
        }

        public PhotoEntity setCustomType(int customType) {
            this.customType = customType;
            return this;
        }

        public String getText() {
            return text;
        }

        public PhotoEntity setText(String text) {
            this.text = text;
            return this;
        }

        public Location getLocation() {
            return location;
        }

        public PhotoEntity setLocation(Location location) {
            this.location = location;
            return this;
        }

        public JTGeoLocation getGeoLocation() {
            return geoLocation;
        }

        public PhotoEntity setGeoLocation(JTGeoLocation geoLocation) {
            this.geoLocation = geoLocation;
            return this;
        }
    }

    /**
     * For place, a row with geoLocation gives its country, city and location text. Its coordinates
     * come from the photo fix when one exists (a looked-up photo row) and otherwise from
     * geoLocation (a map pick). A row without geoLocation gives the raw fix, with the provider
     * stored as gpstype and an empty city. selectPos starts at 0, so a non-empty list always has a
     * selection.
     */
    @Override
    public JTTimeegg doFinishNext() {
        // 地点选择
        if (mLocationAdapter != null) {
            PhotoEntity selectItem = mLocationAdapter.getSelectEntity();
            if(selectItem != null) {
                if(selectItem.getGeoLocation() != null){
                    JTGeoLocation geoLocation = selectItem.getGeoLocation();
                    Location location = selectItem.getLocation();
                    JTGeoLocation mapGeo = new JTGeoLocation();
                    mapGeo.setCountry(geoLocation.getCountry());
                    mapGeo.setCity(geoLocation.getCity());
                    mapGeo.setLocation(geoLocation.getLocation());
                    if(location == null){
                        mapGeo.setLatitude("" + geoLocation.getLatitude());
                        mapGeo.setLongitude("" + geoLocation.getLongitude());
                    }else {
                        mapGeo.setLatitude("" + location.getLatitude());
                        mapGeo.setLongitude("" + location.getLongitude());
                    }
                    mTimeegg.setGeoLocatonInfo(mapGeo);
                }else if (selectItem.getLocation() != null) {
                    Location location = selectItem.getLocation();
                    JTGeoLocation mapGeo = new JTGeoLocation();
                    mapGeo.setGpstype(location.getProvider());
                    mapGeo.setLatitude("" + location.getLatitude());
                    mapGeo.setLongitude("" + location.getLongitude());
                    mapGeo.setCity("");
                    mTimeegg.setGeoLocatonInfo(mapGeo);
                }
            }
        }
        // 时间选择
        if (mDateAdapter != null) {
            PhotoEntity selectItem = mDateAdapter.getSelectEntity();
            if (selectItem != null) {
                // The stored time is the row's text as shown: either "yyyy-MM-dd HH:mm" from the
                // photo or whatever the date picker wrote into the custom row.
                mTimeegg.setFormatTg_time(selectItem.getText());
            }
        }
        return mTimeegg;
    }

    /**
     * Holds one selected index shared by all rows, so selection works like a radio group. Every
     * selection change calls notifyDataSetChanged, so each row's radio state is bound again.
     */
    public class ListPhotoAdapter extends RecyclerView.Adapter {

        protected Activity mContext;
        protected ArrayList mList;
        protected int selectPos = 0;
        private int type;

        ListPhotoAdapter(final Activity context, final ArrayList list, int type) {
            this.mContext = context;
            this.mList = list == null ? new ArrayList() : list;
            this.type = type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // viewType is the row's customType, as returned by getItemViewType. 0 inflates the
            // photo layout, and any other value inflates the text layout.
            if (viewType == 0) {
                View itemview = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_photo_list, parent, false);
                holder = new PhotoViewHolder(itemview);
            } else {
                View itemview = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_text_list, parent, false);
                holder = new TextViewHolder(itemview);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            PhotoEntity item = (PhotoEntity) mList.get(position);
            return item.getCustomType();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            final PhotoEntity item = (PhotoEntity) mList.get(position);
            if (holder instanceof PhotoViewHolder) {
                PhotoViewHolder myholder = (PhotoViewHolder) holder;
                MediaUtil.showDeafultImage(mContext, item.getResourcePath(), myholder.imageView);
                myholder.tvtext.setText(item.getText());
                if (selectPos == position) {
                    myholder.rbCheck.setChecked(true);
                } else {
                    myholder.rbCheck.setChecked(false);
                }
                // In the time list every photo row is selectable. In the place list only rows with
                // a fix are selectable; the others get a hidden radio button and no click
                // listener.
                if (type != 0 || item.getLocation() != null) {
                    myholder.rbCheck.setVisibility(View.VISIBLE);
                    myholder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSelectPos(position);
                        }
                    });
                    // Only rows without an address trigger a lookup. After the callback stores
                    // geoLocation, later binds skip the query. The callback rewrites the row text
                    // and refreshes only that position.
                    if (type == 0 && item.getGeoLocation() == null) {
                        queryAddress(item, new LocationQueryAddressHandler.onQueryAddress() {
                            @Override
                            public void onUpdateAddress(JTGeoLocation geoLocation) {
                                item.setGeoLocation(geoLocation);
                                item.setText(geoLocation.getCity() + " " + geoLocation.getLocation());
                                notifyItemChanged(position);
                            }
                        });
                    }
                } else {
                    myholder.rbCheck.setVisibility(View.INVISIBLE);
                    myholder.itemView.setOnClickListener(null);
                }
            } else if (holder instanceof TextViewHolder) {
                final TextViewHolder myholder = (TextViewHolder) holder;
                if (selectPos == position) {
                    myholder.rbCheck.setChecked(true);
                } else {
                    myholder.rbCheck.setChecked(false);
                }
                // For the custom place row, the text is rebuilt from the map pick on every bind,
                // so it stays non-empty and therefore selectable.
                if(type == 0 && item.getGeoLocation() != null){
                    item.setText(item.getGeoLocation().getCity() + " " + item.getGeoLocation().getLocation());
                }
                // Empty text hides the radio button and leaves the row without a click listener.
                // The custom time row becomes selectable only after a date is picked, and the
                // custom place row only after a map pick.
                if (!TextUtils.isEmpty(item.getText())) {
                    myholder.rbCheck.setVisibility(View.VISIBLE);
                    myholder.itemView.setOnClickListener(new OnNoDoubleClickListener() {
                        @Override
                        protected void onNoDoubleClick(View v) {
                            setSelectPos(position);
                        }
                    });
                } else {
                    myholder.rbCheck.setVisibility(View.GONE);
                }
                myholder.tvtext.setText(item.getText());
                // In the place list, edit opens the map activity, and its result comes back
                // through onActivityResult. In the time list, edit opens a date picker that writes
                // into tvtext. On confirm, that text is copied into the row and into mNewTG, and
                // the row is selected.
                myholder.ivEdit.setOnClickListener(new OnNoDoubleClickListener() {
                    @Override
                    protected void onNoDoubleClick(View v) {
                        if (type == 0) {
                            // 选择地址
                            TEGCreateMapActivity.startActivityForResult(mContext, mTimeegg);
                        } else {
                            DialogUtil.showDatepicker(mContext, myholder.tvtext, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    item.setText(myholder.tvtext.getText().toString());
                                    mNewTG = myholder.tvtext.getText().toString();
                                    setSelectPos(position);
                                }
                            });
                        }
                    }
                });
            }
        }

        private void queryAddress(PhotoEntity item, LocationQueryAddressHandler.onQueryAddress onQueryAddress) {
            // The photo fix is first passed through GPSUtil.gcj02_To_Gps84, and the lookup then
            // uses the converted latitude and longitude.
            Location location = GPSUtil.gcj02_To_Gps84(item.getLocation());
            LocationQueryAddressHandler.queryAddressByLatLon(location.getLatitude(), location.getLongitude(), onQueryAddress);
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }


        public void setSelectPos(int selectPos) {

            this.selectPos = selectPos;
            notifyDataSetChanged();
        }

        public void setSelectPosNoRefresh(int selectPos) {

            this.selectPos = selectPos;
        }

        public int getSelectPos() {

            return selectPos;
        }

        /**
         * Returns null only when selectPos is past the end of the list, for example when the list
         * is empty.
         */
        public PhotoEntity getSelectEntity() {
            if (selectPos >= mList.size())
                return null;
            return (PhotoEntity) mList.get(selectPos);
        }

        public ArrayList getList() {

            return mList;
        }
        /**
         * Keeps the current selectPos. After a rebuild the same index stays selected, for example
         * the custom time row after a date was picked.
         */
        public ListPhotoAdapter setList(ArrayList list) {

            this.mList = list;
            notifyDataSetChanged();
            return this;
        }

        /**
         * A position outside the list, such as -1, leaves the previous selection unchanged.
         */
        public ListPhotoAdapter setList(ArrayList list, int selectPos) {

            this.mList = list;
            if (selectPos >= 0 && selectPos < mList.size())
                this.selectPos = selectPos;
            notifyDataSetChanged();
            return this;
        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView imageView;
        TextView tvtext;
        ImageView ivCheck;
        RadioButton rbCheck;

        public PhotoViewHolder(View view) {
            super(view);
            itemView = view;
            imageView = (ImageView) itemView.findViewById(R.id.photo);
            tvtext = (TextView) itemView.findViewById(R.id.tv_text);
            ivCheck = (ImageView) itemView.findViewById(R.id.iv_check);
            rbCheck = (RadioButton) itemView.findViewById(R.id.rb_check);

        }
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView text;
        TextView tvtext;
        ImageView ivEdit;
        RadioButton rbCheck;


        public TextViewHolder(View view) {
            super(view);
            itemView = view;
            text = (TextView) itemView.findViewById(R.id.text);
            tvtext = (TextView) itemView.findViewById(R.id.tv_text);
            ivEdit = (ImageView) itemView.findViewById(R.id.iv_edit);
            rbCheck = (RadioButton) itemView.findViewById(R.id.rb_check);
        }
    }

    /**
     * Request 621 brings back the map pick. The point is only stored here, and the next onResume
     * rebuild shows it and preselects it. A missing extra or null entity keeps any earlier pick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 地图选点返回
            case 621:
                if (data != null) {
                    JTGeoLocation entity = (JTGeoLocation) data.getSerializableExtra("GEOLocation");
                    if (entity != null) {
                        mMapGeoLocation = entity;
                    }
                }
                break;
        }
    }
}
