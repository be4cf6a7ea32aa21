package com.cyrator.timeeggs.galaxy.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;

/**
 * Base for the app's fragments, the fragment side of absBaseActivity: progress circle, the common
 * toast for a response, a permission handler, and child fragments placed into containers of this
 * fragment's own layout. The progress view may stay null, and the helper checks for that.
 */
public abstract class absBaseFragment extends Fragment {
  private static final String TAG = "absBaseFragment";

  // 进度圈（可以为空）
  protected ProgressBar mProgressView;
  // 权限处理
  public PermissionHandler permissionHandler;

  /**
   * PermissionHandler asks through the activity; absBaseActivity passes the result on here.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (permissionHandler != null) {
      Log.d(TAG, "onRequestPermissionsResult: requestCode" + requestCode);
      permissionHandler.doFinish(requestCode);
    }
  }

  // 进度圈设置
  protected void showProgress(final boolean show) {
    // Same fade as absBaseActivity.showProgress; the final visibility is applied when it ends.
    if (mProgressView != null && isAdded()) {
      int shortAnimTime = getResources().getInteger(
          android.R.integer.config_shortAnimTime);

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

  // 仅用于统一处理返回结果
  protected void doSimpleResponse(JTResponse response) {
    // A fragment no longer attached has no context for the toast.
    if (getActivity() == null) {
      return;
    }
    if (response.success) {
      Toast.makeText(getActivity(), getString(R.string.success_action), Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(getActivity(), getString(R.string.error_action), Toast.LENGTH_SHORT).show();
    }
  }

  // 向Fragment内增加子Fragment（容器在本Fragment的布局中）
  protected void replaceFragment(int containerID, Fragment fragment) {
    if (fragment != null) {
      FragmentManager fragmentManager = getChildFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // 替换会首先删除现有的
      transaction.replace(containerID, fragment);
      transaction.commit();
    }
  }

  // 同上，带淡入淡出动画
  protected void replaceFragment_animation(int containerID, Fragment fragment) {
    if (fragment != null) {
      FragmentManager fragmentManager = getChildFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
      transaction.replace(containerID, fragment);
      transaction.commit();
    }
  }

  // 增加子Fragment，不删除容器中已有的
  protected void addChildFragment(int containerID, Fragment fragment) {
    if (fragment != null) {
      FragmentManager fragmentManager = getChildFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(containerID, fragment);
      transaction.commit();
    }
  }
}
