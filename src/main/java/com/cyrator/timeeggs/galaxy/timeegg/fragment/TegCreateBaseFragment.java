/*
 * Base for the creation-step fragments. Subclasses assign mRootView and mContext, then call
 * initBtnClose, which sends the close button to the activity's back handling. doFinishNext must
 * return the edited egg, while doFinishClose and onBackPressed default to doing nothing and
 * returning false.
 */
package com.cyrator.timeeggs.galaxy.timeegg.fragment;

import android.app.Activity;
import android.view.View;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseFragment;
import com.cyrator.timeeggs.galaxy.common.Listener.OnNoDoubleClickListener;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

public abstract class TegCreateBaseFragment extends absBaseFragment {
    protected View mRootView;
    protected Activity mContext;

    //事件返回
    public void doFinishClose() {
    }

    //事件成功
    public abstract JTTimeegg doFinishNext();

    //返回键
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Must run after mRootView and mContext are set. Layouts without a btn_close view are skipped.
     */
    protected void initBtnClose() {
        View btn = mRootView.findViewById(R.id.btn_close);
        if (btn != null) {
            btn.setOnClickListener(new OnNoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View view) {
                    mContext.onBackPressed();
                }
            });
        }
    }
}
