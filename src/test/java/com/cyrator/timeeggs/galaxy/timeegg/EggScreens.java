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
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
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

    static File photo() throws Exception {
        File photo = File.createTempFile("pic", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        return photo;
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
        JTTimeegg egg = new JTTimeegg();
        egg.setTitle(title);
        egg.setDescription("on the bund");
        egg.setTg_time("2018-09-14 10:30");
        egg.setLatitude("31.23");
        egg.setLongitude("121.47");
        egg.setLocation("外滩");
        egg.setCity("上海市");
        egg.setCountry("中国");
        egg.setPublic(isPublic);
        JTTimebag bag = new JTTimebag();
        ArrayList<String> photos = new ArrayList<>();
        photos.add(photo().getPath());
        bag.setPhotoesLocalPath(photos);
        egg.setFirstBag(bag);
        return egg;
    }
}
