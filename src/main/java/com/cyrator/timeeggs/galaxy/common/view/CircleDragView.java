/*
 * A circular dial: a ring of twelve slots around a center image, with an indicator dot the user
 * drags around the ring. Touches that start inside the ring are taken by dispatchTouchEvent and
 * turned into angle steps in _doRoatation. Each step goes through _doRotateByAngleOffset, which
 * works out the slot, plays a tick, reports to the OnRotateListener and requests a layout so
 * onLayout moves the indicator to mAngle. A fast release hands off to AutoFlingRunnable, which
 * keeps rotating at a decaying speed. A fling and a slow release both end by snapping mAngle to
 * the nearest slot and reporting onRotateFinished.
 */
package com.cyrator.timeeggs.galaxy.common.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseView;
import com.cyrator.timeeggs.galaxy.common.SoundvibratorManager;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;

public class CircleDragView extends absBaseView {

    private final static String TAG = "CircleDragView";



    private static final int COLOR_STYLE1 = R.drawable.dot_focused;
    private static final int COLOR_STYLE2 = R.drawable.dot_focused_2;
    private static final int SOUND_ID = R.raw.knob;
    /**
     * Twelve slots make SLICE_ANGLE 30 degrees, so slot indices run 0..11 and slot h sits at h*30
     * degrees.
     */
    private static final int CIRCLE_COUNT = 12;
    private static final int SLICE_ANGLE = 360 / CIRCLE_COUNT;
    /**
     * Release speed, in degrees per second, above which an UP starts a fling instead of snapping
     * straight away.
     */
    private static final int FLINGABLE_VALUE = 300;

    public interface OnRotateListener {
        void onRotated(float rotateAngle, float hours);
        void onRotateFinished(int hourFinnal);
        void onRotateTo(int direction, int val);
        void onRotateStarted();
        void onCenterClicked();
    }

    private ArrayList<View> dotViewList= new ArrayList<>();

    private float mInnerRadius;
    private float mOuterRadius;
    private float mMiddleRadius;

    private float mIndicatorRadius = 0;
    /**
     * Slot index from the previous step; the gap between it and the new slot sets how many ticks
     * fire.
     */
    private int mLastHour = 0;
    /**
     * Dial angle in degrees. Drags and flings add to it without wrapping, so it can pass 360 or go
     * negative. Only a snap resets it, to a slot angle from 0 to 330.
     */
    private float mAngle = 0;
    /**
     * Touch angle at the previous event of the current press.
     */
    private float mLastAngle;
    /**
     * Signed rotation summed over the whole press; it is used only to work out the release
     * velocity.
     */
    private float mDxAngle;
    /**
     * Set by a DOWN inside the ring and cleared by UP or CANCEL; while set, every event goes to
     * _doRoatation, even outside the ring.
     */
    private boolean isRoating = false;
    private boolean isFling = false;
    private long mLastPressDownTime;
    private boolean enableFling = true;
    private boolean isHiddenUserImage = true;

    private OnRotateListener mListener;
    private SoundvibratorManager svPlayer;
    private boolean mEnableSound = true;
    private AutoFlingRunnable mFlingRunnable;


    private View centerBGView,indicatorView;
    private ImageView userView;
    private TextView userNameView,infoView;

    public CircleDragView(@NonNull Context context) {
        super(context);
        init();
    }

