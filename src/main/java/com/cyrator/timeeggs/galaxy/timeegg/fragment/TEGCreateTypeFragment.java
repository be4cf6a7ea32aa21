/*
 * Shows a horizontal gallery of ten fixed activity types, lets the user pick one, and writes the
 * chosen type id into the time egg handed in through the fragment arguments. newInstance stores
 * the egg in the bundle and onCreate reads it back. onCreateView wires the close button and builds
 * the list. onResume moves the gallery to the type the egg already holds, and doFinishNext copies
 * the current choice back onto the egg. The adapter's selectPos is the one shared record of the
 * choice: gallery scrolling updates it without redrawing, and a tap updates it and redraws every
 * row.
 */
package com.cyrator.timeeggs.galaxy.timeegg.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.FragmentNextActivity;
import com.cyrator.timeeggs.galaxy.timeegg.adapter.LinearSpacesItemDecoration;
import com.cyrator.timeeggs.galaxy.timeegg.common.TypeEntity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.Util;

import github.hellocsl.layoutmanager.gallery.GalleryLayoutManager;

import java.util.ArrayList;

public class TEGCreateTypeFragment extends TegCreateBaseFragment {
    private RecyclerView tegListView;
    private GalleryLayoutManager mLayoutManager1;
    private ListTypeAdapter listAdapter;
    /**
     * Read once in onCreate, read again in onResume, and changed and returned by doFinishNext, so
     * all three work on the same object.
     */
    private JTTimeegg mTimeegg;
    /**
     * Set once the egg's stored type has been applied to the current adapter.
     */
    private boolean mTypeRestored;

    /**
     * The bundle key must match the one onCreate reads; the egg travels as a Serializable.
     */
    public static TegCreateBaseFragment newInstance(JTTimeegg timegg) {
        TEGCreateTypeFragment fragment = new TEGCreateTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("JTTimeegg", timegg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments bundle is used without a null check, so the fragment has to be created
        // through newInstance.
        mTimeegg = (JTTimeegg) bundle.getSerializable("JTTimeegg");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // mRootView must be set before initBtnClose and initView, because both look up their views
        // inside it.
        mRootView = inflater.inflate(R.layout.fragment_tegcreate_type, container, false);

        // mContext is set before initView because the item spacing and the adapter both use it.
        mContext = getActivity();
        initBtnClose();
        mTypeRestored = false;
        initView();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter only exists after onCreateView. When the egg already has a type, the gallery
        // is re-attached at that type's index so it is shown centred. An unknown id maps to index
        // 0 through getEntityPosition.
        if (listAdapter != null && !mTypeRestored && mTimeegg.getActivity() != null) {
            mTypeRestored = true;
            int spos=listAdapter.getEntityPosition(mTimeegg.getActivity());
            listAdapter.setSelectPosNoRefresh(spos);
            mLayoutManager1.attach(tegListView, spos);
        }
    }

    private void initView() {
        TextView tvTitle = mRootView.findViewById(R.id.tv_title);
        // The title has two wordings, depending on whether the egg reports isTypeTimeEgg.
        if (mTimeegg != null && mTimeegg.isTypeTimeEgg()) {
            tvTitle.setText(getString(R.string.teg_create_msg_about));
        } else {
            tvTitle.setText(getString(R.string.teg_add_msg_about));
        }

        tegListView = mRootView.findViewById(R.id.rv_type_list);

        mLayoutManager1 = new GalleryLayoutManager(GalleryLayoutManager.HORIZONTAL);
        // Index 2 is only the starting position; onResume attaches again at the egg's stored type
        // when one is set.
        mLayoutManager1.attach(tegListView, 2);
        mLayoutManager1.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
            public void onItemSelected(RecyclerView recyclerView, View item, int position) {
                // Scrolling records the index without notifyDataSetChanged, so row highlights keep
                // their last bound state until the rows are rebound. The callback reads the
                // listAdapter field when it fires, so that field has to be assigned before the
                // first selection.
                listAdapter.setSelectPosNoRefresh(position);
            }
        });
        mLayoutManager1.setItemTransformer(new ScaleTransformer());

