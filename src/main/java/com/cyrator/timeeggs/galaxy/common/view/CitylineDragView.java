/*
 * Shows one inflated card per city, with the selected card centred on the bottom row and the cards
 * before and after it climbing in steps up the left and right edges, and lets the user drag the
 * selected card sideways to pick a neighbour. setContext must be called before setData, which
 * inflates the cards, picks the starting index and styles them. A ViewDragHelper fed from the
 * touch methods lets only the selected card move; as it moves, onViewPositionChanged shifts the
 * other cards between the layouts that _getChildrenLayout computes for two adjacent centre
 * indexes. On release the card nearest the centre becomes selected, slides into place through
 * computeScroll and is reported to the callback, and onLayout or reaching the centre snaps every
 * card back to its rest position.
 */
package com.cyrator.timeeggs.galaxy.common.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTCity;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CitylineDragView extends FrameLayout {
    private static final String TAG="CitylineDragView";

    /**
     * Index of the selected card in mCityViewList; it stays -1 until setData receives an index
     * within range, and while it is -1 no card can be captured for dragging.
     */
    private int mCurrentIndex = -1;

    private Context mContext;
    private ViewDragHelper mViewDragHelper;//拖动辅助类
    private List<String> mCityNameData;//全部城市名称
    private List<String> mMeetCityNameData;//有肉城市名称
    private HashMap<String,JTCity> mCityData;//全部城市数据

    /**
     * Cards in the same order as mCityNameData, so an index names the same city here, in the name
     * list and in the layouts from _getChildrenLayout.
     */
    private List<View> mCityViewList=new ArrayList<>();//全部城市view
    private final int mCityResID=R.layout.fragemnt_city;//每个城市view
    private final int mCityNameResID=R.id.city_name;   //城市名称ID
    private final int mCityID=R.id.city;               //城市所在图片
    private final int mCityDTResID=R.id.city_firstTEGDT; //城市第一有肉时间

    /**
     * Told the selected index when setData picks a valid start index and when a release moves the
     * selection to another card.
     */
    private CallBack mCallback;//监听城市切换回调

    /**
     * Read from the selected card the first time _onLayoutChildren runs, then used as the base
     * elevation of every card and doubled for the raised ones.
     */
    float mDefaultElevation = 0.0f;//默认卡片阴影

    public CitylineDragView(@NonNull Context context) {
        super(context);
        initDragHelper();
    }

    public CitylineDragView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDragHelper();
    }

    public CitylineDragView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDragHelper();
    }

    public CitylineDragView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDragHelper();
    }

    /**
     * 设置citylis切换回调
     */
    public interface CallBack{
        void changeTo(int index);
    }
    public void setCallback(CallBack aCallback){
        mCallback=aCallback;
    }


    private void initDragHelper() {
        // The 1.0f sensitivity keeps ViewDragHelper's normal touch slop; mDragCallback is already
        // assigned here because field initializers run before the constructor body.
        mViewDragHelper=ViewDragHelper.create(this,1.0f, mDragCallback);
    }
    //拖动监听回调
    private ViewDragHelper.Callback mDragCallback =new ViewDragHelper.Callback() {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            //childView是否获取view(被拖动的)
            if(mCurrentIndex<0)
                return false;
            View currentView = mCityViewList.get(mCurrentIndex);
            return child.equals(currentView);
        }
        // 2.处理水平滑动
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the card between the padded edges, with a shorter limit for an end card.
            // Example: width 1000, paddings 20 and a 200 wide card give a right bound of 780; at
            // index 0 it drops to 780-200-20 = 560.
            int leftBound = getPaddingLeft();
            int rightBound = getWidth() - child.getWidth() - getPaddingRight();
            View cView = mCityViewList.get(mCurrentIndex);
            if(child == cView &&mCityViewList.size()>1){
                if(mCurrentIndex==0){
                    rightBound=rightBound-child.getWidth()-getPaddingLeft();
                }else if(mCurrentIndex==mCityViewList.size()-1){
                    leftBound=leftBound+child.getWidth()+getPaddingRight();
                }
            }
            final int newLeft = Math.min(Math.max(left, leftBound), rightBound);
            return newLeft;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Whatever top the drag proposes, the bottom-row position is returned, so the selected
            // card moves only sideways.
            final int topBound = getPaddingTop();
            //所有不滚动宽度小于view 这里top值限制还是有需要的
            final int bottomBound = getHeight() - child.getHeight() - getPaddingBottom();
            final int newTop = bottomBound;
            return newTop;
        }
        // 3.处理范围  某个方向上拖动的范围，必须大于0,才能够拖动
        @Override
        public int getViewHorizontalDragRange(View child) {
            // With width 1000, paddings 20 and a 200 wide card this is 560; the positive value
            // lets ViewDragHelper treat the card as draggable.
            return getWidth() - child.getWidth() -getPaddingRight()-getPaddingLeft();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight() - child.getHeight() -getPaddingBottom()-getPaddingTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            Log.d(TAG,"onViewPositionChanged---------------------");

            super.onViewPositionChanged(changedView, left, top, dx, dy);
            if(GalaxyApplication.isDebug){
                TextView cityname = (TextView) changedView.findViewById(mCityNameResID);
                String strCityName = cityname.getText().toString();
                Log.d(TAG,"onViewPositionChanged:"+strCityName+"mCurrentIndex："+mCurrentIndex);
            }
            int centerPoint_dxWidth = getWidth()/2-changedView.getWidth()/2-getPaddingLeft();
            // True only once the selected card sits exactly at its rest spot, which is when the
            // whole layout is snapped back at the end of this method.
            boolean isCenter = _isInCenter(changedView);
            int position = _positionOfChangedView(changedView);

            // position is -1, 0 or 1 for left of, on or right of the centre. Right of centre, the
            // pair of layouts is taken one index lower so it brackets the card: with selected
            // index 3 dragged right, the pair is built from indexes 2 and 3.
            int centerIndex = mCurrentIndex;
            if(position>0)
                centerIndex--;

            int i_from ,i_to;
                // from is the layout the cards are leaving and to is the one they move toward: a
                // left drag (dx<0) heads for the layout with the next index centred, any other
                // drag for the one with the lower index centred.
                if(dx<0){
                i_from=centerIndex;
                i_to=centerIndex + 1;
            }else {
                i_from=centerIndex +1;
                i_to=centerIndex;
            }
            // _getChildrenLayout clamps its index, so at the ends of the list both lists can hold
            // the same layout; every span read from them is then zero and no card moves.
            ArrayList<CityPosition> fromCPosition = _getChildrenLayout(i_from);
            ArrayList<CityPosition> toCPosition = _getChildrenLayout(i_to);
            //处理改变的左边
            int x_left = getPaddingLeft();
            // The left pass runs from the card before the selection down to index 0 in the left
            // column; the right pass below runs up to the last index in the right column.
            _doLayoutOneSide(false,mCurrentIndex-1,0,dx,x_left,changedView,fromCPosition,toCPosition);

            //右边
            x_left = getWidth()-getPaddingRight()-changedView.getWidth();
            _doLayoutOneSide(true,mCurrentIndex+1,mCityViewList.size()-1,dx,x_left,changedView,fromCPosition,toCPosition);
            if(isCenter)
                _onLayoutChildren();
        }

        // Moves the cards of one side by an amount proportional to dx, walking outward from the
        // selected card. A card whose top differs between the two layouts climbs or sinks in its
        // column, and one whose left differs slides along the bottom row. endView holds the last
        // card moved, starting with the dragged card, and lets cards lying under it or at the top
        // stay put.
        private void _doLayoutOneSide(boolean isRight,int from,int to , int dx,int x_left,View changedView
                ,ArrayList<CityPosition> fromCPosition, ArrayList<CityPosition> toCPosition ) {
        // An empty side passes -1 or the list size as from, and nothing is moved.
        if(from<0 ||to<0 ||from>=mCityViewList.size() ||to>=mCityViewList.size())
            return;

        // to_extra is one step beyond to, so the loop below also handles to.
        int to_extra=to;
        if(from>to)
            to_extra--;
        else
            to_extra++;
        int index_extra = from;
        int topPoint_top=getPaddingTop();
        int centerPoint_top = getHeight()-changedView.getHeight()-getPaddingBottom();
        int centerPoint_dxWidth = getWidth()/2-changedView.getWidth()/2-getPaddingLeft();
        View endView = changedView;//在这个之后改变的，也就是跨过变换位置的view
        Log.d(TAG, "处理左/右边。。。。。");
        // topViewIndex is the outermost card of this side, the highest in its column; bUp is true
        // when the drag heads toward this side, right for the right side and left for the left
        // side.
        int topViewIndex =0;
        boolean bUp = false;
        if(isRight){
            topViewIndex=mCityViewList.size()-1;
            if(dx>0){
                bUp=true;
            }
        }else{
            topViewIndex=0;
            if(dx<0){
                bUp=true;
            }
        }
        while (index_extra!=to_extra){
            View view_extra = mCityViewList.get(index_extra);
            int left_left_extra = view_extra.getLeft();
            int left_top_extra = view_extra.getTop();
            if(GalaxyApplication.isDebug){
                TextView cityname = (TextView) view_extra.findViewById(mCityNameResID);
                String strCityName = cityname.getText().toString();
                Log.d(TAG,strCityName+"("+index_extra+")"+"myTop:"+left_top_extra+".myLeft："+left_left_extra);
            }
            int oldIndex=index_extra;
            if(from>to)
                index_extra--;
            else {
                index_extra++;
            }
            //第一个或者最后一个Index不变。//最高处相遇都不变。
            if((endView.getLeft()==left_left_extra && oldIndex== topViewIndex)||
                    (left_top_extra ==topPoint_top&& (bUp||(endView.getLeft()==left_left_extra &&endView.getTop()<view_extra.getBottom())))
                    ){
                    continue;
            }

            // dirct turns the signed dx into movement along this side: +1 on the left, -1 on the
            // right.
            int dirct = 1;
            if(isRight)
                dirct=-1;

            // Each span is how far this card travels between the two layouts, and the drag is
            // scaled by span over the centre-to-column distance. Example on the left: span_height
            // 60, dx -10 and centerPoint_dxWidth 300 give 1*60*-10/300 = -2, so the card rises 2
            // pixels. The division is done in int before the float is formed.
            int span_height=Math.abs(fromCPosition.get(oldIndex).mTop-toCPosition.get(oldIndex).mTop);
            int span_width=Math.abs(fromCPosition.get(oldIndex).mLeft-toCPosition.get(oldIndex).mLeft);
            float clamp_height_extra =  dirct*span_height*dx/centerPoint_dxWidth;
            int top_extra=0,left_extra=0;
            if(span_height!=0||span_width!=0){
                // A card whose top and left both change between the two layouts is left alone.
                if(span_height!=0&&span_width!=0)
                    continue;

                // A column card moves up or down by the scaled amount at the column x and stops at
                // the top padding.
                if(span_height!=0){  //需要改变高度
                    top_extra=left_top_extra+Math.round(clamp_height_extra);
                    left_extra=x_left;
                    if(top_extra<topPoint_top) //如果向上走超出限制
                        top_extra=topPoint_top;
                    // If the new top passes the bottom row, the excess becomes sideways motion
                    // toward the centre: with top 510, centerPoint_top 500, span_height 60 and
                    // centerPoint_dxWidth 300 on the left, dheight is 10 and the card lands on the
                    // bottom row 300*10/60 = 50 pixels right of the column.
                    int dheight = top_extra-centerPoint_top;
                    if(dheight>0) { //直到已经到底部，那么下个只动left
                        top_extra=centerPoint_top;
                        left_extra=x_left+dirct*centerPoint_dxWidth*dheight/span_height;
                    }
                    view_extra.layout(left_extra, top_extra, left_extra + view_extra.getWidth(), top_extra + view_extra.getHeight());
                    endView=view_extra;
                }else if (span_width!=0){
                    // A bottom-row card follows dx one for one along the bottom row.
                    top_extra=centerPoint_top;
                    left_extra=left_left_extra+dx;//要改变x--left，但是top为底部
                    int dwidth=left_extra-x_left;//还有多大的距离需要处理
                    // A negative dwidth*dirct means the card has passed its column toward the
                    // outer edge, so it is held at the column x; span_height is zero in this
                    // branch, so the top stays on the bottom row.
                    if(dwidth*dirct<0){  //如果去左边，直到全部完毕，才动y
                        top_extra=top_extra-span_height*dwidth/centerPoint_dxWidth;
                        left_extra=x_left;
                    }
                    view_extra.layout(left_extra, top_extra, left_extra + view_extra.getWidth(), top_extra + view_extra.getHeight());
                    endView=view_extra;
                }
                continue;
            }
        }
    }

    private void _checkOverlap (int topPoint_top, View originalView, View topView){
            if(originalView==topView)
                return;
            if(originalView.getTop()==topPoint_top){
                return;
            }
            int centerPointWidth = getWidth()/2;
            boolean left_right=true;
            if(topView.getLeft()<centerPointWidth)
                left_right=false;
            CardView originalCView = (CardView) originalView.findViewById(mCityID);
            if(left_right){
                CardView topCView = (CardView) topView.findViewById(mCityID);
            }

            if(originalView.getTop()<topView.getBottom()){
            }
            if(topPoint_top<topView.getBottom()){
            }
        }

        // 4.处理view的释放的抬起(获取释放拖动传递的参数)
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            Log.d(TAG,"onViewReleased.xvel:"+xvel+".yvel:"+yvel);
            super.onViewReleased(releasedChild, xvel, yvel);
            // The rest spot is centred on the full width without padding, matching the centre in
            // _getChildrenLayout and the test in _isInCenter.
            int centerPoint_left = getWidth()/2-releasedChild.getWidth()/2;

            int centerPoint_top = getHeight()-getPaddingBottom()-releasedChild.getHeight();
            int edge_left = getPaddingLeft();
            if(releasedChild.getLeft()> centerPoint_left){
                edge_left = getWidth()-releasedChild.getWidth()-getPaddingRight();
            }
            // The new selection comes from where the cards lie now; the velocities are only
            // logged.
            int newIndex = _getNextCurrentCity();

            if(newIndex<0){
               //错误不做任何变化
            }else {
                // On a change only the newly selected card is slid to the centre; each settle step
                // runs onViewPositionChanged, so the other cards follow it.
                if(newIndex!=mCurrentIndex){
                    mCurrentIndex=newIndex;
                    Log.d(TAG,"onViewReleased.mCurrentIndex change to:"+mCurrentIndex);
                    View currentView = mCityViewList.get(mCurrentIndex);
                    if(currentView!=null){
                        mViewDragHelper.smoothSlideViewTo(currentView, centerPoint_left, centerPoint_top);
                    }
                    if(mCallback!=null){
                        mCallback.changeTo(mCurrentIndex);
                    }
                }else {
                    // Otherwise the released card slides back to its own rest spot.
                    int dx = centerPoint_left;
                    mViewDragHelper.smoothSlideViewTo(releasedChild, dx, centerPoint_top);
                }

                // Styles are reapplied at once, so the scale and colours switch to the new
                // selection while it is still sliding.
                _focusOnCurrentCity();

                // Schedules the first computeScroll, which drives the slide from here.
                ViewCompat.postInvalidateOnAnimation(CitylineDragView.this);
            }
        }
    };

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
       Log.d(TAG,"onLayout");
       super.onLayout(changed, l, t, r, b);
       // FrameLayout places the children first, then every card is moved to its rest position
       // around the selection.
       _onLayoutChildren();
   }

    // 5.返回值 computeScroll(),一般固定写法,用于维持松手后，自动滑行动画效果。
    @Override
    public void computeScroll() {
        // continueSettling(true) advances the slide one step and stays true while the card is
        // still moving, so each frame schedules the next until it arrives.
        if (mViewDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);//一般写法
        }
    }


   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
       boolean result = false;
       if (mViewDragHelper != null) {
           // Down and move go to ViewDragHelper, which decides whether to take the gesture from
           // the children; any other action stops a drag in progress. getAction is not masked, so
           // secondary-pointer actions also take the default branch.
           switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
               case MotionEvent.ACTION_MOVE:
                   result = mViewDragHelper.shouldInterceptTouchEvent(event);
                   break;

               default:
                   // 取消ViewDragHelper的工作
                   mViewDragHelper.cancel();
                   result = super.onInterceptTouchEvent(event);
           }
       }
       return result;
   }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true whenever the helper exists keeps the move and up events of a gesture
        // coming here after its down event.
        boolean processTouchEv=false;
        if (mViewDragHelper != null) {
            mViewDragHelper.processTouchEvent(event);
            processTouchEv=true;
        }
        return processTouchEv;
    }

    /**
     * Must receive an Activity before setData, which casts it and uses it for inflation and
     * colours; the constructors do not set it.
     */
    public void setContext(Context context){
        mContext=context;
    }
    public void setData(List<String> citynames,List<String> meetCityNames,HashMap<String,JTCity> cityList,int index){
        // The view keeps copies, which clearData empties on the next call, so the caller's own
        // collections are never emptied and may be passed again.
        clearData();
        this.mCityNameData=new ArrayList<>(citynames);
        this.mMeetCityNameData=new ArrayList<>(meetCityNames);
        this.mCityData=new HashMap<>(cityList);

        int card_width = DialogUtil.getScreenWidth((Activity) mContext,0.2f);//宽度
        // Height is two thirds of the width with integer division first: a width of 217 gives
        // 217/3*2 = 144.
        int card_height = card_width/3*2;
        for (int i=0;i<citynames.size();i++) {
            String strCityName = mCityNameData.get(i);
            // Inflated without a parent, so the root gets explicit wrap-content params before it
            // is added.
            View child = LayoutInflater.from(mContext).inflate(mCityResID,null);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            child.setLayoutParams(layoutParams);
            CardView cityView = (CardView) child.findViewById(mCityID);
            ViewGroup.LayoutParams params = cityView.getLayoutParams();
            params.width = card_width;
            params.height = card_height;
            cityView.setLayoutParams(params);
            TextView txtCityName = (TextView) child.findViewById(mCityNameResID);
            txtCityName.setText(strCityName);
            // The date is hidden and its divider copies that; _focusOnCurrentCity shows the date
            // only on the selected card. A name missing from the map keeps the layout's own date
            // text.
            TextView txtCityTEGDT = (TextView) child.findViewById(mCityDTResID);
            txtCityTEGDT.setVisibility(GONE);
            JTCity city = mCityData.get(strCityName);
            if(city!=null){
                txtCityTEGDT.setText(city.getFirstTEGDate());
            }
            View tegHR = child.findViewById(R.id.city_firstTEGDT_HR);
            tegHR.setVisibility(txtCityTEGDT.getVisibility());
            // Cards go into the frame and the list in name order, keeping index i the same city in
            // both.
            addView(child);
            mCityViewList.add(i,child);
        }

        // An index outside the list leaves mCurrentIndex unchanged, and the callback is not
        // called.
        if((index>=0) && (index<=mCityViewList.size()-1)){
            mCurrentIndex=index;
            _focusOnCurrentCity();
            postInvalidate();
            if(mCallback!=null){
                mCallback.changeTo(mCurrentIndex);
            }
        }
    }


    /**
     * Resets every card to the plain style before styling meet cities and the selected card, so
     * each call fully replaces the previous selection's look. mCityNameData must line up with
     * mCityViewList.
     */
    private void _focusOnCurrentCity() {
        for (int i=0;i<mCityViewList.size();i++) {
            String strCityName = mCityNameData.get(i);
            View view = mCityViewList.get(i);
            CardView cityView = (CardView) view.findViewById(mCityID);
            TextView cityname = (TextView) view.findViewById(mCityNameResID);
            TextView cityTEGDT = (TextView) view.findViewById(mCityDTResID);
            cityTEGDT.setVisibility(GONE);
            cityTEGDT.setTextColor(mContext.getResources().getColor(R.color.pick_white));
            View tegHR = view.findViewById(R.id.city_firstTEGDT_HR);
            tegHR.setVisibility(GONE);
            tegHR.setBackgroundColor(mContext.getResources().getColor(R.color.pick_white));
            cityView.setCardBackgroundColor(mContext.getResources().getColor(R.color.pick_white));
            cityView.setScaleX(1.0f);
            cityView.setScaleY(1.0f);
            cityname.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
            cityname.setTextSize(12);
            // Meet status is looked up by name: such cards get the accent background and white
            // names.
            if(mMeetCityNameData.contains(strCityName)) {
                cityView.setCardBackgroundColor(mContext.getResources().getColor(R.color.colorAccent));
                cityname.setTextColor(mContext.getResources().getColor(R.color.pick_white));
                cityname.setTextSize(12);
            }
            // The selected card grows by 1.1, its name grows to 14 only when it has at most 8
            // characters, and its date shows only when the text is longer than one character.
            if(mCurrentIndex==i){
                cityView.setScaleX(1.1f);//缩放到1.1
                cityView.setScaleY(1.1f);
                if(cityname.getText().length()<=8)
                    cityname.setTextSize(14);
                if(cityTEGDT.getText().length()>1)
                    cityTEGDT.setVisibility(VISIBLE);
                if(!mMeetCityNameData.contains(strCityName)){
                    cityname.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                    if(cityTEGDT.getText().length()>1){
                        cityTEGDT.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                        tegHR.setBackgroundColor(mContext.getResources().getColor(R.color.pick_gray));
                    }
                }
            }
        }
    }


    /**
     * Looks at the selected index and up to two on each side, skips cards whose bottom lies above
     * the bottom padding line, and returns the one whose centre is nearest the view's centre; ties
     * keep the lower index. Example: width 1000 gives centreX 500; 200 wide cards at left 250 and
     * 450 are 150 and 50 away, so the second wins. With no candidate the current index comes back;
     * -1 only for an empty list.
     */
    private int _getNextCurrentCity( ){
        if(mCityViewList.size()<=0){

            return -1;
        }
        int MaxSpan=Integer.MAX_VALUE;
        int target=mCurrentIndex;
        int centerX = getWidth()/2;
        int start = mCurrentIndex-2;
        int end=mCurrentIndex+2;
        if(start<0)
            start=0;
        if(end>mCityViewList.size()-1){
            end=mCityViewList.size()-1;
        }
        int centerY=getHeight()-getPaddingBottom();
        for(int i=start;i<=end;i++){
            View view = mCityViewList.get(i);
            if(view.getBottom()<centerY)
                continue;

            int currentSpan = Math.abs(view.getLeft()+view.getWidth()/2- centerX);
            if(currentSpan<MaxSpan) {
                MaxSpan = currentSpan;
                target=i;
            }
        }
        return target;
    }

    /**
     * Snaps every card to the rest layout of the current selection and resets its elevation;
     * nothing happens without a valid selection.
     */
    private void _onLayoutChildren(){
        if(mCurrentIndex <0 ||mCurrentIndex>mCityViewList.size()-1)
            return;
        ArrayList<CityPosition> cityPosition = _getChildrenLayout(mCurrentIndex);
        if(cityPosition==null) {
            return;
        }

        // The elevation is read from the selected card only while the stored value is not
        // positive.
        if(mDefaultElevation<=0)
            mDefaultElevation=_getDefaultElevation();
        for(int i=0;i< mCityViewList.size();i++){
            View view = mCityViewList.get(i);
            CityPosition cPos = cityPosition.get(i);
            CardView city = (CardView) view.findViewById(mCityID);
            city.setCardElevation(mDefaultElevation);
            view.layout(cPos.mLeft,cPos.mTop,cPos.mLeft + view.getWidth(),cPos.mTop + view.getHeight());
        }

        View viewFirst =  mCityViewList.get(0);
        View viewLast = mCityViewList.get(mCityViewList.size()-1);

        // Counts the cards other than the first and last that share the first card's column and
        // start above its bottom, or share the last card's column and start above its bottom.
        int countLeft=0;
        int countRight=0;
        for(int i=1;i< mCityViewList.size()-1;i++) {
            View view = mCityViewList.get(i);
            if (view.getTop() < viewFirst.getBottom() &&view.getLeft()==viewFirst.getLeft())
                countLeft++;
            else if(view.getTop() < viewLast.getBottom()&&view.getLeft()==viewLast.getLeft())
                countRight++;
        }

        // When any card overlaps the first card, the card at index countLeft is drawn with double
        // elevation; when any overlaps the last card, the last card itself is.
        if(countLeft>0){
            View orgView =  mCityViewList.get(countLeft-1+1);//countLeft-1)+current(1)
            CardView orgCity = (CardView) orgView.findViewById(mCityID);
            orgCity.setCardElevation(mDefaultElevation*2);
        }

        if(countRight>0){
            CardView orgCity = (CardView) viewLast.findViewById(mCityID);
            orgCity.setCardElevation(mDefaultElevation*2);
        }

    }

    private float _getDefaultElevation(){
        if(mCityViewList==null)
            return 5;
        // Needs a valid mCurrentIndex, which _onLayoutChildren checks before calling.
        CardView tView = (CardView) mCityViewList.get(mCurrentIndex).findViewById(mCityID);
        return tView.getCardElevation();
    }

    /**
     * Returns the vertical step between stacked side cards. The inner height minus one card is
     * split over count-1 steps when count is above 2, each step is at least one card plus the top
     * padding, and leftover space is shared over the steps that fit. Example: height 800, paddings
     * 20 and card height 100 give 660; for count 10, 660/9 = 73 rises to 120, 5 steps fit, and the
     * leftover 60 adds 12 to make 132.
     */
    private int _getHeightSpan(int count ){
       int viewHeight = mCityViewList.get(mCurrentIndex).getHeight();
        int maxHeight =   getHeight()-getPaddingBottom()-getPaddingTop()-viewHeight;
        int spanHeight=maxHeight;
        if(count>2)
            spanHeight=maxHeight/(count-1);
        if(spanHeight<(getPaddingTop()+viewHeight)){
            spanHeight=getPaddingTop()+viewHeight;
        }

        if(spanHeight!=0) {
            // Both values are int, so the division already truncates; c is the number of whole
            // steps that fit.
            int c = (int)Math.floor(maxHeight / spanHeight);
            //剩余空间不足一个间距时不再平分
            if(c!=0) {
                int cmod = (maxHeight - c * spanHeight) / c;
                spanHeight += cmod;
            }
        }
        return spanHeight;
    }


    /**
     * Empties the held copies and removes every card from the frame; mCurrentIndex keeps its
     * value.
     */
    private void clearData(){
        if(mCityNameData!=null)
            mCityNameData.clear();
        if(mMeetCityNameData!=null)
            mMeetCityNameData.clear();
        if(mCityData!=null)
            mCityData.clear();
        for(int i=0;i< mCityViewList.size();i++) {
            View view = mCityViewList.get(i);
            removeView(view);
        }
        mCityViewList.clear();
    }

    private boolean _isInCenter(View changedView) {
        int centerPoint_left = getWidth()/2-changedView.getWidth()/2;
        int centerPoint_top = getHeight()-changedView.getHeight()-getPaddingBottom();
        boolean isCenter = false;
        View currentView = mCityViewList.get(mCurrentIndex);
        // Requires the selected card with its top and left both exactly at the rest position.
        if(currentView==changedView&&changedView.getTop()==centerPoint_top&&changedView.getLeft()==centerPoint_left) {
            isCenter=true;
            Log.d(TAG,"_isInCenter:true");
        }
        return isCenter;
    }

    private int _positionOfChangedView(View changedView) {
        // Compares the card's left with the centred rest left: 1 right of it, -1 left of it, 0
        // exactly on it.
        int centerPoint_left = getWidth()/2-changedView.getWidth()/2;
        int position=0;
        if(changedView.getLeft()>centerPoint_left)
            position=1;
        else if(changedView.getLeft()<centerPoint_left)
            position=-1;
        return position;
    }

    /**
     * Left and top of one card in one layout; the no-argument form is a 0,0 placeholder.
     */
    class CityPosition{
        int mLeft;
        int mTop;
        public CityPosition (int left,int top){
            mLeft=left;
            mTop=top;
        }
        public CityPosition (){
        }
    }
    //return city view positions with currentIndex in the center
    private ArrayList<CityPosition> _getChildrenLayout(int currentIndex) {
        if(mCityViewList ==null){
            return null;
        }
        // An index past either end is clamped, so the layout for one past the last index is the
        // layout of the last index.
        currentIndex=Math.min(Math.max(currentIndex,0), mCityViewList.size()-1);
        ArrayList<CityPosition> cityPposition = new ArrayList<> ();

        // Placeholders make every index present, so the side passes can set entries by index.
        for (int i=0;i< mCityViewList.size();i++) {
            CityPosition zeroPostion = new CityPosition();
            cityPposition.add(zeroPostion);
        }

        View viewCurrent = mCityViewList.get(currentIndex);
        int x_left = getWidth()/2-viewCurrent.getWidth()/2;//中间项的x
        int y_top = getHeight()-viewCurrent.getHeight()-getPaddingBottom(); //中间项的top
        cityPposition.set(currentIndex,new CityPosition(x_left,y_top));
        x_left = getPaddingLeft();
        _getChildrenLayoutHalfSide(x_left, y_top, currentIndex-1,0,cityPposition);
        x_left = getWidth()-getPaddingRight()-viewCurrent.getWidth();
        _getChildrenLayoutHalfSide(x_left, y_top, currentIndex+1, mCityViewList.size()-1,cityPposition);

        return cityPposition;
    }

    /**
     * Places one side's cards starting on the bottom row next to the selection, each further card
     * one step higher, stopping at the top padding so the rest share that top. With the 132 step
     * and a bottom-row top of 680, ten cards get 680, 548, 416, 284, 152 and 20, and the last four
     * also get 20.
     */
    private void _getChildrenLayoutHalfSide(int x_left,int y_top,int from, int to,ArrayList<CityPosition> cityPposition) {
        // An empty side passes -1 or the list size as from, and nothing is set.
        if(from<0 ||to<0 ||from>=mCityViewList.size() ||to>=mCityViewList.size())
            return;
        int allCount = Math.abs(to-from)+1;
        int heightSpan = _getHeightSpan(allCount);
        int y_top_left = y_top;
        int to_extra=to;
        if(from>to)
            to_extra--;
        else
            to_extra++;
        int index_y = from;
        while (index_y !=to_extra){
            cityPposition.set(index_y,new CityPosition(x_left,y_top_left));
            y_top_left=y_top_left-heightSpan;
            if(y_top_left<getPaddingTop())
                y_top_left=getPaddingTop();
            if(from>to)
                index_y--;
            else
                index_y++;
        }
    }


}
