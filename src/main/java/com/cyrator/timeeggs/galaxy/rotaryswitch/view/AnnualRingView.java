/*
 * Draws one ring per year, with each ring split into twelve 30-degree month sectors and each item
 * of a month shown as a short arc. doSetData lets BagListView check the parent item and copy the
 * list, then groups the items into mDataByYYYYMM by year and then month. onDraw picks up to five
 * years around the current item's year and draws their rings outward from mMinRadius. It marks the
 * current item's arc and reports the outer radius through CallBack. Changing the data or the
 * current item calls requestLayout, and a hidden, transparent circle image is kept centred as a
 * child.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch.view;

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
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.ListUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnnualRingView extends BagListView {
    private static final String TAG = "AnnualRingView";
    private final int COLOR_ANNUALRING_CONTENTBG = R.color.color_darkgray;
    private final int COLOR_ANNUALRING_LINE = R.color.color_darkgray;
    private final int COLOR_BAG_LABEL = R.color.color_lightgray;
    private final int COLOR_BAG_LABEL_FOCUSED = R.color.colorAccent;
    /**
     * Arc stroke widths for an item: plain, with a photo, or with a video. Video is checked last,
     * so an item with both gets the video width.
     */
    private final int WIDTH_CONTENT = 6;
    private final int WIDTH_PHOTO = 12;
    private final int WIDTH_VIDEO = 18;
    final int MAX_COUNT_IN_RING = 5;
    final int MAX_COUNT_IN_MONTH = 5;
    final int SINGLEANGLE = (360 / 12) ;//单个月的扇形角度
    final float MINSPANANGLE = (float)0.5; //扇形之间的间隔角度
    /**
     * Integer division happens first: 30 / 5 = 6, minus the 0.5 gap gives 5.5 degrees per arc, so
     * five arcs plus their gaps fill a 30-degree month exactly.
     */
    final float SWEEP_ANGLE = (float) (SINGLEANGLE / MAX_COUNT_IN_MONTH - MINSPANANGLE);//扇形区域
    /**
     * Each year ring is 20 px wide, so rings sit 20 px apart. WIDTH_ANNUALRING only enters the
     * centre-circle size and the maximum radius passed to the callback.
     */
    private final int WIDTH_ANNUALRING_CONTENT = 20;
    private final int WIDTH_ANNUALRING_EDGE = 2;
    private final int WIDTH_ANNUALRING = 120;

    /**
     * mMinRadius is where the first ring starts. mCurrentRadius is the outer radius reached by the
     * last onDraw, or -1 after the data is reset.
     */
    private int mMinRadius = 0;
    private int mCurrentRadius = 0;
    private ImageView centerBGView; //中间白色圆点
    /**
     * Maps a year string to a month string to that month's items, kept in the order of the list
     * given to doSetData. It is rebuilt on every set or clear.
     */
    private HashMap<String,HashMap<String,ArrayList<Object>>> mDataByYYYYMM = new HashMap<>(); //按YYYYMM区分的数据HASHMAP
    private CallBack mCallBack = null;

    public interface CallBack {
        /**
         * Called at the end of every onDraw that has data, with the outer radius just drawn and
         * mMinRadius + WIDTH_ANNUALRING.
         */
        void radiusChangTo(int radiusPX, int maxRadiusPX);
    }

    public AnnualRingView(@NonNull Context context) {
        super(context);
        init();
    }

    public AnnualRingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnnualRingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * The cast below needs the view's context to be an Activity.
     */
    private void init() {
        //中心背景圆的直径：(最小半径 + 圆环宽度 + 最小半径 * 2 / 9 * 6) * 2
        mMinRadius = DialogUtil.getScreenWidth((Activity) mContext, 0.2F);
        // This is integer arithmetic: with mMinRadius = 200, 200 * 2 / 9 = 44, times 6 = 264, so
        // radiusPX = 200 + 120 + 264 = 584 and the diameter is 1168.
        int radiusPX = mMinRadius + WIDTH_ANNUALRING + mMinRadius * 2 / 9 * 6;
        int diameter = radiusPX * 2;

        centerBGView = new ImageView(getContext());

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(diameter, diameter);
        params.width = diameter;
        params.height = diameter;
        centerBGView.setLayoutParams(params);
        centerBGView.setBackgroundResource(R.drawable.dot_normal);
        // Alpha 0 together with INVISIBLE keeps the circle out of sight even though it is sized
        // and laid out.
        centerBGView.setAlpha(0);
        centerBGView.setVisibility(INVISIBLE);
        addView(centerBGView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs after the parent's layout so the centre circle is placed last, centred in the view.
        onLayoutAlignCenter(centerBGView);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        List<String> tobyYearList; //要显示的年列表
        List<String> yearList = ListUtil.getOrderedKeyList(mDataByYYYYMM.keySet()); //所有年的列表
        int YEAR_COUNT = 5;

        // With no grouped data or no item list, nothing is drawn and the callback is not called.
        if (yearList.size() <= 0) {return;}
        if (mItemList.size() <= 0 ) {return;}
        //当前日记：
        int i_current_year = _getCurrentYearIndex(mItemList, mItemIndex, yearList);
        String strCurrentYYYYMM = getYYYYMM(mItemList, mItemIndex);
        Object objcurrentBag = mItemList.get(mItemIndex);
        //日记要显示的日期 yearList(可显示列表) => tobyYearList(要显示的列表) => ring(圆环)

        //整理要显示的日期
        tobyYearList = new ArrayList<>();
        // A window of five years centred on the current year is shifted to stay inside yearList,
        // then clamped at 0. With three years and current index 0: -2..2 shifts right to 0..4,
        // back left to -2..2, and is clamped to 0..2. With eight years and current index 7, 5..9
        // becomes 3..7.
        int i_start = i_current_year - (YEAR_COUNT - 1 ) / 2;
        int i_end = i_current_year + (YEAR_COUNT - 1 ) / 2;
        while (i_start < 0) {
            i_start++;
            i_end++;
        }
        while (i_end > yearList.size() - 1) {
            i_end--;
            i_start--;
        }
        i_start = Math.max(0, i_start);
        for (String year:yearList){
            Log.d(TAG, "onDraw: year:" + year );
        }
        for (int i_current = i_start; i_current<=i_end; i_current++) {
            tobyYearList.add(yearList.get(i_current));
            Log.d(TAG, "onDraw: tobyYearList:" + yearList.get(i_current));
        }

        //年份超过可显示数量的时候，画个首环...
        int radius = mMinRadius + WIDTH_ANNUALRING_CONTENT / 2;
        // When some years fall outside the window, a leading ring comes first. It is plain if the
        // window starts at the earliest year and striped if earlier years are hidden.
        if (yearList.size() > YEAR_COUNT)  {
            onDrawAnnualRing(canvas, radius, i_start == 0);
            radius += WIDTH_ANNUALRING_CONTENT;
        }
        //每年一个圆环
        for (String year:tobyYearList){

            Log.d(TAG, "onDraw: year:" + year );
            //画背景圆
            onDrawAnnualRing(canvas,radius,  true);

            //获取数据，画扇形
            HashMap<String,ArrayList<Object>> mDataByMM;
            mDataByMM = mDataByYYYYMM.get(year);
            for (String month:ListUtil.getOrderedKeyList(mDataByMM.keySet())){
                Log.d(TAG, "onDraw: month:" + month );
                //扇形的起始角度：
                float startAngle = (new Integer(month) - 1) * SINGLEANGLE;
                float spanAngle = startAngle + SINGLEANGLE;

                ArrayList<Object>	bagList = mDataByMM.get(month);
                Log.d(TAG, "onDraw: bagList.size():" + bagList.size());

                //当月要高亮的扇区index()：
                int hightligt_i = -1;
                int color;
                // The highlight slot is only computed in the current item's own year and month.
                // Elsewhere hightligt_i stays -1, so no arc matches.
                if (strCurrentYYYYMM.equalsIgnoreCase(year + month)) {
                    Log.d(TAG, "onDraw: strCurrentYYYYMM:" + strCurrentYYYYMM );
                    hightligt_i = getIndexInMonth( bagList, objcurrentBag );
                }

                //每月最多只画前MAX_COUNT_IN_MONTH个
                int i=0;
                int thickness;
                for (Object obj:bagList){
                    Log.d(TAG, "onDraw: bagList.i:" + i + "hightligt_i:" + hightligt_i);

                    //i == hightligt_i 需要高亮的边框颜色
                    color = (i == hightligt_i ? COLOR_BAG_LABEL_FOCUSED : COLOR_BAG_LABEL);
                    thickness = WIDTH_CONTENT;
                    if (obj instanceof JTTimebag) {
                        JTTimebag bag = (JTTimebag) obj;
                        if (bag.hasPhoto()) {thickness = WIDTH_PHOTO;}
                        if (bag.hasVideo()) {thickness = WIDTH_VIDEO;}
                    }
                    onDrawArc(canvas, radius, color, thickness, startAngle, SWEEP_ANGLE);
                    // Each arc moves the start on by 5.5 + 0.5 = 6 degrees, so the fifth arc
                    // starts at the month start + 24 and ends 0.5 short of spanAngle.
                    startAngle = startAngle + SWEEP_ANGLE + MINSPANANGLE;
                    if (startAngle > spanAngle) {
                        startAngle = spanAngle - SWEEP_ANGLE - MINSPANANGLE;
                    }

                    i++;
                    // Only the first five items of a month get an arc. Later items are not drawn
                    // but still count in getIndexInMonth.
                    if (i >= MAX_COUNT_IN_MONTH) {
                        break;
                    }
                }

            }

            radius += WIDTH_ANNUALRING_CONTENT;
        }
        // The closing ring is plain when the window reaches the latest year and striped when later
        // years are hidden. The extra half-width makes mCurrentRadius the outer edge of that ring.
        onDrawAnnualRing(canvas, radius, (i_end == yearList.size() - 1));
        radius += WIDTH_ANNUALRING_CONTENT / 2;
        this.mCurrentRadius = radius;
        if (mCallBack != null){
            mCallBack.radiusChangTo(mCurrentRadius, mMinRadius + WIDTH_ANNUALRING);
        }
    }

    /**
     * Maps the current item's place in its month to one of five arc slots, counting from the start
     * of the list, in the order the arcs are drawn. A 1-based position p gives level = p. With five
     * or more items, level is divided by floor(size / 5), rounded up and capped at 5, then 1 is
     * subtracted. Example: 12 items, first item gives level 1, level_count 2, ceil 1, result 0.
     * For 3 items, the third gives level 3 and result 2. An item not in the list gives level 0 and
     * so -1, which means no highlight.
     */
    private int getIndexInMonth(ArrayList<Object> bagList, Object currentObj){
        int hightligt_i;
        //每格几层：
        int level_count;
        //所在的层数：
        int level;
        Log.d(TAG, "onDraw: bagList.size:" + bagList.size());
        hightligt_i = 1; //最上面的index
        for (Object obj : bagList){
            if (obj.equals(currentObj)) {
                break;
            }
            hightligt_i++;
        }
        //所在的层数（找不到为0）：
        level = hightligt_i > bagList.size() ? 0 : hightligt_i;
        //每格几层：
        level_count =  (int) Math.floor(bagList.size() * 1.0f / MAX_COUNT_IN_MONTH);
        if (level_count != 0) {
            //格子的index：
            hightligt_i = (int)Math.ceil(level * 1.0f / level_count);
            //最多5格
            hightligt_i = Math.min(hightligt_i, MAX_COUNT_IN_MONTH);
        } else {
            //如果不足一格，直接取所在层数
            hightligt_i = level;
        }
        hightligt_i--;
        return hightligt_i;
    }



    /**
     * Returns the index of the current item's year in the ordered year keys. It falls back to the
     * last year when that year is not a key, and returns -1 when there are no keys or no current
     * index.
     */
    private int _getCurrentYearIndex(ArrayList<Object> bagList, int index, List<String> orderedKeyList) {
        if (orderedKeyList == null || orderedKeyList.size() <= 0) {return -1;}
        if (index == -1) {return -1;}

        String currentYear;
        String year = getItemYYYY(bagList.get(index));
        if (orderedKeyList.contains(year)) {
            currentYear = year;
        } else {
            //当前年份不在列表中，显示最后一年
            currentYear = orderedKeyList.get(orderedKeyList.size() - 1);
        }

        return orderedKeyList.indexOf(currentYear);
    }


    private void onDrawAnnualRing(Canvas canvas, int radius, boolean fullColor) {

        onDrawCircle(canvas,		                radius,    		COLOR_ANNUALRING_CONTENTBG, 	WIDTH_ANNUALRING_CONTENT);
        if (fullColor) {
            onDrawCircle(canvas,		radius, 	COLOR_ANNUALRING_LINE,			WIDTH_ANNUALRING_EDGE);
        } else {
            onDrawCircle(canvas,		radius - 4,	COLOR_BAG_LABEL,   WIDTH_ANNUALRING_EDGE);
            onDrawCircle(canvas,		radius, 	COLOR_BAG_LABEL,					WIDTH_ANNUALRING_EDGE);
            onDrawCircle(canvas,		radius + 4, COLOR_BAG_LABEL, 			WIDTH_ANNUALRING_EDGE);
        }
    }


    @Override
    public void doClearData(){
        super.doClearData();
        // Dropping the grouped data makes onDraw return early until new data is set.
        this.mCurrentRadius = -1;
        this.mDataByYYYYMM = new HashMap<>();
        requestLayout();
    }
    @Override
    public boolean doSetData(Object pItem, ArrayList<Object> 	bagList, int iIndex){
        boolean rv = super.doSetData(pItem, bagList, iIndex);
        // On rejection the old grouping is kept, but the base list is already emptied, so onDraw
        // draws nothing.
        if (!rv) {return  rv;}
        this.mCurrentRadius = -1;
        this.mDataByYYYYMM = new HashMap<>();

        ArrayList<Object> 				dataList;		//有数据的timegg数组
        HashMap<String, ArrayList<Object>>  dataByMM; 	//以[mm] 为KEY的数组集合

        //对日志按年/月进行分组
        for (Object obj:bagList) {
            String year = getItemYYYY(obj);
            String month = getItemMM(obj);
            dataByMM 	= this.mDataByYYYYMM.get(year);
            // Maps are created on first use of a year or month and put back each time, so items
            // keep their list order inside a month.
            if (dataByMM == null) {dataByMM = new HashMap<>();}
            dataList  	= dataByMM.get(month);
            if (dataList == null) {dataList  = new ArrayList<>();}
            dataList.add(obj);
            dataByMM.put(month, dataList);

            this.mDataByYYYYMM.put(year, dataByMM);
        }
        // An offset of 0 re-normalises the current index through the base class and requests
        // layout again.
        this.doGetItemByOffset(0);

        Log.d(TAG, "setData:mDataByYYYYMM.size() " + mDataByYYYYMM.size());
        requestLayout();
        return true;
    }

    @Override
    public Object doGetItemByOffset(int iOffset) {
        Object objcurrentBag = super.doGetItemByOffset(iOffset);
        requestLayout();
        return objcurrentBag;
    }


    public void doSetCallBack(CallBack tmpCallBack) {
        this.mCallBack = tmpCallBack;
    }
}
