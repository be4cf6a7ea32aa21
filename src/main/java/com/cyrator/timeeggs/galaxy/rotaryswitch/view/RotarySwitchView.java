/*
 * A circular dial widget with twelve tick dots on a ring, a moving indicator dot and a clickable
 * centre image. Touches inside the ring go through _doRoatation, which turns finger movement into
 * angle changes on mAngle. _doRotateByAngleOffset turns those changes into tick-by-tick steps,
 * with a sound and listener callbacks for each step. On release the dial either starts
 * AutoFlingRunnable, which keeps rotating with decaying speed until it snaps, or snaps at once to
 * the nearest tick. init must run in every constructor before layout, because onLayout indexes
 * CIRCLE_COUNT dots that initLayout creates, and the context must be an Activity because it is
 * cast to one.
 */
package com.cyrator.timeeggs.galaxy.rotaryswitch.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseView;
import com.cyrator.timeeggs.galaxy.common.SoundvibratorManager;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;

public class RotarySwitchView extends absBaseView {

    private View indicatorView;
    private ImageView userView;
    private ArrayList<View> dotViewList = new ArrayList<>();

    private float mInnerRadius;
    private float mMiddleRadius;
    private float mOuterRadius;

    /**
     * Radius of the indicator dot, a third of the gap between the outer and middle radii; the tick
     * dots use 60% of it.
     */
    private float mIndicatorRadius = 0;
    private static final String TAG = "RotarySwitchView";

    /**
     * Tick index from 0 to 11 last reported to the listener; _doRotateByAngleOffset walks from it
     * toward the new tick and then overwrites it.
     */
    private int mLastHour = 0;
    private static final int CIRCLE_COUNT = 12;
    private static final int SLICE_ANGLE = 30;
    private static final int COLOR_STYLE1 = R.drawable.dot_focused;
    private static final int COLOR_STYLE2 = R.drawable.dot_focused_2;

    /**
     * Indicator angle in degrees. Drag and fling add to it without wrapping, and a snap resets it
     * to a multiple of SLICE_ANGLE. onLayout places the indicator from it.
     */
    private float mAngle = 0;
    /**
     * Stays true from ACTION_DOWN to ACTION_UP, so moves that leave the ring still reach
     * _doRoatation.
     */
    private boolean isRoating = false;
    private float mLastAngle;
    private long mLastPressDownTime;
    private boolean isFling = false;
    private boolean enableFling = true;
    private boolean isHiddenUserImage = true;
    private OnRotateListener mListener = null;
    /**
     * Release speed in degrees per second above which a fling starts.
     */
    private static final int FLINGABLE_VALUE = 300;
    private AutoFlingRunnable mFlingRunnable;
    /**
     * Sum of every move delta since the last ACTION_DOWN, used to compute the release velocity
     * over the whole press.
     */
    private float mDxAngle;
    private SoundvibratorManager svPlayer;
    private static final int SOUND_ID = R.raw.knob;
    private boolean mEnableSound = true;

    public RotarySwitchView(@NonNull Context context) {
        super(context);
        init();
    }

