/*
 * Draws a user's time bags as concentric annual rings, one ring per year. Each month owns a
 * 30-degree sector in which up to five arcs stand for that month's bags. doSetData lets the parent
 * filter the bags, groups them into mDataByYYYYMM by year and month strings, and calls
 * doShowBagByOffset(0) to settle the current bag; every data or position change requests a new
 * layout. onDraw then picks a window of up to five years around the current bag's year and draws
 * their rings outward from mMinRadius. It highlights the current bag's slot and reports the outer
 * radius through CallBack.
 */
package com.cyrator.timeeggs.galaxy.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.OrderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * view will show annual rings, month blocks, and wider arcs for bags with photo & video;
 */
public class CircleDragAnnualRingView extends BagListView {
    private static final String TAG = "CircleDragAnnualRingVie";
    //DATA OPTIONS
    private final int WIDTH_CONTENT = 6;
    private final int WIDTH_PHOTO = 12;
    private final int WIDTH_VIDEO = 18;

    //DATA FORMATTERS
    private HashMap<String,HashMap<String,ArrayList<JTTimebag>>> mDataByYYYYMM;

    //SIZE FORMATTERS
    final int MAX_COUNT_IN_RING = 5;
    final int MAX_COUNT_IN_MONTH = 5;//每个月显示最多5根circle

    /**
     * Each month gets 360/12 = 30 degrees. An arc sweeps 5.5 degrees and arcs are 0.5 apart, so
     * five arcs span 5*5.5+4*0.5 = 29.5 degrees and fit inside one sector.
     */
    final int SINGLEANGLE = 360/12;
    final float MINSPANANGLE = 0.5f;
    final float SWEEP_ANGLE = 5.5f;

    /**
     * Ring geometry in pixels: each year ring moves the radius out by 20 and ring edges are 2
     * wide. 120 is added to mMinRadius both for the maximum sent to CallBack and for sizing the
     * background view.
     */
    private final int WIDTH_ANNUALRING_CONTENT = 20;
    private final int WIDTH_ANNUALRING_EDGE = 2;
    private final int WIDTH_ANNUALRING = 120;

    //RESORUCE
    private final int COLOR_ANNUALRING_CONTENTBG = R.color.color_darkgray;
    private final int COLOR_ANNUALRING_LINE = R.color.color_darkgray;
    private final int COLOR_BAG_LABEL = R.color.color_lightgray;
    private final int COLOR_BAG_LABEL_FOCUSED = R.color.colorAccent;

    /**
     * mMinRadius is set once in init from DialogUtil.getScreenWidth with factor 0.2f.
     * mCurrentRadius is -1 after new or cleared data until onDraw runs with years present.
     */
    private int mMinRadius = 0;
    private int mCurrentRadius = 0;

    //CALL BACK
    private CallBack mCallBack = null;

    ///views
    private ImageView centerBGView;
    //////////////////////////////////////////////////////////
    /////////////////Constuctor////////////////////////////
    ///////////////////////////////////////////////////////
    public CircleDragAnnualRingView(@NonNull Context context) {
        // Each constructor creates the empty map, so onDraw finds no years and draws nothing until
        // data arrives.
        super(context);
        mDataByYYYYMM = new HashMap<>();
        init();
    }

