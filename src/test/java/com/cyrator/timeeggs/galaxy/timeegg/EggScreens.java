package com.cyrator.timeeggs.galaxy.timeegg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.bl.EggBLTest;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Helpers shared by the egg screen tests: a caller screen, permissions, a photo, broadcasts. */
abstract class EggScreens extends ServerTest {

    static void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** The screen that opens another one for a result, as MainActivity does. */
    static FragmentActivity caller() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The album's answer to the screen's photo picker: the photo at path, as if picked. */
    static void albumPicked(Activity screen, String path) {
        ArrayList<String> picked = new ArrayList<>();
        picked.add(path);
        // (MediaUtil's picker answers through createPendingResult, which Robolectric does not give)
        shadowOf(screen).callOnActivityResult(21793, Activity.RESULT_OK, new Intent().putExtra("intent_img_list_select", picked));
    }

    /** A local broadcast listener: the intents received under action. */
    static List<Intent> listen(String action) {
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    /** An egg in Shanghai with one photo, as the create screen sends it. */
    static JTTimeegg newEgg(String title, boolean isPublic) throws Exception {
        JTTimeegg egg = EggBLTest.newEgg(title, isPublic);
        egg.setTg_time("2018-09-14 10:30");
        return egg;
    }
}
