/*
 * The conversation list screen: a toolbar over IMUserListFragment for the logged-in user. Opened
 * from the message button of the home screen and from the offline-message notification.
 */
package com.cyrator.timeeggs.galaxy.mattmsg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

public class IMUserListActivity extends absBaseActivity {
    private static final String TAG = "IMUserListActivity";

    /**
     * Built from the application context (for a notification), hence FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent getStartIntent() {
        Intent intent = new Intent(GalaxyApplication.getContext(), IMUserListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, IMUserListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imuser_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_messagecenter));
        }
        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            replaceFragment(R.id.imuser_list_container, IMUserListFragment.newInstance(CurrentUser.userID));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
    }
}