    public RotarySwitchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotarySwitchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RotarySwitchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d(TAG, "dispatchTouchEvent: ");
        float x = ev.getX();
        float y = ev.getY();
        Log.d(TAG, "x = " + x + " , y = " + y);
        // Presses that start on the ring and every event of a drag in progress are consumed here,
        // so children never see them. Centre touches fall through to super, which is how userView
        // still gets its clicks.
        if ((ev.getAction() == MotionEvent.ACTION_DOWN && isInRing(x, y)) || isRoating) {
            //环上的触摸事件
            return _doRoatation(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The filled disc is drawn first so the guide circle and text drawn after it appear on
        // top.
        onDrawCircle(canvas, mOuterRadius, R.color.color_darkgray_t80, 1, Paint.Style.FILL);

        //上半部分文字
        onDrawTextOnPath(canvas, mMiddleRadius, true, mUpInfo);
        //下半部分文字
        onDrawTextOnPath(canvas, mMiddleRadius, false, mDownInfo);

    }

    /**
     * Texts drawn along the lower and upper halves of the middle circle; setting them does not
     * redraw by itself.
     */
    private String mDownInfo = "";
    private String mUpInfo = "";

    /**
     * 画信息
     *
     * @param canvas
     * @param radius
     * @param isUp
     */
    private void onDrawTextOnPath(Canvas canvas, float radius, boolean isUp, String txt) {
        if (canvas == null) {
            return;
        }

        Paint p = new Paint();
        //设置抗锯齿
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);
        p.setColor(getResources().getColor(R.color.color_darkgray_t100));
        // Square bounding the circle of the given radius around the view centre, shared by both
        // text paths.
        RectF r = new RectF(mCenterX - radius, mCenterY - radius, mCenterX + radius, mCenterY + radius);
        //文字路径
        Path pathForText = new Path();
        int dy = 0;
        // The upper text follows a half arc starting at -180 degrees and sweeping 180, i.e. over
        // the top. The lower text uses a full circle and a horizontal offset of a quarter
        // circumference (radius 100 gives about 157 px) to move its start along that path.
        if (isUp) {
            pathForText.addArc(r, -180, 180);
        } else {
            //下半部分使用整圆路径
            pathForText.addOval(r, Path.Direction.CCW);
            //往下移动圆周长的1/4
            dy = (int) getArcLength(radius, 90);
        }
        // The path itself is stroked with a 1 px line before the text is drawn along it, so the
        // guide circle is visible.
        canvas.drawPath(pathForText, p);

        //画文字
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(40);
        p.setColor(getResources().getColor(R.color.colorPrimary));
        p.setStyle(Paint.Style.FILL);
        // dy is the horizontal offset along the path; with CENTER alignment the text is centred
        // around that point.
        canvas.drawTextOnPath(txt, pathForText, dy, 0, p);
    }

    @Override
    protected void onLayout(boolean change, int l, int t, int r, int b) {
        super.onLayout(change, l, t, r, b);
        Log.d(TAG, "onLayout: ");
        onLayoutAlignCenter(userView);
        int sliceAngle = 0;
        // Tick dots sit at 0, 30, … 330 degrees on the middle radius; dot i matches tick index i.
        for (int i = 0; i < CIRCLE_COUNT; i++) {
            onLayoutAlignByAngle(dotViewList.get(i), sliceAngle, mMiddleRadius);
            sliceAngle = sliceAngle + SLICE_ANGLE;
        }
        // The indicator is placed last from mAngle, so every requestLayout during drag or fling
        // moves it.
        onLayoutAlignByAngle(indicatorView, mAngle, mMiddleRadius);
    }

    /**
     * 初始化参数
     */
    protected void init() {
        mAngle = 0;
        mInnerRadius = DialogUtil.getScreenWidth((Activity) mContext, 0.08f);
        mOuterRadius = DialogUtil.getScreenWidth((Activity) mContext, 0.20f);
        // Example: inner 80 and outer 200 give middle 140 and indicator radius (200 - 140) / 3 =
        // 20.
        mMiddleRadius = (mInnerRadius + mOuterRadius) / 2;
        mIndicatorRadius = (mOuterRadius - mMiddleRadius) / 3;
        initLayout();
    }

    /**
     * The sound manager is created lazily on the first tick step and reused afterwards.
     */
    private void playSound() {
        if (!mEnableSound) {
            return;
        }
        if (svPlayer == null) {
            svPlayer = new SoundvibratorManager(mContext);
            svPlayer.addSound(SOUND_ID);
        }
        svPlayer.doPlay();
    }

