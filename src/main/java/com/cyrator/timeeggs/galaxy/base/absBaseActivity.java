/*
 * Shared base for the app's screens. It logs each lifecycle step, registers with
 * ActivityCollector, drives an optional spinner and error text view that subclasses assign, hides
 * the keyboard on taps outside a focused EditText, and swaps fragments. errMsg carries state
 * across recreation: onSaveInstanceState stores it, onRestoreInstanceState reads it back, and
 * onResume shows it again, since onResume runs after the restore. A progress dialog that is open
 * at save time is rebuilt on restore and dismissed in onDestroy. Permission results go to
 * permissionHandler and are also forwarded to absBaseFragment children.
 */
package com.cyrator.timeeggs.galaxy.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.ActivityCollector;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;

public abstract class absBaseActivity extends AppCompatActivity {
  private static final String TAG = "absBaseActivity";

  // 页面上布局
  // 进度圈（可以为空）
  protected ProgressBar mProgressView;
  // 错误提示框（可以为空）
  protected TextView mErrorMsgView;
  // Debug信息点击区域（可以为空）
  protected View mDebugView;
  // 错误信息
  public String errMsg = "";
  // 其他
  public AlertDialog progressDialog;
  /**
   * Optional; when set, it receives the request code of every permission result this activity
   * gets.
   */
  public PermissionHandler permissionHandler;
  // 当前Activity自身，供内部类和回调使用
  protected Activity mContext;
  protected void onCreate(Bundle savedInstanceState) {
    mContext = this;
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate: " + this.getClass().getSimpleName() + "Thread id is : " + Thread.currentThread());
    // 管理程序中的Activity
    ActivityCollector.addActivity(this);
  }

  // Activity 变为可见
  protected void onStart() {
    super.onStart();
    Log.d(TAG, "onStart: " + this.getClass().getSimpleName());
  }

  protected void onResume() {
    super.onResume();
    Log.d(TAG, "onResume: " + this.getClass().getSimpleName());

    // Because this runs after onRestoreInstanceState, a message saved before recreation reappears
    // once the views exist; an empty string leaves the error view as it is.
    if (!(errMsg.isEmpty())){
      showErrMsg(errMsg);
    }
  }

  // Activity 离开前台
  protected void onPause() {
    super.onPause();
    Log.d(TAG, "onPause: " + this.getClass().getSimpleName());
  }

  // Activity 不再可见
  protected void onStop() {
    super.onStop();
    Log.d(TAG, "onStop: " + this.getClass().getSimpleName());
  }

  protected void onDestroy() {
    // Teardown unregisters from ActivityCollector and dismisses any open progress dialog, so the
    // dialog window does not outlive the activity.
    super.onDestroy();
    Log.d(TAG, "onDestroy: " + this.getClass().getSimpleName());
    Log.d(TAG, "Thread id is : " + Thread.currentThread());

    // 管理程序中的Activity
    ActivityCollector.removeActivity(this);

    // 关闭遮罩
    if (progressDialog != null)
      progressDialog.dismiss();
  }

  protected void onRestart() {
    super.onRestart();
    Log.d(TAG, "onRestart: " + this.getClass().getSimpleName());
  }

  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Log.d(TAG, "onSaveInstanceState: " + this.getClass().getSimpleName());

    // 保存现场，供后面恢复
    outState.putString("ErrMsg", errMsg);
    // Only the presence of the "ProgressDialog" key matters; the stored text is never parsed.
    if (progressDialog != null) {
      outState.putString("ProgressDialog", progressDialog.toString());
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    Log.d(TAG, "onRestoreInstanceState: " + this.getClass().getSimpleName());

    // 恢复现场信息
    errMsg = savedInstanceState.getString("ErrMsg");
    // A non-null value means a dialog was showing at save time, so DialogUtil.showDialogProgress
    // builds a fresh one; the old dialog object is not carried over.
    String strDialog = savedInstanceState.getString("ProgressDialog");
    if (strDialog != null) {
      progressDialog = DialogUtil.showDialogProgress(this);
    }
    return;
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode, data);
    Log.d(TAG, "onActivityResult: requestCode" + requestCode);
    Log.d(TAG, "onActivityResult: resultCode" + resultCode);
    // Results are only logged here; subclasses override this method to act on them.
    if (data == null){
      Log.d(TAG, "onActivityResult: data == null");
    }


  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  // The activity's own handler gets only the request code; the fragments get the result as well.
  if (permissionHandler != null){
    Log.d(TAG, "onRequestPermissionsResult: requestCode");

    permissionHandler.doFinish(requestCode);
  }
  // 片段通过本 Activity 申请权限，结果也转给它们
  for (Fragment f : getSupportFragmentManager().getFragments()) {
    // Only fragments that extend absBaseFragment get the result; other fragments in the support
    // manager are skipped, and child fragments nested inside them are not visited.
    if (f instanceof absBaseFragment) f.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}

