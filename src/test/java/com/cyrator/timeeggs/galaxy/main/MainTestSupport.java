/*
 * Static helpers shared by the main-package tests: the Robolectric application, granted
 * permissions, an egg created on the server through the app's own create task, a listener for
 * map-marker broadcasts, and a way to find and run started service intents. markerTokens must be
 * called before the code under test broadcasts, because its receiver only sees events sent after
 * it registers. startedService consumes the shadow's queue of started services, so intents it
 * skips are gone for later calls. runService drives AppIntentService through create and
 * startCommand itself, so a queued start only runs when a test calls it.
 */
package com.cyrator.timeeggs.galaxy.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.common.AppIntentService;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the tests of MainActivity, its service and its helpers share. */
final class MainTestSupport {
    /**
     * The private constructor leaves the class as a holder of static helpers only.
     */
    private MainTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantAll() {
        // Granting these on the shadow application makes the app's permission checks pass, so no
        // request dialog appears.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Creates an egg through the app's CreateTimeEggTask and returns its access token. */
    static String createEgg(String title, boolean isPublic) throws Exception {
        // ServerTest.run executes the task and returns its JTResponse; a failed create stops the
        // test here with the server's message instead of reaching the token lookup.
        JTResponse created = ServerTest.run(new TimeeggBL.CreateTimeEggTask(egg(title, isPublic)));
        if (!created.success) throw new AssertionError(created.msg);
        return created.data.getString("access_token");
    }

    /**
     * Every field is fixed except the title and the public flag, so eggs from different calls
     * share one Shanghai point and one first bag.
     */
    static JTTimeegg egg(String title, boolean isPublic) {
        JTTimeegg egg = new JTTimeegg();
        egg.setTitle(title);
        egg.setDescription("a walk");
        egg.setTg_time("2018-09-14");
        egg.setLatitude("31.23");
        egg.setLongitude("121.47");
        egg.setLocation("here");
        egg.setCity("上海市");
        egg.setCountry("中国");
        egg.setPublic(isPublic);
        JTTimebag bag = new JTTimebag();
        bag.setContent("first visit");
        egg.setFirstBag(bag);
        return egg;
    }

    /** Collects the tokens of the egg markers the map puts down (its MAP_ATEGMARKER_ADDED events). */
    static List<String> markerTokens() {
        final List<String> tokens = new ArrayList<>();
        // The receiver stays registered, so the returned list keeps growing as later markers are
        // added.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra("TEGToken"));
            }
        }, JTLocalBroadcastHelper.getFilter(JTLocalBroadcastHelper.ACTION_ID_MAP_ATEGMARKER_ADDED));
        return tokens;
    }

    /** The service intents started so far with the given action (the app's startService calls). */
    static Intent startedService(String action) {
        Intent intent;
        // Each call to getNextStartedService removes the intent it returns, so non-matching
        // intents seen before the match are dropped; null means the queue ran out without a match.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** Runs an intent through AppIntentService as the system would (its worker thread). */
    static void runService(Intent intent) {
        // Flags 0 and start id 1 are passed, as for a first start of the service.
        Robolectric.buildService(AppIntentService.class, intent).create().startCommand(0, 1);
    }
}