    private void initLayout() {
        dotViewList = new ArrayList<>();
        // Dot diameter is 1.2 times the indicator radius; with radius 20 that is 24 px.
        int size = (int) (mIndicatorRadius * 0.6 * 2);
        for (int i = 0; i < CIRCLE_COUNT; i++) {
            View dotView = new ImageView(getContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size, size);
            lp.width = size;
            lp.height = size;
            dotView.setLayoutParams(lp);
            dotView.setBackgroundResource(COLOR_STYLE1);
            dotView.setAlpha(0.9f);
            dotView.setVisibility(View.INVISIBLE);
            // The dots are added first, then the centre image, then the indicator, so later
            // children draw over earlier ones.
            addView(dotView);
            dotViewList.add(dotView);
        }

        userView = new ImageView(getContext());
        // The cast applies before the multiplication, so the size is twice the truncated inner
        // radius.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) mInnerRadius * 2, (int) mInnerRadius * 2);
        lp.width = (int) mInnerRadius * 2;
        lp.height = (int) mInnerRadius * 2;
        userView.setLayoutParams(lp);
        userView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击中心
                if (mListener != null) {
                    mListener.onCenterClicked();
                }
            }
        });
        userView.setBackgroundResource(COLOR_STYLE1);
        addView(userView);

        indicatorView = new ImageView(getContext());
        ViewGroup.LayoutParams indicatorViewLayoutParams = new ViewGroup.LayoutParams((int) mIndicatorRadius * 2, (int) mIndicatorRadius * 2);
        indicatorViewLayoutParams.width = (int) mIndicatorRadius * 2;
        indicatorViewLayoutParams.height = (int) mIndicatorRadius * 2;
        indicatorView.setLayoutParams(indicatorViewLayoutParams);
        indicatorView.setBackgroundResource(COLOR_STYLE1);
        addView(indicatorView);

        postInvalidate();
    }

    private float getRotateAngle(float fromAngle, float toAngle) {
        float deltaAngle = toAngle - fromAngle;
        // A jump of more than 180 degrees is wrapped by a full turn toward zero, keeping its
        // direction. For example 350 to 10 gives a raw delta of -340, and the result is 20.
        if (Math.abs(deltaAngle) > 180) {
            deltaAngle = deltaAngle > 0 ? deltaAngle - 360 : deltaAngle + 360;
        }
        return deltaAngle;
    }

    private boolean isInRing(float x, float y) {
        double distance = Math.hypot(x - mCenterX, y - mCenterY);
        // Accepts distances in the range (inner, outer]; with inner 80 and outer 200, a touch 80
        // px from centre is outside and one at 200 is inside.
        if (distance <= mOuterRadius && distance > mInnerRadius) {
            return true;
        } else {
            return false;
        }
    }

    private boolean _doRoatation(MotionEvent ev) {
        Log.d(TAG, "_doRoatation: ");
        float x = ev.getX();
        float y = ev.getY();
        Log.d(TAG, "x = " + x + " , y = " + y);
        float currentAngle;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "dispatchTouchEvent:MotionEvent.ACTION_DOWN: ");
                // A running fling is snapped to its nearest tick before the new drag starts, so
                // the drag begins from a settled angle and mLastHour.
                if (isFling) {
                    doStopFling();
                }
                isRoating = true;
                isFling = false;
                mDxAngle = 0;
                mLastPressDownTime = System.currentTimeMillis();
                mLastAngle = getAngle(x, y);

                if (isHiddenUserImage) {
                    userView.setVisibility(GONE);
                }

                if (mListener != null) {
                    mListener.onRotateStarted();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "dispatchTouchEvent:MotionEvent.ACTION_MOVE: ");

                // Each move is measured against the previous move's angle, not the press-down
                // angle, so deltas stay small and are accumulated.
                currentAngle = getAngle(x, y);
                float deltaAngle = getRotateAngle(mLastAngle, currentAngle);
                mDxAngle += deltaAngle;
                mAngle += deltaAngle;
                _doRotateByAngleOffset(deltaAngle, false);
                mLastAngle = currentAngle;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "dispatchTouchEvent:MotionEvent.ACTION_UP: ");
                isRoating = false;
                long recentlyUseTime = System.currentTimeMillis() - mLastPressDownTime;
                // Degrees per second over the whole press. Example: 90 degrees in 200 ms gives
                // 450, which is above 300, so a fling starts.
                float velocity = mDxAngle * 1000 / recentlyUseTime;
                Log.d("TAG", "velocity:" + velocity + " , mDxAngle = " + mDxAngle);
                if (enableFling && ev.getAction() == MotionEvent.ACTION_UP && Math.abs(velocity) > FLINGABLE_VALUE && !isFling) {
                    post(mFlingRunnable = new AutoFlingRunnable(velocity));
                } else {
                    //补齐
                    float deltaAngle1 = getDetaAngle(mAngle);
                    // The snap offset is computed from the unsnapped angle before mAngle is
                    // overwritten; _doRotateByAngleOffset then uses the snapped mAngle.
                    mAngle = getNearestHour(mAngle) * SLICE_ANGLE;
                    _doRotateByAngleOffset(deltaAngle1, true);
                }
                break;
        }
        return true;
    }



    private float getDetaAngle(float angle) {
        // Signed distance from the current angle to the nearest tick. A value over two slices
        // arises only across the 0/360 seam and is passed through fixAngle; for example 355 gives
        // -355 before that step.
        float deltaAngle1 = getNearestHour(angle) * SLICE_ANGLE - fixAngle(angle);
        if (Math.abs(deltaAngle1) > SLICE_ANGLE * 2) {
            deltaAngle1 = fixAngle(deltaAngle1);
        }
        return deltaAngle1;
    }

    private void _doRotateByAngleOffset(float deltaAngle, boolean isFinished) {
        Log.d("aaa", "_doRotateByAngleOffset: isFinished:" + isFinished);
        if (mListener != null) {
            // Receives the raw delta and the same delta in slices, e.g. 15 degrees gives 0.5.
            mListener.onRotated(deltaAngle, deltaAngle / SLICE_ANGLE);
        }

        //判断它属于哪个slice
        int currentHour = getCurrentHour(deltaAngle, mAngle, mLastHour);
        //是否需要矫正
        if (isFinished) {
            //归位到最近的刻度上
            currentHour = getNearestHour(mAngle);
        }

        Log.d(TAG, "_doRoatation: mLastHour" + mLastHour);
        Log.d(TAG, "_doRoatation: currentHour" + currentHour);

        //旋转方向
        int direction = deltaAngle > 0 ? 1 : -1;
        // A delta of zero counts as counter-clockwise.
        int hour = mLastHour;
        if (currentHour != hour) {
            int loopCount = 0;
            do {
                // Adding three full turns keeps the modulo non-negative when stepping down. For
                // example, from 0 going counter-clockwise, (0 - 1 + 36) % 12 = 11, and from 11
                // going clockwise the result is 0.
                hour = (hour + direction * 1 + CIRCLE_COUNT * 3) % CIRCLE_COUNT;
                playSound();
                if (mListener != null) {
                    mListener.onRotateTo(1 * direction, hour);
                }
                // Caps the walk at fourteen steps in case currentHour is never reached in this
                // direction.
                if (loopCount > CIRCLE_COUNT) {
                    break;
                }
                loopCount++;

            } while (hour != currentHour);
        }
        requestLayout();
        // dx is 0 when the snap ends on the same tick the walk started from, so the listener can
        // tell that nothing changed.
        if (isFinished) {
            userView.setVisibility(VISIBLE);
            if (mListener != null) {
                //如果最后没变化，则方向为停止
                int dx = 0;
                if (currentHour != mLastHour) {
                    dx = direction;
                }
                mListener.onRotateFinished(dx, currentHour);
            }
            requestLayout();
        }
        // Updated last because the walk and the finished direction both compare against the
        // previous value.
        mLastHour = currentHour;

    }

    /**
     * 获取与当前位置最近的数字
     *
     * @param angle
     * @return
     */
    private int getNearestHour(float angle) {
        angle = fixAngle(angle);
        // Example 50: lower tick 1 is 20 away and upper tick 2 is 10 away, so 2 wins. Example 345:
        // both are 15 away, and a tie keeps the lower tick, 11. Example 350 moves to tick 0
        // through the wrap.
        int index = (int) angle / SLICE_ANGLE;
        int appIndex = (index + 1) % CIRCLE_COUNT;

        float x1 = Math.abs(index * SLICE_ANGLE - angle);
        // Distance to the upper tick measured going forward, with 3600 added so the seam at 0
        // degrees gives a positive result.
        float x2 = (appIndex * SLICE_ANGLE + 360 * 10 - angle) % 360;

        if (x1 > x2) {
            index = appIndex;
        }
        return index;
    }

    private int getCurrentHour(float deltaAngle, float currentAngle, int lastHour) {
        //获取现在的小时数

        int currentHour = lastHour;
        int lastAppLauchHour;
        int currentAppLauchHour;
        // Clockwise movement uses the floor of angle / 30 and counter-clockwise uses floor + 1, so
        // the tick just crossed is reported either way. 58 to 62 gives 2, and 62 to 58 also gives
        // 2 (3 versus 2). If no slice boundary was crossed, lastHour is returned unchanged.
        float lastAngle = fixAngle(currentAngle - deltaAngle);
        currentAngle = fixAngle(currentAngle);

        //顺时针
        if (deltaAngle > 0) {
            //上一个位置的刻度
            lastAppLauchHour = (int) (lastAngle) / SLICE_ANGLE;
            //当前位置的刻度
            currentAppLauchHour = (int) (currentAngle) / SLICE_ANGLE;
        } else {
            //逆时针
            lastAppLauchHour = (int) (lastAngle) / SLICE_ANGLE + 1;
            currentAppLauchHour = (int) (currentAngle) / SLICE_ANGLE + 1;
            lastAppLauchHour = lastAppLauchHour % CIRCLE_COUNT;
            currentAppLauchHour = currentAppLauchHour % CIRCLE_COUNT;
        }

        if (lastAppLauchHour != currentAppLauchHour) {
            currentHour = Math.abs(currentAppLauchHour);
        }
        return currentHour;
    }

    /**
     * 停止惯性滚动并归位到最近的刻度
     */
    public void doStopFling() {
        if (!isFling) {
            return;
        }
        // Drops the pending frame before snapping, so no fling step runs after the snap.
        removeCallbacks(mFlingRunnable);
        float angle = getDetaAngle(mAngle);
        mAngle = getNearestHour(mAngle) * SLICE_ANGLE;
        _doRotateByAngleOffset(angle, true);
        isFling = false;
    }

    /**
     * 修改监听
     *
     * @param l
     */
    public void doSetListener(OnRotateListener l) {
        mListener = l;
    }

    /**
     * 设置是否开启旋转音效
     *
     * @param enableSound
     */
    public void doEnableSound(boolean enableSound) {
        mEnableSound = enableSound;
    }

    public void doSetTopinfo(String text) {
        mUpInfo = text;
    }

    private void doSetBottominfo(String text) {
        mDownInfo = text;
    }

    private void restUserView() {
        userView.setScaleX(1);
        userView.setScaleY(1);
        userView.setBackgroundResource(COLOR_STYLE1);
        userView.setImageBitmap(null);
        userView.setRotation(0);
    }

    /**
     * 清除显示的text
     */
    public void doClearInfo() {
        restUserView();
        doSetTopinfo("");
        doSetBottominfo("");
    }

    /**
     * 设置logo
     */
    public void doSetInfo(int id, String topInfo, String bottomInfo) {
        if (userView != null) {
            restUserView();
            // -1 means no image: the default dot background from restUserView stays. Otherwise the
            // image is shrunk to 80% and turned to the current indicator angle.
            if (id != -1) {
                userView.setBackground(null);
                userView.setImageResource(id);
                userView.setScaleX(0.8f);
                userView.setScaleY(0.8f);
                userView.setRotation(mAngle);
            }
        }
        doSetTopinfo(topInfo);
        doSetBottominfo(bottomInfo);
    }

    public void doSetInfo(int headRes, String bottomInfo) {
        restUserView();
        // With neither image nor text the centre is left reset and only the lower text is cleared.
        if (headRes == -1 && TextUtils.isEmpty(bottomInfo)) {
            doSetBottominfo("");
            return;
        }
        MediaUtil.showLogo((Activity) mContext, headRes, userView);
        // The highlight request is consumed by the first logo shown after doSetHighLightUser.
        if (isNeedHighLight) {
            isNeedHighLight = false;
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.zoomanim);
            if (anim != null) {
                userView.startAnimation(anim);
            }
        }
        doSetBottominfo(bottomInfo);
    }

    /**
     * 设置网络图标
     */
    public void doSetInfo(String headRes, String bottomInfo) {
        restUserView();
        if (TextUtils.isEmpty(headRes) && TextUtils.isEmpty(bottomInfo)) {
            doSetBottominfo("");
            return;
        }

        // For remote images the highlight flag is consumed only when the image actually arrives,
        // so a failed load leaves it set. Both callbacks return false so Glide still puts the
        // result into userView itself.
        MediaUtil.showAvart((Activity) mContext, headRes, userView, new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                Log.d(TAG, "onResourceReady: isNeedHighLight" + isNeedHighLight);
                if (isNeedHighLight) {
                    isNeedHighLight = false;
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.zoomanim);
                    if (anim != null) {
                        userView.startAnimation(anim);
                    }
                }
                return false;
            }
        });
        doSetBottominfo(bottomInfo);
    }

    private boolean isNeedHighLight = false;

    /**
     * 设置用户头像高亮动画
     */
    public void doSetHighLightUser() {
        isNeedHighLight = true;
    }

    /**
     * 旋转时是否隐藏中心的用户图片
     *
     * @param isHiddenUserImage
     */
    public void doSetHiddenUserImage(boolean isHiddenUserImage) {
        this.isHiddenUserImage = isHiddenUserImage;
    }

    /**
     * 设置指示点样式
     *
     * @param isHotStyle
     */
    public void doSetStyle(boolean isHotStyle) {
        if (isHotStyle) {
            indicatorView.setBackgroundResource(COLOR_STYLE1);
        } else {
            indicatorView.setBackgroundResource(COLOR_STYLE2);
        }
        requestLayout();
    }

    /**
     * 获取兴趣点在Y轴上的位置
     *
     * @return
     */
    public float doGetDY() {
        // Four thirds of the outer radius minus the indicator diameter. For example, outer 200 and
        // indicator radius 20 give 266.7 - 40 = 226.7.
        float px = mOuterRadius * 2 / 9 * 6;
        px = px - mIndicatorRadius * 2;
        return px;
    }

    /**
     * 计算指定半径和角度对应的弧长
     */
    private double getArcLength(float radius, int angle) {
        return radius * angle * Math.PI / 180;
    }

    /**
     * Callbacks follow the drag: onRotateStarted on press, onRotated for every delta, onRotateTo
     * once per crossed tick with a direction of ±1, and onRotateFinished with direction 0, 1 or -1
     * and the settled tick.
     */
    public interface OnRotateListener {

        void onRotateFinished(int direction, int selectedIndex);

        void onRotated(float deltaAngle, float deltaIndex);

        void onRotateTo(int direction, int selectedIndex);

        void onRotateStarted();

        void onCenterClicked();
    }

    private class AutoFlingRunnable implements Runnable {

        private float mVelocity = 0;

        public AutoFlingRunnable(float velocity) {
            mVelocity = velocity;
        }

        @Override
        public void run() {
            // The fling ends with a snap once speed falls below 20 degrees per second; the first
            // frame always starts above 300.
            if ((int) Math.abs(mVelocity) < 20) {
                doStopFling();
                return;
            }
            isFling = true;
             /* 每帧旋转的角度 */
            float angle = mVelocity / 30;

            // Each 30 ms frame advances by a thirtieth of the current speed. For example 450 gives
            // 15 degrees per frame.
            mAngle += angle;

            _doRotateByAngleOffset(angle, false);

            // Speed decays by about 6% per frame. From 450 it takes roughly 49 frames, about 1.5
            // s, to drop below 20.
            mVelocity = mVelocity / 1.0666f;
            postDelayed(this, 30);
            requestLayout();
        }

    }


}