    public CircleDragAnnualRingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mDataByYYYYMM = new HashMap<>();
        init();
    }

    public CircleDragAnnualRingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDataByYYYYMM = new HashMap<>();
        init();
    }

    /////////////////////////////////////////////////////////////
    //////////////////////////DO API///////////////////////////////
    /////////////////////////////////////////////////////////////
    @Override
    public void doClearData() {
        super.doClearData();
        // Resetting the radius and the grouping means the next draw finds no years and reports
        // nothing.
        mCurrentRadius = -1;
        mDataByYYYYMM = new HashMap<>();
        requestLayout();
    }

    @Override
    public boolean doSetData(String userid, ArrayList<Object> bagList, int bagIndex) {
        boolean result = false;
        // Grouping runs only when the parent accepted the data, so mBagList here holds only
        // non-null bags.
        if(super.doSetData(userid,bagList,bagIndex)){
            mCurrentRadius = -1;
            mDataByYYYYMM = new HashMap<>();

            for(JTTimebag bag : mBagList){
                String strDateYYYY = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy");
                String strDateMM = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "MM");

                // Looks up or creates the year and month buckets. Putting them back on each pass
                // is what stores a bucket that was just created.
                HashMap<String, ArrayList<JTTimebag>> yearData = mDataByYYYYMM.get(strDateYYYY);
                if(yearData == null){
                    yearData = new HashMap<>();
                }

                ArrayList<JTTimebag> monthData = yearData.get(strDateMM);
                if(monthData == null){
                    monthData = new ArrayList<>();
                }

                monthData.add(bag);

                yearData.put(strDateMM,monthData);
                mDataByYYYYMM.put(strDateYYYY,yearData);
            }

            //todo inside animation
            doShowBagByOffset(0);

            Log.d(TAG, "setData:mDataByYYYYMM.size() "+mDataByYYYYMM.size());

            requestLayout();
            result = true;
        }
        return result;
    }

    @Override
    public JTTimebag doShowBagByOffset(int offset) {
        // Every move requests layout, so the highlighted arc follows the new current bag.
        JTTimebag bag = super.doShowBagByOffset(offset);
        //TODO: set ANimation
        requestLayout();
        return  bag;
    }

    public void doSetCallBack(CallBack cb){
        mCallBack = cb;
    }


    /////////////////////////////////////////////////////////////
    ///////////////////////onDraw////////////////////////////////
    /////////////////////////////////////////////////////////////
    private int getIndexInMonth(ArrayList<JTTimebag> bagList, JTTimebag currentBag) {
        // Maps the current bag to one of the drawn slots, counting from the start of the month's
        // list in buckets of size/5, floored. Example: 12 bags, current at position 3,
        // bucket 2, ceil(3/2) = 2, slot 1. Returns -1 when the id is not found.
        Log.d(TAG, "onDraw: bagList.size:"+bagList.size());
        // Bags are matched by timebag_id, and i counts positions from 1.
        int i=1;
        for(JTTimebag bag:bagList){
            if(currentBag.getTimebag_id() == bag.getTimebag_id()){
                break;
            }
            i++;
        }
        // First bag stays 1, last stays size, not found becomes 0.
        i = i > bagList.size() ? 0 : i;

        // With fewer than five bags the bucket size floors to 0 and the 1-based position is used
        // directly. For example, 3 bags with the current one second gives slot 1. A missing bag
        // gives -1 either way, which matches no drawn arc.
        int avg_count = (int)Math.floor(bagList.size()*1f/MAX_COUNT_IN_MONTH);
        int hightligt_i = i;
        if(avg_count != 0){
            //update HIGHTLIGAT I
            int myi = ((int) Math.ceil(i * 1f / avg_count));

            // Capping at five puts the last bags of a long month on the fifth arc. For example, 14
            // bags give bucket 2, and position 13 gives ceil(6.5) = 7, capped to 5, slot 4.
            hightligt_i = Math.min(myi,MAX_COUNT_IN_MONTH);
        }
        return hightligt_i-1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //todo :draw a dot in center.
        //todo: ****** Focus a month/ day block.

        //draw the anuual brand ring;
        List<String> yearList = OrderUtil.getOrderedKeyList(mDataByYYYYMM.keySet());
        // With no years nothing is drawn and no radius is reported. Otherwise mBagIndex must point
        // at a bag, since the current bag is read directly.
        if(yearList.size() >0) {
            int index_currentYear = _getCurrentYearIndex(mBagList, mBagIndex, yearList);
            String strCurrentYYYYMM = getYYYYMM(mBagList,mBagIndex);
            JTTimebag currentBag = mBagList.get(mBagIndex);

            List<String> tobyYearList = new ArrayList<>();
            // Takes a five-year window centred on the current year, then shifts it to stay inside
            // the list. With 7 years and the current at index 0, -2..2 shifts to 0..4; with the
            // current at 6, 4..8 shifts to 2..6. With 3 years the second loop pushes fromIndex
            // below 0, and the clamp below returns it to 0, so all three years are drawn.
            int fromIndex = index_currentYear - 2;
            int toIndex = index_currentYear + 2;

            while (fromIndex < 0) {
                fromIndex ++;
                toIndex++;
            }
            while (toIndex > yearList.size() -1) {
                fromIndex --;
                toIndex--;
            }

            fromIndex = Math.max(0,fromIndex);

            for(String year : yearList){
                Log.d(TAG, "onDraw: year:"+year);
            }

            for (int i = fromIndex; i <= toIndex; i++) {
                tobyYearList.add(yearList.get(i));
                Log.d(TAG, "onDraw: tobyYearList:"+yearList.get(i));
            }

            // Rings start 10 pixels outside the minimum radius.
            int ringRadius = mMinRadius + 10;

            // With more than five years an extra inner ring is drawn. Its flag is true only when
            // the window starts at the first year; otherwise it gets the three-line look from
            // onDrawAnnualRing.
            if (yearList.size() > 5) {
                onDrawAnnualRing(canvas, ringRadius, fromIndex == 0);
                ringRadius+=WIDTH_ANNUALRING_CONTENT;
            }

            // Each year's ring and its months' arcs share one radius, and the radius then moves
            // out by 20.
            for (String year : tobyYearList) {
                Log.d(TAG, "onDraw: year:" + year);
                onDrawAnnualRing(canvas, ringRadius, true);



                HashMap<String, ArrayList<JTTimebag>> mDataByYear = mDataByYYYYMM.get(year);
                List<String> monthList = OrderUtil.getOrderedKeyList(mDataByYear.keySet());
                for (String month : monthList) {
                    Log.d(TAG, "onDraw: month:"+month);

                    // Month strings become sector starts: "03" gives (3-1)*30 = 60 degrees, ending
                    // at 90.
                    float stargAngle = (new Integer(month)-1) * SINGLEANGLE;
                    float endAngle = stargAngle+SINGLEANGLE;

                    ArrayList<JTTimebag> bagList = mDataByYear.get(month);
                    Log.d(TAG, "onDraw: bagList.size():"+bagList.size());
                    int hightligt_i = -1;
                    // Only the month holding the current bag gets a highlight slot. Every other
                    // month keeps -1, which no arc index equals.
                    if(strCurrentYYYYMM.equalsIgnoreCase(year+month)){
                        Log.d(TAG, "onDraw: strCurrentYYYYMM:"+strCurrentYYYYMM);
                        hightligt_i = getIndexInMonth(bagList,currentBag);
                    }


                    int i = 0;
                    for (JTTimebag bag : bagList) {
                        Log.d(TAG, "onDraw: bagList.i:"+i+"hightligt_i:"+hightligt_i);
                        int bagLabelColor = COLOR_BAG_LABEL;

                        if(i == hightligt_i){
                            bagLabelColor = COLOR_BAG_LABEL_FOCUSED;
                        }

                        int myWidth = WIDTH_CONTENT;
                        if (bag.hasPhoto()) {
                            myWidth = WIDTH_PHOTO;
                        }

                        // Video is checked after photo, so a bag with both is drawn at the video
                        // width.
                        if (bag.hasVideo()) {
                            myWidth = WIDTH_VIDEO;
                        }

                        onDrawArc(canvas, ringRadius, bagLabelColor, myWidth, stargAngle, SWEEP_ANGLE);

                        // Each arc starts 6 degrees after the previous one, so the fifth starts 24
                        // degrees into the sector. A start past the sector end would be pulled
                        // back to the end minus 6.
                        stargAngle = stargAngle+SWEEP_ANGLE+MINSPANANGLE;
                        if (stargAngle > endAngle) {
                            stargAngle = endAngle - SWEEP_ANGLE - MINSPANANGLE;
                        }
                        i++;
                        // Stops after five arcs, so the later bags of a long month share slots
                        // through getIndexInMonth instead of getting their own arcs.
                        if (i >= MAX_COUNT_IN_MONTH) {
                            break;
                        }
                    }

                }
                ringRadius += WIDTH_ANNUALRING_CONTENT;
            }

            // The outermost ring closes the stack. Its flag is true only when the window reaches
            // the last year.
            onDrawAnnualRing(canvas, ringRadius, toIndex == yearList.size() - 1);

            // The reported radius is the last ring radius plus 10. The second value passed is
            // mMinRadius plus 120.
            mCurrentRadius = ringRadius + 10;
            if(mCallBack!=null){
                mCallBack.radiusChangTo(mCurrentRadius,mMinRadius+WIDTH_ANNUALRING);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-centres the background view on every layout, using onLayoutAlignCenter from the base
        // view.
        onLayoutAlignCenter(centerBGView);
    }

    /////////////////////////////////////////////////////////////
    ///////////////////////UTIL////////////////////////////////
    /////////////////////////////////////////////////////////////
    private void init() {
        // A FrameLayout without a background skips onDraw, which draws the rings and reports the radius.
        setWillNotDraw(false);
        // Casting mContext to Activity means this view must be created with an Activity context.
        mMinRadius = DialogUtil.getScreenWidth(((Activity)mContext),0.2f);

        // Sizes the transparent, invisible background view. With a 200-pixel minimum radius, 400/9
        // = 44 under integer division, times 6 gives 264. The maximum radius is then 200+120+264 =
        // 584, so the view is 1168 pixels square.
        int heigh_preView = mMinRadius*2/9*6;
        int mMaxRadius =  mMinRadius+WIDTH_ANNUALRING + heigh_preView;

        int myRadius = mMaxRadius*2;

        centerBGView = new ImageView(getContext());
        ViewGroup.LayoutParams params_bg = new ViewGroup.LayoutParams(myRadius,myRadius);
        params_bg.width = myRadius;
        params_bg.height = myRadius;
        centerBGView.setLayoutParams(params_bg);
        centerBGView.setBackgroundResource(R.drawable.dot_normal);
        centerBGView.setAlpha(0f);
        centerBGView.setVisibility(INVISIBLE);
        addView(centerBGView);
    }

    /**
     * Returns the index of the current bag's year. A year not in the list falls back to the last
     * one, and a null or empty list gives -1.
     */
    private int _getCurrentYearIndex(ArrayList<JTTimebag> bagList, int bagIndex,List<String> yearList) {
        int indexOf = -1;
        if (yearList != null && yearList.size() > 0) {
            JTTimebag bag = bagList.get(bagIndex);
            String strYear = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy");

            if (!yearList.contains(strYear)) {
                strYear = yearList.get(yearList.size() - 1);
            }

            indexOf = yearList.indexOf(strYear);
        }
        return indexOf;
    }

    private void onDrawAnnualRing(Canvas canvas, int ringRadius, boolean isEmpty){
        onDrawCircle(canvas,ringRadius,COLOR_ANNUALRING_CONTENTBG, WIDTH_ANNUALRING_CONTENT);
        if(isEmpty){
            onDrawCircle(canvas,ringRadius,COLOR_ANNUALRING_LINE, WIDTH_ANNUALRING_EDGE);
        } else {
            int width_span = 4;
            onDrawCircle(canvas, ringRadius - width_span, COLOR_BAG_LABEL, WIDTH_ANNUALRING_EDGE);
            onDrawCircle(canvas, ringRadius, COLOR_BAG_LABEL, WIDTH_ANNUALRING_EDGE);
            onDrawCircle(canvas, ringRadius + width_span, COLOR_BAG_LABEL, WIDTH_ANNUALRING_EDGE);
        }
    }



    ////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////
    //////////////////////CALL BACK ////////////////////////
    ////////////////////////////////////////////////////////
    public interface CallBack{
        void radiusChangTo(int radius, int maxRadius);
    }


}
