/*
 * Host of the creation wizard. It shows the step fragments one after another (content, place,
 * time, mood, activity type), takes the JTTimeegg each step hands back, and at the end posts it
 * with CreateTimeEggTask, or with AddBagTask when the place step picked one of the user's own eggs
 * (the egg then carries that egg's access token).
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.base.FragmentNextActivity;
import com.cyrator.timeeggs.galaxy.common.Listener.OnNoDoubleClickListener;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TEGCreateEggFragment;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TEGCreateMapFragment;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TEGCreateMoodsFragment;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TEGCreateTimeFragment;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TEGCreateTypeFragment;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TegCreateBaseFragment;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

public class NewCreatTimeggActivity extends FragmentNextActivity {

    private static final String TAG = "NewCreatTimeggActivity";

    /**
     * The egg the steps edit. Each step gets it through newInstance and hands it back from
     * doFinishNext, which is what is kept here.
     */
    protected JTTimeegg mTimeegg;
    // 当前步骤
    protected int mStep = 0;
    protected TegCreateBaseFragment mCurrentFragment;

    private FloatingActionButton mBtnNext;

    private TimeeggBL.CreateTimeEggTask mCreateTEGTask = null;
    private TimeeggBL.AddBagTask mAddBagTask = null;

    /**
     * As TEGCreateActivity: an Activity caller gets request code 619 back, with the posted egg
     * under "NewTimeegg" when the result is RESULT_OK.
     */
    public static void startActivity(Context context, JTTimeegg aTimeegg) {
        Intent intent = new Intent(context, NewCreatTimeggActivity.class);
        intent.putExtra("NewTimeegg", aTimeegg);
        startForResult(context, intent);
    }

    protected static void startForResult(Context context, Intent intent) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 619);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayout());

        mBtnNext = (FloatingActionButton) findViewById(R.id.fab_next);
        mBtnNext.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                switchFragmentNext();
            }
        });

        if (savedInstanceState != null) {
            mTimeegg = (JTTimeegg) savedInstanceState.getSerializable("NewTimeeggOnSave");
            mStep = savedInstanceState.getInt("StepOnSave", 0);
        } else {
            mTimeegg = (JTTimeegg) getIntent().getSerializableExtra("NewTimeegg");
        }
        if (mTimeegg == null) mTimeegg = new JTTimeegg();

        // After a restore the fragment manager has already put the step back in its container.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (restored instanceof TegCreateBaseFragment) {
            mCurrentFragment = (TegCreateBaseFragment) restored;
            updateBtnNext();
        } else {
            showStep(mStep);
        }
    }

    protected int getContentLayout() {
        return R.layout.activity_new_creat_timegg;
    }

    protected int getStepCount() {
        return 5;
    }

    /**
     * Steps: content and visibility, place (or an existing egg to add to), time, mood, activity
     * type.
     */
    protected TegCreateBaseFragment newStepFragment(int step, JTTimeegg timeegg) {
        switch (step) {
            case 1:
                return TEGCreateMapFragment.newInstance(timeegg);
            case 2:
                return TEGCreateTimeFragment.newInstance(timeegg);
            case 3:
                return TEGCreateMoodsFragment.newInstance(timeegg);
            case 4:
                return TEGCreateTypeFragment.newInstance(timeegg);
            default:
                return TEGCreateEggFragment.newInstance(timeegg);
        }
    }

    protected void showStep(int step) {
        mStep = step;
        mCurrentFragment = newStepFragment(step, mTimeegg);
        replaceFragment(R.id.fragment_container, mCurrentFragment);
        updateBtnNext();
    }

    private void updateBtnNext() {
        // The first step moves on through its own publish buttons.
        mBtnNext.setVisibility(mStep == 0 ? View.GONE : View.VISIBLE);
        if (mStep + 1 < getStepCount()) {
            mBtnNext.setImageResource(android.R.drawable.ic_media_next);
        } else {
            mBtnNext.setImageResource(android.R.drawable.ic_menu_send);
        }
    }

    /**
     * Called by the steps (publish buttons, the existing-egg dialog) and by the next button: keeps
     * the egg the current step hands back, then shows the next step, or posts after the last one.
     */
    @Override
    public void switchFragmentNext() {
        // While a post is running the steps stay as they are.
        if (mCurrentFragment == null || mCreateTEGTask != null || mAddBagTask != null) {
            return;
        }
        mTimeegg = mCurrentFragment.doFinishNext();
        if (mStep + 1 < getStepCount()) {
            showStep(mStep + 1);
        } else {
            attemptPost();
        }
    }

    /**
     * The step may use back itself (the map closes its search); otherwise back goes one step back,
     * and on the first step asks before dropping the egg.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentFragment != null && mCurrentFragment.onBackPressed()) {
            return;
        }
        if (mStep > 0) {
            showStep(mStep - 1);
        } else {
            clickedBtnBackup();
        }
    }

    private void clickedBtnBackup() {
        DialogUtil.showDiscardAlert(this, getString(R.string.message_createteg_abort_title),
                getString(R.string.message_createteg_abort_desc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }, null);
    }

    /**
     * The steps start their pickers (302, 21793, 621) through this activity, so the answer goes to
     * the step showing, which is the one that asked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCurrentFragment != null) {
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * absBaseActivity answers the handler kept on this activity (the map sets it there); a step's
     * pickers keep theirs in the fragment, which gets the answer too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mCurrentFragment != null) {
            mCurrentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("NewTimeeggOnSave", mTimeegg);
        outState.putInt("StepOnSave", mStep);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Running posts are cancelled so their callbacks do not touch a destroyed activity.
        if (mCreateTEGTask != null && !mCreateTEGTask.isCancelled()) {
            mCreateTEGTask.cancel(true);
        }
        if (mAddBagTask != null && !mAddBagTask.isCancelled()) {
            mAddBagTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Posts the collected egg: a bag for the existing egg whose token the place step copied, or a
     * new egg. A new egg needs a place, as in TEGCreateActivity.
     */
    private void attemptPost() {
        if (mCreateTEGTask != null || mAddBagTask != null) {
            return;
        }

        boolean isAddBag = !TextUtils.isEmpty(mTimeegg.getAccess_token());
        if (!isAddBag && mTimeegg.isNonGPS()) {
            //GPS 坐标有问题,显示错误
            Toast.makeText(this, getString(R.string.error_locate_faild), Toast.LENGTH_SHORT).show();
            return;
        }
        // A step can leave the time empty (the photo step's custom time row before a date is
        // picked); the egg then gets the current time.
        if (TextUtils.isEmpty(mTimeegg.getFormatTg_time())) {
            mTimeegg.setFormatTg_time(DateUtil.getToday());
        }

        //显示进度提示
        this.progressDialog = DialogUtil.showDialogProgress(this);

        if (isAddBag) {
            UMENGUtil.onEventByUMENT_ADDBAG(this);
            // The content step's text and media and the time step's time become the new bag.
            JTTimebag bag = mTimeegg.getFirstBag();
            bag.setContent(mTimeegg.getDescription());
            bag.setMoods(mTimeegg.getMoods());
            String bagTime = mTimeegg.getFormatTg_time();
            if (bagTime.length() < 16) {
                bagTime += " 00:00";
            }
            bag.setTimebag_time(DateUtil.covertDateToSeconds(bagTime, "yyyy-MM-dd HH:mm"));

            mAddBagTask = new TimeeggBL.AddBagTask(bag, mTimeegg.getAccess_token());
            mAddBagTask.setCallback(new MyAddBagListner());
            mAddBagTask.execute((Void) null);
        } else {
            UMENGUtil.onEventByUMENT_ADDTEG(this);
            mCreateTEGTask = new TimeeggBL.CreateTimeEggTask(mTimeegg);
            mCreateTEGTask.setCallback(new MyTimeeggCreateListner());
            mCreateTEGTask.execute((Void) null);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The egg goes back to the caller as TEGCreateActivity returns it.
     */
    private void finishWithEgg() {
        Intent intent = new Intent();
        intent.putExtra("NewTimeegg", mTimeegg);
        setResult(RESULT_OK, intent);
        finish();
    }

    class MyTimeeggCreateListner implements JTCallbackListener {

        @Override
        public void onFinish(JTResponse response) {
            // Cleared first so that a failed creation can be posted again.
            mCreateTEGTask = null;
            if (response.success) {
                //创建成功的情况下,获取 json 中的 tg_id, access_token
                int aTEGID = Util.getInt(response.data, "tg_id", 0);
                String aTEGtoken = Util.getString(response.data, "access_token", "");
                mTimeegg.setTg_id(aTEGID);
                mTimeegg.setAccess_token(aTEGtoken);
                Log.d(TAG, "CREATEATEG:TEGID: " + aTEGID);

                Toast.makeText(NewCreatTimeggActivity.this, getString(R.string.success_createteg),
                        Toast.LENGTH_LONG).show();
                JTLocalBroadcastHelper.sendBrodcast_TEGCreated(mTimeegg);
                finishWithEgg();
            } else {
                dismissProgress();
                String msg = getString(R.string.error_createteg);
                // Server code and message are appended only in debug builds.
                if (GalaxyApplication.isDebug) {
                    msg += " [" + response.code + "]" + response.msg;
                }
                Toast.makeText(NewCreatTimeggActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            mCreateTEGTask = null;
            dismissProgress();
        }
    }

    class MyAddBagListner implements JTCallbackListener {

        @Override
        public void onFinish(JTResponse response) {
            mAddBagTask = null;
            if (response.success) {
                // bg_id and bag_token are only logged, as in TEGAddBagActivity.
                Log.d(TAG, "add a Bag:" + "bagid: " + Util.getInt(response.data, "bg_id", 0));
                Log.d(TAG, "add a Bag:" + "bagtoken: " + Util.getString(response.data, "bag_token", ""));

                Toast.makeText(NewCreatTimeggActivity.this, getString(R.string.success_addbag),
                        Toast.LENGTH_LONG).show();
                finishWithEgg();
            } else {
                dismissProgress();
                String msg = getString(R.string.error_addbag);
                if (GalaxyApplication.isDebug) {
                    msg += " [" + response.code + "]" + response.msg;
                }
                Toast.makeText(NewCreatTimeggActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancelled(JTResponse response) {
            mAddBagTask = null;
            dismissProgress();
        }
    }
}
