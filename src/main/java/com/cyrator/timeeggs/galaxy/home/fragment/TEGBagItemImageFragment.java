/*
 * Shows one bag item of a time egg as a pinch-zoomable image page. onCreate reads the item, page
 * index, full-fill flag and image size key from the arguments; onCreateView builds the view holder
 * and binds it right away. Only items of type "image" show anything, loaded at a URL extended with
 * a size suffix from MediaUtil. A panorama bar that opens SimpleVrPanoramaActivity appears only
 * for 360 pictures when not in full-fill mode. Image taps are passed to the listener with the page
 * index.
 */
package com.cyrator.timeeggs.galaxy.home.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.common.Listener.OnItemClickLitener;
import com.cyrator.timeeggs.galaxy.home.PinchImageView;
import com.cyrator.timeeggs.galaxy.timeegg.SimpleVrPanoramaActivity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebagItem;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

public class TEGBagItemImageFragment extends absBaseFragment {

    public static final String ARG_BAGITEM = "BagItem";
    public static final String ARG_IMAGESIZE = "ImageSize";
    public static final String ARG_CURRENTPAGE = "CurrentPage";
    public static final String ARG_ISFULLFILL = "IsFullFill";
    private MyViewHolder mViewHolder;
    private int mCurrentPage = 0;
    private JTTimebagItem mBagitem;
    private Context mContext;
    private boolean isFullFill = false;
    /**
     * A default used when there are no arguments; when arguments exist, the bundle value replaces
     * it.
     */
    private String imageSize = "SIZE_XL";
    /**
     * Image taps are dropped while no listener is set.
     */
    private OnItemClickLitener mListener = null;

    public void setListener(OnItemClickLitener listener) {
        mListener = listener;
    }

    public TEGBagItemImageFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            mBagitem = (JTTimebagItem) bundle.getSerializable(ARG_BAGITEM);
            // Absent keys give page 0 and full-fill false.
            mCurrentPage = bundle.getInt(ARG_CURRENTPAGE);
            isFullFill = bundle.getBoolean(ARG_ISFULLFILL);
            imageSize = bundle.getString(ARG_IMAGESIZE);
        }
        // The context is captured once here and later cast to Activity for MediaUtil.
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.item_timeegg_bagitem, container, false);
        mViewHolder = new MyViewHolder(view);

        // Binding happens during view creation, so mBagitem must already have been set from the
        // arguments.
        onBindViewHolder();

        return view;
    }

    private void onBindViewHolder() {
        // Everything is hidden first, so a non-image item leaves a blank page.
        mViewHolder.mProgressView.setVisibility(View.GONE);

        mViewHolder.bagImage.setVisibility(View.GONE);
        if (mBagitem.getItemType().equalsIgnoreCase("image")) {
            // Each page gets its own transition name; page 0 gives "tran_show_image_1".
            mViewHolder.bagImage.setTransitionName("tran_show_image_" + (mCurrentPage + 1));
            mViewHolder.mProgressView.setVisibility(View.VISIBLE);
            mViewHolder.bagImage.setVisibility(View.VISIBLE);
            if (mViewHolder.bagImage != null) {
                mViewHolder.bagImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null)
                            mListener.onItemClick(mViewHolder.bagImage, mCurrentPage);
                    }
                });
            }

            String urlShow = mBagitem.getItemValue();
            // The stored item value is extended with a suffix that MediaUtil builds from the size
            // key and the URL.
            urlShow = urlShow + MediaUtil.getOSSCMD((Activity) mContext, imageSize, urlShow);
            MediaUtil.showImage((Activity) mContext, urlShow,
                    mViewHolder.bagImage, mViewHolder.mProgressView);
            _doLayout_viewPanoBar();
        }


    }

    private void _doLayout_viewPanoBar() {
        // Hidden by default; it is shown only when full-fill is off and MediaUtil reports a 360
        // picture.
        mViewHolder.viewPanoBar.setVisibility(View.GONE);
        if (isFullFill) return;

        String url = mBagitem.getItemValue();
        boolean isPointer_class = MediaUtil.is360Picture(url);
        if (!isPointer_class) return;

        // The panorama viewer gets the URL with a suffix built from 3072 and "image", held final
        // so the click listener can capture it.
        final String url_show = url + MediaUtil.getOSSCMD(url, 3072, "image");
        mViewHolder.viewPanoBar.setVisibility(View.VISIBLE);

        mViewHolder.btnPanoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleVrPanoramaActivity.startActivity(getActivity(), url_show);
            }
        });
    }

    class MyViewHolder {
        FrameLayout flParent;
        PinchImageView bagImage;
        ProgressBar mProgressView;
        View viewPanoBar;
        ImageButton btnPanoMode;


        public MyViewHolder(View itemView) {
            flParent = (FrameLayout) itemView.findViewById(R.id.fl_parent);
            viewPanoBar = itemView.findViewById(R.id.view_panobar);
            btnPanoMode = (ImageButton) itemView.findViewById(R.id.btn_panomode);
            mProgressView = (ProgressBar) itemView.findViewById(R.id.simple_progress);
            bagImage = (PinchImageView) itemView.findViewById(R.id.bag_image);
            // isFullFill is already set because onCreate runs before onCreateView. CENTER_CROP
            // fills the frame, while MATRIX leaves scaling to the view's image matrix.
            bagImage.setScaleType(isFullFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.MATRIX);
        }
    }

}