    public CircleDragView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleDragView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CircleDragView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }





    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d(TAG, "dispatchTouchEvent: ");
        float x = ev.getX();
        float y = ev.getY();
        Log.e(TAG, "x = " + x + " , y = " + y );

        // Only a press that starts in the ring begins a rotation. Other touches go through normal
        // dispatch, which is how the center image still gets its clicks.
        if((ev.getAction() == MotionEvent.ACTION_DOWN && isInRing( x,  y )) || isRoating ) {
           return _doRoatation( ev );
        } else {
            return super.dispatchTouchEvent(ev);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.d(TAG, "onLayout: ");
        // The background and the user image are centered; the two texts sit on the middle radius
        // at 180 and 0 degrees, and dot i at i*30 degrees.
        onLayoutAlignCenter(centerBGView);
        onLayoutAlignCenter(userView);

        onLayoutAlignByAngle(userNameView,180, mMiddleRadius);
        onLayoutAlignByAngle(infoView,0, mMiddleRadius);
        int dot_angle = 0;
        for ( int i = 0; i < CIRCLE_COUNT ; i++){
            onLayoutAlignByAngle(dotViewList.get(i),dot_angle, mMiddleRadius);
            dot_angle += SLICE_ANGLE;
        }

        // The indicator follows mAngle, which is why each rotation step ends with requestLayout.
        onLayoutAlignByAngle(indicatorView,mAngle, mMiddleRadius);


    }

    protected void init(){
        mAngle = 0;
        // The context must be an Activity, or this cast throws. Both radii are fractions of the
        // value returned by DialogUtil.getScreenWidth.
        mInnerRadius = DialogUtil.getScreenWidth((Activity)mContext,0.08F);
        mOuterRadius = DialogUtil.getScreenWidth((Activity)mContext,0.2F);
        mMiddleRadius = (mOuterRadius + mInnerRadius)/2;
        // The middle radius is the ring's center line. For example, inner 80 and outer 200 give a
        // middle of 140 and an indicator radius of 20.
        mIndicatorRadius = (mOuterRadius - mMiddleRadius)/3;

        // initLayout sizes every child from these radii, so it must run after they are set.
        initLayout();
    }

    private void playSound(){

        if(mEnableSound == true){
            // The player is built on the first tick and registers the knob sound only once.
            if(svPlayer == null){

                svPlayer = new SoundvibratorManager(mContext);
                svPlayer.addSound(SOUND_ID);
            }
            svPlayer.doPlay( );
        }
    }

    private void initLayout(){


        centerBGView = new ImageView(getContext());
        ViewGroup.LayoutParams params_bg = new ViewGroup.LayoutParams( (int) mOuterRadius*2 ,(int)mOuterRadius*2 );
        params_bg.width = (int) mOuterRadius*2;
        params_bg.height =(int) mOuterRadius*2;
        centerBGView.setLayoutParams(params_bg);
        centerBGView.setBackgroundResource(R.drawable.dot_normal);
        centerBGView.setAlpha(0.8f);
        // Children are drawn in the order they are added. The background goes first and the
        // indicator last, so the indicator draws on top.
        addView( centerBGView);

        dotViewList= new ArrayList<>();

        int dot_diameter = (int)(mIndicatorRadius * 0.6 * 2);
        // onLayout reads exactly CIRCLE_COUNT entries by index, so this loop must fill the list to
        // that size.
        for ( int i = 0; i < CIRCLE_COUNT ; i++){
            View dotView = new ImageView(getContext());
            ViewGroup.LayoutParams params_dot = new ViewGroup.LayoutParams( dot_diameter ,dot_diameter );
            params_dot.width = dot_diameter;
            params_dot.height =  dot_diameter;
            dotView.setLayoutParams(params_dot);
            dotView.setBackgroundResource(R.drawable.dot_focused);
            dotView.setAlpha(0.9f);
            dotView.setVisibility(View.INVISIBLE);

            addView( dotView);
            dotViewList.add(dotView);

        }



        userNameView = new TextView(getContext());
        userNameView.setTextColor(getResources().getColor(R.color.colorPrimary) );
        userNameView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER );


        ViewGroup.LayoutParams params_un = new ViewGroup.LayoutParams( (int) mMiddleRadius*4 ,(int)mIndicatorRadius*4 );
        params_un.width = (int) mMiddleRadius*4;
        params_un.height =(int) mIndicatorRadius*4;
        userNameView.setLayoutParams(params_un);
        addView( userNameView);

        infoView = new TextView(getContext());
        infoView.setTextColor(getResources().getColor(R.color.colorPrimary) );
        infoView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER );

        ViewGroup.LayoutParams params_year = new ViewGroup.LayoutParams( (int) mMiddleRadius*2 ,(int)mIndicatorRadius*4 );
        params_year.width = (int) mMiddleRadius*2;
        params_year.height =(int) mIndicatorRadius*4;
        infoView.setLayoutParams(params_year);
        addView( infoView);



       userView = new ImageView(getContext());
        ViewGroup.LayoutParams params_userview = new ViewGroup.LayoutParams( (int) mInnerRadius*2 ,(int)mInnerRadius*2 );
        params_userview.width = (int) mInnerRadius*2;
        params_userview.height =(int) mInnerRadius*2;
        userView.setLayoutParams(params_userview);
        userView.setBackgroundResource(R.drawable.dot_focused);
        userView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the center image reaches this listener only when the touch started
                // outside the ring, because dispatchTouchEvent passes those on.
                if(mListener != null)
                    mListener.onCenterClicked();
            }
        });
        addView( userView);



        indicatorView = new ImageView(getContext());
        ViewGroup.LayoutParams params_indicator = new ViewGroup.LayoutParams( (int) mIndicatorRadius*2 ,(int)mIndicatorRadius*2 );
        params_indicator.width = (int) mIndicatorRadius*2;
        params_indicator.height =(int) mIndicatorRadius*2;
        indicatorView.setLayoutParams(params_indicator);
        indicatorView.setBackgroundResource(R.drawable.dot_focused);
        addView(   indicatorView);




        postInvalidate();

    }




    // Signed shortest rotation from fromAngle to toAngel, wrapping across the 0/360 seam
    private float getRotateAngle(float fromAngle, float toAngel)
    {
        // For example, going from 350 to 10 gives -340, which is over 180, so it becomes -340 +
        // 360 = 20. The result stays within -180..180, so a drag across 0 does not jump a full
        // turn.
        float dif = toAngel - fromAngle;

        if (Math.abs(dif) > 180f)
        {
            dif = dif - Math.signum(dif) * 360f;
        }
        return dif;
    }

    private boolean isInRing(float x, float y) {
        float dx = x - mCenterX;
        float dy = y - mCenterY;

        double r = Math.hypot(dx,dy);
        // A point exactly on the inner edge counts as outside the ring; a point exactly on the
        // outer edge counts as inside.
        return (r <= mOuterRadius) && (r > mInnerRadius);
    }

    private boolean _doRoatation(MotionEvent ev){
        Log.d(TAG, "_doRoatation: ");
        float x = ev.getX();
        float y = ev.getY();
        Log.d(TAG, "x = " + x + " , y = " + y );
        switch (ev.getAction()){

            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "dispatchTouchEvent:MotionEvent.ACTION_DOWN: ");
                // A new press stops any running fling, which snaps the dial first, then starts a
                // fresh gesture with a zero total and a new start time.
                if(isFling){
                    doStopFling();
                }
                isRoating = true;
                isFling = false;
                mDxAngle = 0;
                mLastAngle = getAngle(x,y);
                mLastPressDownTime = System.currentTimeMillis();
                // The center image stays hidden until _doRotateByAngleOffset finishes a snap and
                // shows it again.
                if(isHiddenUserImage)
                    userView.setVisibility(GONE);

                if(mListener != null)
                    mListener.onRotateStarted();

                break;
            case MotionEvent.ACTION_MOVE: {
                Log.d(TAG, "dispatchTouchEvent:MotionEvent.ACTION_MOVE: ");
                float currentAngle = getAngle(x,y);
                // The step is measured against the previous event, not against the start of the
                // press, so each call handles only a small angle that never crosses the seam
                // wrongly.
                float mLastDAngle = getRotateAngle(mLastAngle,currentAngle);
                mDxAngle += mLastDAngle;
                mAngle += mLastDAngle;
                _doRotateByAngleOffset(mLastDAngle,false);

                mLastAngle = currentAngle;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "dispatchTouchEvent:MotionEvent.ACTION_UP: ");
                isRoating = false;
                // Degrees per second over the whole press. For example, 90 degrees in 200 ms gives
                // 450, which is over 300, so the release flings.
                float velocity = (mDxAngle *  1000) / ((System.currentTimeMillis() - mLastPressDownTime ));
                Log.e("TAG", "velocity:" + velocity +" , mDxAngle = "+ mDxAngle );
                // CANCEL never flings, and a fling already running blocks a new one; every other
                // release falls through to the snap.
                if(enableFling == true && ev.getAction() == MotionEvent.ACTION_UP && Math.abs(velocity) > FLINGABLE_VALUE && !isFling){

                    post(mFlingRunnable = new AutoFlingRunnable(velocity));
                    break;
                }else{
                    // The offset must be computed before mAngle is replaced by the slot angle.
                    float dAngle = getDetaAngle(mAngle);
                    mAngle = getNearestHour(mAngle) * SLICE_ANGLE;
                    _doRotateByAngleOffset(dAngle , true);
                    break;
                }
            default:
                break;
        }

        return true;
    }

    private float getDetaAngle(float aAngle){
        int  tmpAngle =getNearestHour(aAngle) * SLICE_ANGLE ;
        float dAngle = tmpAngle - fixAngle(aAngle);
        // A gap wider than two slices only comes from the 0/360 seam. For example, a fixed angle
        // of 355 has nearest slot 0, which gives a raw gap of -355; that value is passed through
        // fixAngle.
        if(Math.abs(dAngle ) > SLICE_ANGLE * 2){
            dAngle = fixAngle(dAngle);
        }
        return dAngle;
    }

    private void _doRotateByAngleOffset(float offsetAngle, boolean isFinished ) {
        // The second argument is the offset expressed in slots; for example, 15 degrees is 0.5.
        if (mListener != null)
            mListener.onRotated(offsetAngle ,(offsetAngle / SLICE_ANGLE));
        int currentHour =getCurrentHour(offsetAngle,mAngle,mLastHour);
        // On a finish the snapped slot replaces the crossing test, so the final report always
        // matches mAngle.
        if(isFinished)
            currentHour = getNearestHour(mAngle);
        int myCurrentHour = currentHour;
        Log.d(TAG, "_doRoatation: mLastHour" + mLastHour);
        Log.d(TAG, "_doRoatation: currentHour" + myCurrentHour);
        if(myCurrentHour != mLastHour ){
            int sign ;
            if(offsetAngle > 0){
                sign = 1;
            }else{
                sign = - 1;
            }
            int tmpHour = mLastHour;

            int i = 0;
            while( tmpHour != myCurrentHour) {
                // Adding 36 keeps the modulo non-negative. For example, stepping back from 0 gives
                // (−1 + 0 + 36) % 12 = 11. Each slot passed gets its own tick and onRotateTo, so a
                // fast step over several slots still reports each one.
                tmpHour = (  (sign * 1) + tmpHour + 36) % 12;
                playSound();
                if (mListener != null)
                    mListener.onRotateTo(sign * 1, tmpHour);
                // The counter ends the loop after at most 14 steps.
                if (i++ > 12)
                    break;
            }
        }
        if(isFinished){
            if (mListener != null){
                mListener.onRotateFinished(myCurrentHour);
            }
            // This reshows the center image that a DOWN may have hidden.
            userView.setVisibility(VISIBLE);
        }

        requestLayout();

        // This is updated last, so the loop above still compares the new slot against the previous
        // one.
        mLastHour = myCurrentHour;
    }

