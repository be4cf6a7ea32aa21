/*
 * Host of the photo creation wizard. It opens the photo picker for a new egg, then shows the
 * photo step (title, text, visibility) and the step that takes the place and time from the
 * photos, and posts the egg as NewCreatTimeggActivity does.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TEGCreateEggPhotoFragment;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TEGCreatePhotoTimeLocationFragment;
import com.cyrator.timeeggs.galaxy.timeegg.fragment.TegCreateBaseFragment;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

import java.util.ArrayList;

public class NewCreatPhotoTimeggActivity extends NewCreatTimeggActivity {

    /**
     * Same request code (619) and result as NewCreatTimeggActivity.
     */
    public static void startActivity(Context context, JTTimeegg aTimeegg) {
        Intent intent = new Intent(context, NewCreatPhotoTimeggActivity.class);
        intent.putExtra("NewTimeegg", aTimeegg);
        startForResult(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo step has no pickers of its own, so an egg without photos starts with the
        // album. The answer comes back as 21793.
        if (savedInstanceState == null && !mTimeegg.getFirstBag().hasLocalPhoto()) {
            permissionHandler = MediaUtil.openClbumWithPermissionvoid(this,
                    mTimeegg.getFirstBag().getPhotoesLocalPath(), true);
        }
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_new_creat_photo_timegg;
    }

    @Override
    protected int getStepCount() {
        return 2;
    }

    /**
     * Steps: photos with title, text and visibility; then place and time from the photos.
     */
    @Override
    protected TegCreateBaseFragment newStepFragment(int step, JTTimeegg timeegg) {
        if (step == 1) {
            return TEGCreatePhotoTimeLocationFragment.newInstance(timeegg);
        }
        return TEGCreateEggPhotoFragment.newInstance(timeegg);
    }

    /**
     * The picked photos go into the egg's first bag, and the photo step is shown again from it.
     * A cancelled pick leaves the egg as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 21793 || resultCode == RESULT_CANCELED || data == null || mStep != 0) {
            return;
        }
        ArrayList<String> pathList = (ArrayList<String>) data.getSerializableExtra("intent_img_list_select");
        if (pathList == null) {
            return;
        }
        // Keeps what was already typed in the photo step.
        if (mCurrentFragment != null && mCurrentFragment.getView() != null) {
            mTimeegg = mCurrentFragment.doFinishNext();
        }
        JTTimebag bag = mTimeegg.getFirstBag();
        bag.setPhotoesLocalPathEmpty();
        bag.setVideoLocalPathEmpty();
        bag.setPhotoesLocalPath(pathList);
        showStep(0);
    }
}