        // The 8 dp gap is converted to pixels for the current screen density.
        tegListView.addItemDecoration(new LinearSpacesItemDecoration(Util.dp2px(mContext, 8.0F), 1));
        listAdapter = new ListTypeAdapter(mContext, initResourceList());
        tegListView.setAdapter(listAdapter);
    }

    /**
     * The order of this list fixes each type's position. The third argument is the id that
     * doFinishNext stores through setActivity and that getEntityPosition matches against; for
     * example, "food" sits at index 3.
     */
    private ArrayList initResourceList() {
        ArrayList<TypeEntity> list = new ArrayList<TypeEntity>();
        list.add(new TypeEntity(R.drawable.ic_work, "工作", "work"));
        list.add(new TypeEntity(R.drawable.ic_family, "家庭", "family"));
        list.add(new TypeEntity(R.drawable.ic_traveling, "旅行", "traveling"));
        list.add(new TypeEntity(R.drawable.ic_food, "食物", "food"));
        list.add(new TypeEntity(R.drawable.ic_relationship, "关系", "relationship"));
        list.add(new TypeEntity(R.drawable.ic_friends, "友谊", "friends"));
        list.add(new TypeEntity(R.drawable.ic_photo, "摄影", "photo"));
        list.add(new TypeEntity(R.drawable.ic_education, "教育", "education"));
        list.add(new TypeEntity(R.drawable.ic_exercise, "运动", "exercise"));
        list.add(new TypeEntity(R.drawable.logo, "其他", "other"));
        return list;
    }

    @Override
    public void doFinishClose() {
        // The flow only moves on when the host activity is a FragmentNextActivity; with any other
        // host, nothing happens.
        if (mContext instanceof FragmentNextActivity) {
            FragmentNextActivity activity = (FragmentNextActivity) mContext;
            activity.switchFragmentNext();
        }
    }

    @Override
    public JTTimeegg doFinishNext() {
        // If the view was never created, the egg is returned unchanged. Otherwise the id of the
        // entry at selectPos replaces the egg's activity value.
        if (listAdapter != null) {
            TypeEntity typeEntity = listAdapter.getSelectEntity();
            mTimeegg.setActivity(typeEntity.getTid());
        }
        return mTimeegg;
    }

    /**
     * 嵌套ViewHolder
     */
    public class TypeViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView imageView;
        TextView tvBottomView;

        /**
         * Looks up the image and label views once, so that binding a row can set them without
         * searching again.
         */
        public TypeViewHolder(View view) {
            super(view);
            this.itemView = view;
            imageView = (ImageView) itemView.findViewById(R.id.photo);
            tvBottomView = (TextView) itemView.findViewById(R.id.tv_bottom);
        }
    }

    /**
     * Binds the type list to rows and holds the index of the selected entry for the fragment.
     */
    public class ListTypeAdapter extends RecyclerView.Adapter {
        protected ArrayList mList;
        /**
         * Starts at the first entry; getSelectEntity indexes mList with this value directly.
         */
        protected int selectPos = 0;
        protected Activity mContext;

        ListTypeAdapter(Activity context, ArrayList list) {
            this.mContext = context;
            // A null list is replaced with an empty one, so getItemCount returns 0 instead of
            // failing.
            mList = list == null ? new ArrayList() : list;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_user, parent, false);
            RecyclerView.ViewHolder holder = new TypeViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            final TypeViewHolder viewHolder = (TypeViewHolder) holder;
            final TypeEntity entity = (TypeEntity) mList.get(position);
            viewHolder.imageView.setImageResource(entity.getResource());
            viewHolder.tvBottomView.setText(entity.getText());
            //设置item的背景
            viewHolder.imageView.setSelected(selectPos == position);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listAdapter != null) {
                        // The position captured at bind time is used, and setSelectPos redraws all
                        // rows so that the highlight moves.
                        listAdapter.setSelectPos(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public void setSelectPos(int pos) {
            selectPos = pos;
            // A full rebind is the simplest way to clear the old row's highlight and set the new
            // one.
            notifyDataSetChanged();
        }

        public void setSelectPosNoRefresh(int pos) {
            // Used by gallery scrolling and by onResume, where a redraw is not needed at that
            // moment.
            selectPos = pos;
        }

        public int getSelectPos() {
            return selectPos;
        }

        public TypeEntity getSelectEntity() {
            return (TypeEntity) (mList.get(selectPos));
        }

        public ArrayList getList() {
            return mList;
        }

        /**
         * Scans in list order and stops at the first entry whose id equals typeId. It returns 0
         * when nothing matches, including a null typeId; for example, "other" gives 9, while an
         * unknown id gives 0, the first type.
         */
        public int getEntityPosition(String typeId) {
            int result = 0;
            for (int i = 0; i < mList.size(); i++) {
                TypeEntity typeEntity = (TypeEntity)mList.get(i);
                if (typeEntity.getTid().equals(typeId)){
                    result = i;
                    break;
                }
            }
            return result;
        }
    }

}
