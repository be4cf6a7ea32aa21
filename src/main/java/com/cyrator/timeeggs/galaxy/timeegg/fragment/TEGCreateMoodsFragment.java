/*
 * A step in a time egg creation flow that lets the user pick one mood for a JTTimeegg from a fixed
 * horizontal gallery of ten entries. newInstance stores the egg in the fragment arguments,
 * onCreate reads it back, onCreateView builds the gallery through initView, and onResume
 * re-centres the gallery on any mood the egg already has. The current choice lives only in the
 * adapter's selectPos, which both gallery scrolling and item taps update. doFinishNext copies the
 * chosen entry's tid back into the egg and leaves it untouched until the adapter exists.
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

public class TEGCreateMoodsFragment extends TegCreateBaseFragment {

	private JTTimeegg mTimeegg;
	private ListTypeAdapter listAdapter;
	private RecyclerView tegListView;

	private GalleryLayoutManager mLayoutManager1;

	public static TegCreateBaseFragment newInstance(JTTimeegg timeegg) {
		TEGCreateMoodsFragment fragment = new TEGCreateMoodsFragment();
		Bundle args = new Bundle();
		args.putSerializable("JTTimeegg", timeegg);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads back the egg stored by newInstance under the same key.
		mTimeegg = (JTTimeegg) getArguments().getSerializable("JTTimeegg");
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.fragment_tegcreate_type, container, false);
		mContext = getActivity();

		initBtnClose();
		initView();

		return mRootView;
	}

	@Override public void onResume() {
		super.onResume();
		// An existing mood is matched by tid; getEntityPosition returns 0 when nothing matches, so
		// "sad" gives position 4 while an unknown value selects "happiness".
		if (listAdapter != null && mTimeegg.getMoods() != null) {
			int pos = listAdapter.getEntityPosition(mTimeegg.getMoods());
			listAdapter.setSelectPosNoRefresh(pos);
			// Attaching again with pos makes the gallery start on the restored entry instead of
			// the default 2 set in initView.
			mLayoutManager1.attach(tegListView, pos);
		}
	}

	private void initView() {
		TextView title = mRootView.findViewById(R.id.tv_title);
		if (mTimeegg != null && mTimeegg.isTypeTimeEgg()) {
			title.setText(getString(R.string.teg_create_msg_mood));
		} else {
			title.setText(getString(R.string.teg_add_msg_mood));
		}

		tegListView = (RecyclerView) mRootView.findViewById(R.id.rv_type_list);

		mLayoutManager1 = new GalleryLayoutManager(0);
		// Position 2 ("lucky") is the starting item for an egg with no mood yet.
		mLayoutManager1.attach(tegListView, 2);
		mLayoutManager1.setItemTransformer(new ScaleTransformer());
		// The 8dp gap is converted to pixels for the current screen density.
		tegListView.addItemDecoration(new LinearSpacesItemDecoration(Util.dp2px(mContext, 8.0F), 1));
		// Scrolling and taps both go through setSelectPos, which rebinds the rows so the
		// highlight follows the current choice.
		mLayoutManager1.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener() {
			@Override
			public void onItemSelected(RecyclerView recyclerView, View item, int position) {
				listAdapter.setSelectPos(position);
			}
		});

		listAdapter = new ListTypeAdapter(mContext, initResourceList());
		listAdapter.setSelectPosNoRefresh(2);
		tegListView.setAdapter(listAdapter);
	}

	/**
	 * List order fixes each mood's position (0 to 9). The tid, not the label, is what gets stored
	 * on the egg.
	 */
	private ArrayList initResourceList() {
		ArrayList<TypeEntity> mList = new ArrayList<>();
		mList.add(new TypeEntity(R.drawable.ic_happiness, "幸福", "happiness"));
		mList.add(new TypeEntity(R.drawable.ic_glad, "高兴", "glad"));
		mList.add(new TypeEntity(R.drawable.ic_lucky, "幸运", "lucky"));
		mList.add(new TypeEntity(R.drawable.ic_angry, "愤怒", "angry"));
		mList.add(new TypeEntity(R.drawable.ic_sad, "悲伤", "sad"));
		mList.add(new TypeEntity(R.drawable.ic_tears, "哭泣", "tears"));
		mList.add(new TypeEntity(R.drawable.ic_confused, "困惑", "confused"));
		mList.add(new TypeEntity(R.drawable.ic_stressed, "紧张", "stressed"));
		mList.add(new TypeEntity(R.drawable.ic_evil, "邪恶", "evil"));

		mList.add(new TypeEntity(R.drawable.logo, "其他", "other"));
		return mList;
	}

	/**
	 * Closing advances the host to its next fragment, but only when the host is a
	 * FragmentNextActivity. Otherwise it does nothing.
	 */
	@Override public void doFinishClose() {
		if (mContext instanceof FragmentNextActivity) {
			((FragmentNextActivity) mContext).switchFragmentNext();
		}
	}

	@Override
	public JTTimeegg doFinishNext() {
		if (listAdapter != null) {
			TypeEntity entity = listAdapter.getSelectEntity();
			// Stores the tid of the entry at selectPos. After a restore this is the egg's previous
			// mood; with no restore and no interaction it is "lucky" at index 2.
			mTimeegg.setMoods(entity.getTid());
		}
		return mTimeegg;
	}

	public class ListTypeAdapter extends RecyclerView.Adapter {

		protected Activity mContext;
		protected ArrayList<TypeEntity> mList;
		protected int selectPos;

		ListTypeAdapter(Activity context, ArrayList<TypeEntity> mList) {
			this.selectPos = 0;
			this.mContext = context;
			// A null list is replaced by an empty one, so getItemCount reports 0 rather than
			// throwing.
			if (mList == null) {
				this.mList = new ArrayList<>();
			} else {
				this.mList = mList;
			}
		}

		@NonNull @Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_user, parent, false);
			return new TypeViewHolder(v);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
			TypeViewHolder myHolder = (TypeViewHolder) holder;
			TypeEntity entity = mList.get(position);
			myHolder.imageView.setImageResource(entity.getResource());
			myHolder.tvBottomView.setText(entity.getText());
			// Drives the ImageView's selected state so that only the entry at selectPos is drawn
			// as chosen.
			myHolder.imageView.setSelected(selectPos == position);
			myHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listAdapter != null) {
						// position is the value captured at bind time. A tap selects that entry,
						// rebinds every row, and scrolls it to the centre.
						listAdapter.setSelectPos(position);
						tegListView.smoothScrollToPosition(position);
					}
				}
			});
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

		public TypeEntity getSelectEntity() {
			return mList.get(selectPos);
		}

		/**
		 * Linear search that returns the first entry whose tid equals the argument. A null tid or
		 * a missing one yields 0.
		 */
		public int getEntityPosition(String tid) {
			for (int i = 0; i < mList.size(); i++) {
				if (mList.get(i).getTid().equals(tid)) {
					return i;
				}
			}
			return 0;
		}

		public ArrayList getList() {
			return mList;
		}
	}

	/**
	 * Caches the image and label views of the item_image_user layout so binding doesn't repeat
	 * findViewById.
	 */
	public class TypeViewHolder extends RecyclerView.ViewHolder {
		View itemView;
		ImageView imageView;
		TextView tvBottomView;

		public TypeViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			imageView = itemView.findViewById(R.id.photo);
			tvBottomView = itemView.findViewById(R.id.tv_bottom);
		}
	}
}
