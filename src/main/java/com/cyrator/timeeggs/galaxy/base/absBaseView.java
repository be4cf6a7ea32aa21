/*
 * Base FrameLayout for circular layouts. It keeps a center point that is recomputed from the
 * current size on every measure, layout and draw pass and shifted down by mCenterYOffset. Helpers
 * place children around that center, or on another view's center, and draw circles and arcs around
 * it. onLayoutAlignByAngle, onDrawArc and getAngle all take 0 degrees at 12 o'clock, growing
 * clockwise, so an angle from a touch can feed placement and drawing directly. The center is fresh
 * only after super in those passes, so subclasses call the helpers there.
 */
package com.cyrator.timeeggs.galaxy.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public abstract class absBaseView extends FrameLayout {
  private static final String TAG = "absBaseView";
  // 上下文
  protected Context mContext;

  // 中心点坐标
  protected float mCenterX, mCenterY;
  /**
   * Added to the center Y in every pass, so positive values move the center down; setCenterYOffset
   * takes effect on the next measure, layout or draw.
   */
  protected float mCenterYOffset; // 竖向上偏移量

  public absBaseView(@NonNull Context context) {
    super(context);
    mContext = context;
    mCenterYOffset = 0f;
  }

  public absBaseView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    mCenterYOffset = 0f;
  }

  public absBaseView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mContext = context;
    mCenterYOffset = 0f;
  }

  public absBaseView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    mContext = context;
    mCenterYOffset = 0f;
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // 测量时重新计算中心点
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    Log.d(TAG, "onMeasure: ");
    // Integer division drops the half pixel; for example, a measured width of 301 gives a center X
    // of 150.
    mCenterX = (int) getMeasuredWidth()/2;
    mCenterY = (int) getMeasuredHeight()/2;

    mCenterY += mCenterYOffset;
  }

  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // 布局时重新计算中心点
    super.onLayout(changed, left, top, right, bottom);


    Log.d(TAG, "onLayout: " + "changed:" + changed + "." + "left:" + left + "." + "top:" + top + "." + "right:" + right + "." + "bottom:" + bottom + ".");

    // Uses the final size from layout, which can differ from the measured size when the parent
    // assigns another one.
    mCenterX = (int) getWidth() / 2;
    mCenterY = (int) getHeight() / 2;

    mCenterY += mCenterYOffset;

  }

  /**
   * ViewGroup skips onDraw unless a background is set or setWillNotDraw(false) is called, so
   * subclasses that draw here need one of the two.
   */
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    Log.d(TAG, "onDraw: ");
    mCenterX = (int) getWidth() / 2;
    mCenterY = (int) getHeight() / 2;
    mCenterY += mCenterYOffset;

  }

  // 左边距，上边距是依据中心到左右和上下边的距离加减
  // angle ，从12点钟方向起顺时针度数
  protected void onLayoutAlignByAngle(View view, float angle, float distance_center) {

    int view_width = view.getWidth();
    int view_heigh = view.getHeight();
    // 换算中心点坐标，左和上角坐标；
    // 按照角度，进行处理
    int addMarginLeft,addMarginTop;
    // For example, with center (200,300), angle 0, distance 100 and a 40x20 view: left = 200 + 0 -
    // 20 = 180 and top = 300 - 100 - 10 = 190, which puts the view's center 100 px straight above
    // the center.
    addMarginLeft = (int) (mCenterX + (distance_center * Math.sin((angle * Math.PI)/180.0))) - view_width/2;
    addMarginTop = (int) (mCenterY - (distance_center * Math.cos((angle * Math.PI)/180.0))) - view_heigh/2;

    // layout() sets the bounds directly and keeps the view's current size; a later FrameLayout
    // layout pass would place the child again, so this belongs after super.onLayout.
    view.layout(addMarginLeft,
            addMarginTop,
            addMarginLeft + view_width,
            addMarginTop + view_heigh);

  }


  protected void onLayoutAlignCenter(View view){
    if (view != null){
      int addMarginLeft, addMarginTop;
      addMarginLeft = (int) mCenterX - (view.getWidth()/2);
      addMarginTop = (int) mCenterY - (view.getHeight()/2);

      view.layout(addMarginLeft,
              addMarginTop,
              addMarginLeft + view.getWidth(),
              addMarginTop + view.getHeight());
    }
  }


  protected void onLayoutAlignCenterX(View view){
    if (view != null){
      int addMarginLeft, addMarginTop;
      addMarginLeft = (int) mCenterX - (view.getWidth()/2);
      // Keeps the current top, so only the horizontal position changes.
      addMarginTop = view.getTop();

      view.layout(addMarginLeft,
              addMarginTop,
              addMarginLeft + view.getWidth(),
              addMarginTop + view.getHeight());
    }
  }

  // 把 view 的中心对齐到 r_view 的中心
  protected void onLayoutAlignViewCenter(View r_view , View view){
    if (r_view != null && view != null) {
      int addMarginLeft, addMarginTop;
      // r_view's left and top are relative to its own parent, so the result lines up only when
      // both views share a parent.
      addMarginLeft = r_view.getLeft() + r_view.getWidth() / 2 - (view.getWidth() / 2);
      addMarginTop = r_view.getTop() + r_view.getHeight() / 2 - (view.getHeight() / 2);

      view.layout(addMarginLeft,
              addMarginTop,
              addMarginLeft + view.getWidth(),
              addMarginTop + view.getHeight());
    }
  }

  protected void onDrawCircle(Canvas canvas, float radius, int color, int width){
    // Defaults to STROKE, which draws a ring rather than a disc.
    onDrawCircle(canvas, radius, color, width, Paint.Style.STROKE);
  }

  // style FILL draws a disc, STROKE a ring.
  protected void onDrawCircle(Canvas canvas, float radius, int color, int width, Paint.Style style){
    if (canvas != null){
      Paint mPaint = new Paint();
      mPaint.setAntiAlias(true);
      mPaint.setStyle(style);
      mPaint.setStrokeWidth(width);
      // color is a color resource id resolved through getResources().getColor, not an ARGB value;
      // width is the stroke width in pixels and matters only for STROKE.
      mPaint.setColor(getResources().getColor(color));

      canvas.drawCircle(mCenterX, mCenterY,
              radius, mPaint);
    }
  }


  protected void onDrawArc(Canvas canvas, float radius, int color,int width,
                        float startAngle, float sweepAngle){
    /**
     * drawArc(RectF oval,
     *          float startAngle,
     *          float sweepAngle,
     *          boolean useCenter,  // 连接到椭圆中心
     *          Paint paint)
     * */
    if(canvas != null){
      Paint mPaint = new Paint();
      mPaint.setAntiAlias(true);
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setStrokeWidth(width);
      mPaint.setColor(getResources().getColor(color));

      // The oval is the square of side 2 * radius around the current center, so the arc lies on
      // the same circle onDrawCircle would draw.
      RectF rectF = new RectF(mCenterX - radius,
              mCenterY - radius,
              mCenterX + radius,
              mCenterY + radius);
      // 起始角从12点钟方向算起
      canvas.drawArc(rectF, startAngle - 90f, sweepAngle,
              false, mPaint);

    }


  }




