package com.cyrator.timeeggs.galaxy.main;

import static com.cyrator.timeeggs.galaxy.main.MainTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.MainActivity;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.ServerTest;
import com.cyrator.timeeggs.galaxy.common.fragment.UserFilterFragment;
import com.cyrator.timeeggs.galaxy.common.view.CircleDragView;
import com.cyrator.timeeggs.galaxy.timeegg.TEGDetailActivity;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.UserCitylineActivity;
import com.cyrator.timeeggs.galaxy.user.model.JTUser;
import com.cyrator.timeeggs.galaxy.user.model.JTUserExt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** MainActivity's dial ring: turn to a user, see their bags as rings and cards, open a bag's egg and the user's city line. */
public class DialRingTest extends ServerTest {

    /** Turns the dial by the given degrees along its ring, slowly enough not to fling. */
    static void turn(CircleDragView dial, float degrees) throws InterruptedException {
        float cx = ReflectionHelpers.getField(dial, "mCenterX");
        float cy = ReflectionHelpers.getField(dial, "mCenterY");
        float r = ReflectionHelpers.getField(dial, "mMiddleRadius");
        long down = SystemClock.uptimeMillis();
        for (int step = 0, steps = 5; step <= steps; step++) {
            double a = Math.toRadians(degrees * step / steps);
            int action = step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            dial.dispatchTouchEvent(MotionEvent.obtain(down, down, action,
                    (float) (cx + r * Math.sin(a)), (float) (cy - r * Math.cos(a)), 0));
        }
        Thread.sleep(250);
        double a = Math.toRadians(degrees);
        dial.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP,
                (float) (cx + r * Math.sin(a)), (float) (cy - r * Math.cos(a)), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the screen as the display would, then runs the layout that drawing asked for. */
    static void draw(View root) {
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A dial user as MainActivity hands them over: the egg's owner, with that egg as their latest. */
    static JTUserExt userOf(ArrayList<Object> eggs, String token) {
        for (Object o : eggs) {
            JTTimeegg egg = (JTTimeegg) o;
            if (token.equals(egg.getAccess_token())) {
                JTUserExt user = new JTUserExt(egg.getUser());
                user.setLastestTEG(egg);
                return user;
            }
        }
        throw new AssertionError(token);
    }

    static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void turnToAUserSeeTheirBagsAndOpenThem() throws Exception {
        grantAll();
        int friend = signupAndLogin("13700000301");
        String friendsEgg = createEgg("friend's egg", true);
        signupAndLogin("13700000302");
        String myEgg = createEgg("my egg", true);
        List<String> markers = markerTokens();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> markers.contains(friendsEgg) && markers.contains(myEgg));

        main.findViewById(R.id.fab_ring).performClick();
        View ring = main.findViewById(R.id.user_filter_container);
        assertEquals(View.VISIBLE, ring.getVisibility());
        // The AMap map draws nothing here, so it finds no markers on screen: the dial gets the users of
        // the loaded eggs as MainActivity hands over the map's screen users (one per user, latest egg).
        ArrayList<Object> eggs = runList(new TimeeggBL.GetPublicTimeEggListTask(friend));
        ArrayList<JTUser> users = new ArrayList<>();
        users.add(userOf(eggs, friendsEgg));
        users.add(userOf(eggs, myEgg));
        UserFilterFragment dial = (UserFilterFragment) main.getSupportFragmentManager().findFragmentById(R.id.user_filter_container);
        dial.doSetUserList(users);
        shadowOf(Looper.getMainLooper()).idle();
        CircleDragView knob = ring.findViewById(R.id.circleDragView);

        // the dial starts past the last user (an arrow); two steps back show the friend, whose bags come on
        // release as annual rings, which set the radius of the bag cards when they are drawn
        turn(knob, -65);
        assertTrue(shows(knob, users.get(0).getUsername()));
        ViewGroup cards = ring.findViewById(R.id.bag_list_view);
        await(() -> {
            draw(ring);
            return shows(cards, "a walk");
        });

        // a turn within the bag ring brings the current card forward: tapping it opens the bag's egg
        turn(knob, 10);
        cards.getChildAt(4).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(TEGDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(friendsEgg, detail.getStringExtra("Token"));

        // the dial's centre opens the user's city line
        float cx = ReflectionHelpers.getField(knob, "mCenterX");
        float cy = ReflectionHelpers.getField(knob, "mCenterY");
        long t = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx, cy, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent line = shadowOf(main).getNextStartedActivity();
        assertEquals(UserCitylineActivity.class.getName(), line.getComponent().getClassName());
        assertEquals(friendsEgg, ((JTTimeegg) line.getSerializableExtra("Timeegg")).getAccess_token());
    }
}