private  int getNearestHour(float angle){
    float tmpAngle = fixAngle(angle);
    int prevIdx = ((int)tmpAngle) / SLICE_ANGLE;
    int nextIdx = (prevIdx+1) % 12;
    int newIdx = prevIdx;
    float d_1 = Math.abs(newIdx * SLICE_ANGLE - tmpAngle);
    // Adding 3600 and taking % 360 keeps the distance positive when the next slot wraps to 0. For
    // example, at 355: d_1 = 25 and d_2 = 5, so the result is slot 0.
    float d_2 = ((nextIdx * SLICE_ANGLE + 3600) - tmpAngle) % 360;
    // Ties go to the lower slot. For example, 45 gives d_1 = d_2 = 15, so the result is slot 1; 47
    // gives 17 against 13, so the result is slot 2.
    if ( d_1 <= d_2 ) {
        newIdx = prevIdx;
    } else {
        newIdx = nextIdx;
    }
    return newIdx;
}

private int getCurrentHour(float da,  float  toAngle ,int lastHour){
    int fromHour, toHour;
    float aFromAngle = fixAngle( toAngle - da);
    float aToAngle = fixAngle( toAngle);
    // Moving forward uses the slot the angle falls in. For example, 55 to 65 goes from slot 1 to
    // slot 2.
    if (da > 0) {
        fromHour = ((int)aFromAngle) / SLICE_ANGLE;
        toHour = ( (int)aToAngle)/ SLICE_ANGLE;
    } else {
        // Moving backward uses the boundary above, floor plus one, so 65 to 55 goes from 3 to 2.
        // In both directions, passing the 60 line reports slot 2.
        fromHour = ((int)aFromAngle) /SLICE_ANGLE +1;
        toHour = ((int)aToAngle) / SLICE_ANGLE +1;
        fromHour  = fromHour%12;
        toHour = toHour %12;
    }
    // A step that stays inside one slot keeps the last reported slot.
    if(  fromHour != toHour){
        fromHour = toHour;
        return Math.abs(fromHour);
    }else{
        return lastHour;
    }
}



    public  void doStopFling(){
        if(isFling){
            // The pending frame is removed before snapping, so the fling cannot move the dial
            // after it has settled.
            removeCallbacks(mFlingRunnable);

            float dAngle = getDetaAngle(mAngle);

            mAngle = getNearestHour(mAngle) * SLICE_ANGLE;
            _doRotateByAngleOffset(dAngle , true);
            isFling = false;



        }
    }

    public  void doSetListener(OnRotateListener listener){
        mListener = listener;
    }

    public  void doEnableSound(boolean enable){

        mEnableSound = enable;
    }


    public void doSetOther(String info) {
        if( infoView != null ){
            infoView.setText(info);
        }
    }

    private void restUserView(){



            // This undoes the scale, rotation, image and background that doSetInfo or an avatar
            // may have set.
            userView.setScaleX(1f);
            userView.setScaleY(1f);
            userView.setBackgroundResource(R.drawable.dot_focused);
            userView.setImageBitmap(null);
            userView.setRotation(0);



    }

    public void doSetInfo( int imageResID,  String  infoUp,  String  infobottom){


        if(  userView != null){
            restUserView();
         // -1 means no image, which leaves the reset dot background in place.
         if (imageResID != -1) {

                userView.setBackground(null);
                userView.setImageResource(imageResID);
             userView.setScaleX(0.8f);
             userView.setScaleY(0.8f);
             // The image is turned to the current dial angle.
             userView.setRotation(mAngle);

            }
        }
         if( infoView != null ){
            infoView.setText(infoUp);
        }

        if( userNameView != null ){
            userNameView.setText(infobottom);
        }

    }


    public void doSetUser(JTUser user) {

        restUserView();
        // A null user or a negative id clears the image and the name.
        if( user == null || user.getUser_id() < 0 ){
            userView.setImageBitmap(null);
            userNameView.setText("");
            return ;
        }
        userNameView.setText("");

        String useravart = user.getUseravart();

        MediaUtil.showAvart((Activity)mContext, useravart, userView);

        String  username = user.getUsername();
        // Names are cut to at most 16 characters; shorter names are kept whole.
        int endIndex = Math.min(16,username.length());
        username = username.substring(0,endIndex);
        userNameView.setText(username);

    }

    public void doSetHiddenUserImage(  boolean  hiddenUserImage) {
         isHiddenUserImage = hiddenUserImage;
    }

    public void doSetStyle(boolean isStyle1) {
        if(isStyle1){
            indicatorView.setBackgroundResource(R.drawable.dot_focused);
        }else{
            indicatorView.setBackgroundResource(R.drawable.dot_focused_2);
        }
        requestLayout();
    }

    public float doGetOuterRadius() {
        return mOuterRadius;
    }

    public float doGetIndicatorRadius() {
       return mIndicatorRadius;
    }


    private class AutoFlingRunnable implements Runnable
    {
        private float mVelocity;

        public AutoFlingRunnable(float velocity)
        {
            this.mVelocity = velocity;
        }




        public void run()
        {
            // Once the decay brings the speed under 20, the dial snaps through doStopFling. That
            // works because an earlier frame has already set isFling.
            if ((int)Math.abs(this.mVelocity) < 20) {
                doStopFling();

            }
            else
            {
                isFling = true;
                // For example, a velocity of 450 moves the dial 15 degrees in this frame.
                float da = this.mVelocity / 30.0F;

                mAngle += da;
                _doRotateByAngleOffset(da , false );

                // The speed shrinks by about 6% per frame, so 450 becomes about 421.9 on the next
                // frame.
                this.mVelocity = (this.mVelocity / 1.0666F);
                postDelayed(this, 30);
                requestLayout();
            }
        }
    }
}