// 把角度规整到 0 ~ 360
public float fixAngle(float angle){
    float tmpAngle = angle;
    // Adding 3600 before the remainder gives 0 up to 360 for any angle above -3600; for example,
    // -30 becomes 3570 and then 330. Java's % keeps the sign, so -4000 gives -40.
    tmpAngle = 3600 + tmpAngle;
    return tmpAngle % 360;
  }


  public float getAngle(float xTouch , float yTouch){
    // Offsets are measured from the center in screen pixels, where y grows downward.
    double x = xTouch - mCenterX;
    double y = yTouch - mCenterY;

    // Touch 返回的是现在的坐标，首先换算为相对圆心的坐标
    double angle = Math.atan2(y,x);
    // in radians
    float returnValue = (float) ((180 * angle) / Math.PI);
    // these are angles in rectangular coordinates
    // in Android they are upside down so 90 is up and -90 is down
    // 3点钟方向为0，所有需要把3点钟方向转为 12点钟方向
    // 1. 把所有负值都转为 0 ~ 360；
    if(returnValue < 0){
      returnValue = returnValue + 360;
    }
    // 2. 都向 12 点钟方向堆叠成  0  ~ 90  ~ 180     ~360
    returnValue = (90 + returnValue) % 360;
    Log.d(TAG, "getAngle: "
            + "[y:" + y +"]"
            + "[x:" + x +"]"
            + "[angle:" + returnValue + "]");
    // Traced cases: a touch straight above gives atan2 -90, then 270, then (90 + 270) % 360 = 0;
    // right gives 0 then 90; below gives 90 then 180; left gives 180 then 270. The result runs
    // clockwise from 12 o'clock in the range 0 up to 360.
    return returnValue;
  }

  // 打印宽度和高度，用于调试界面使用
  public void doPrintWH(View view) {
    // A null argument logs this view itself.
    if (view == null){
      view = this;
    }
    Log.d(TAG, "view:" + view.getClass());
    Log.d(TAG, "getMeasuredWidth:" + view.getMeasuredWidth());
    Log.d(TAG, "getMeasuredHeight:" + view.getMeasuredHeight());
    Log.d(TAG, "getWidth:" + view.getWidth());
    Log.d(TAG, "getHeight:" + view.getHeight());
    Log.d(TAG, "getLeft:" + view.getLeft());
    Log.d(TAG, "getTop:" + view.getTop());

  }

  public void setCenterYOffset(float offset_y){
    mCenterYOffset = offset_y;
  }

}