  // 进度圈设置
  protected void showProgress(final boolean show) {
    // With no mProgressView the call does nothing, so screens without a spinner can call it
    // freely.
    if (mProgressView != null) {
      int shortAnimTime = getResources().getInteger(
          android.R.integer.config_shortAnimTime);

      // The view must be visible before a fade-in, or the alpha change would not show; on a
      // fade-out it stays visible until onAnimationEnd sets it to GONE.
      if (show) mProgressView.setVisibility(View.VISIBLE);
      mProgressView.animate().setDuration(shortAnimTime)
          .alpha(show ? 1 : 0)
          .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
          });
    }
  }

  // 布局根视图是否为系统栏留出位置，在 setContentView 之后调用
  protected void setFitSystemWindow(boolean fit) {
    // Child 0 of android.R.id.content is the root inflated by setContentView; before that call it
    // is null and nothing changes.
    View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    if (root != null) {
      root.setFitsSystemWindows(fit);
    }
  }

  // 浮动按钮上的文字；这里的布局没有带文字的浮动按钮，文字作为页面标题
  protected void setFabText(String text) {
    setTitle(text);
  }

  // 置错误消息框
  protected void showErrMsg(final String msg) {
    if (mErrorMsgView != null) {
      mErrorMsgView.setText(msg);
      // Null or empty text hides the box so it takes no space; any other text shows it.
      if (TextUtils.isEmpty(msg)) {
        mErrorMsgView.setVisibility(View.GONE);
      } else {
        mErrorMsgView.setVisibility(View.VISIBLE);
      }
    }
  }

  // 仅用于统一处理返回结果
  protected void doSimpleResponse(JTResponse response) {
    // Only a toast results: success_action when response.success is true, error_action otherwise;
    // no other field of the response is read.
    if (response.success) {
      Toast.makeText(getBaseContext(), getString(R.string.success_action), Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(getBaseContext(), getString(R.string.error_action), Toast.LENGTH_SHORT).show();
    }
  }

  // 点击编辑框外任意区域时隐藏键盘
  public boolean dispatchTouchEvent(MotionEvent ev){
    // Only ACTION_DOWN is checked, so one tap hides the keyboard once; the event always goes on to
    // super, so the tapped view still receives the touch.
    if (ev.getAction() == MotionEvent.ACTION_DOWN){
      // 获取当前焦点视图
      View v = getCurrentFocus();
      // 决定是否需要隐藏键盘
      if (isShouldHideSoftKeyBoard(v,ev)){
        // 隐藏键盘
        hideSoftKeyBoard(v.getWindowToken());
      }

    }
    return super.dispatchTouchEvent(ev);
  }

  // 根据 EditText 所在坐标来说明是否隐藏键盘
  public boolean isShouldHideSoftKeyBoard(View view, MotionEvent event){
    // 当前视图是EditText吗？
    if (view != null && (view instanceof EditText)){
      // True only when the focused view is an EditText and the touch falls outside it, as
      // DialogUtil.isClickedInMe judges; a null or non-EditText focus returns false.
      return  !(DialogUtil.isClickedInMe(view, event));
    }

    // 如果焦点不是EditText则忽略
    return false;
  }

  // 隐藏键盘
  protected void hideSoftKeyBoard(IBinder token) {
    // 获取InputMethodManager对象
    if (token != null) {
      // A null token, as when nothing has focus, skips the call; HIDE_NOT_ALWAYS leaves open a
      // keyboard that was shown with SHOW_FORCED.
      InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS);
    }

  }

  // 键盘是否弹出：窗口可见区域比屏幕矮出四分之一以上
  protected boolean isSoftKeyBoardShowing() {
    View decorView = getWindow().getDecorView();
    Rect visible = new Rect();
    decorView.getWindowVisibleDisplayFrame(visible);
    int screenHeight = decorView.getRootView().getHeight();
    // For example, a 1920 px root with visible.bottom 1100 gives 1920 - 1100 = 820, which is more
    // than 480, so the keyboard counts as showing; a gap of a quarter or less, such as a
    // navigation bar, counts as hidden.
    return screenHeight - visible.bottom > screenHeight / 4;
  }


 // 当网络出现故障时，通过此处来提示
  private void showNewworkUnavailableMsg() {
    Toast.makeText(this, getString(R.string.error_network_faild), Toast.LENGTH_SHORT).show();
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean value;
    switch (item.getItemId()) {
      // android.R.id.home is the action bar's up button; returning true marks the item handled,
      // and any other id goes to super.
      case android.R.id.home:
        // 结束Activity , 返回到上一个Activity
        finish();
        value = true;
        break;

      default:
        value = super.onOptionsItemSelected(item);

    }

    return value;

  }


  // 向Activity内增加Fragment

  protected void replaceFragment(int containerID, Fragment fragment){
    // A null fragment is ignored. commit() only schedules the transaction, so the fragment is
    // attached later on the main thread; committing after onSaveInstanceState throws
    // IllegalStateException.
    if (fragment != null){
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // 替换会首先删除现有的
      transaction.replace(containerID, fragment);

      transaction.commit();
    }

  }
}
