/*
 * Robolectric tests build each toy screen with setup(), act on its views by id, and check either
 * the view state or the intents that Robolectric records instead of launching. Lottie and the
 * first web view are checked on one screen each. The index pages are chained: openTime starts the
 * centre page from the logo exactly as the app does, and tap clicks a circle there and checks the
 * shared-element names in the transition options of the page it opens. await from ServerTest polls
 * a condition for work that finishes later, such as loading an animation.
 */
package com.cyrator.timeeggs.galaxy.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.cyrator.timeeggs.galaxy.ServerTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.airbnb.lottie.LottieAnimationView;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.toy.ToyLottieActivity;
import com.cyrator.timeeggs.galaxy.toy.ToyWebViewActivity;
import com.cyrator.timeeggs.galaxy.toy.index.IndexLocationActivity;
import com.cyrator.timeeggs.galaxy.toy.index.IndexLogoActivity;
import com.cyrator.timeeggs.galaxy.toy.index.IndexPeopleActivity;
import com.cyrator.timeeggs.galaxy.toy.index.IndexTimeActivity;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Arrays;

/** The small screens in toy/: Lottie, the web view, the index circles. */
@RunWith(RobolectricTestRunner.class)
public class ToyTest {

    @Test
    public void lottieTogglesBetweenItsTwoSegments() {
        ToyLottieActivity toy = Robolectric.buildActivity(ToyLottieActivity.class).setup().get();
        LottieAnimationView likes = toy.findViewById(R.id.test_likes);
        // The composition loads asynchronously, so the test waits for it; without it the clicks
        // would have no animation to play.
        await(() -> likes.getComposition() != null);
        likes.performClick();
        assertTrue(likes.isAnimating());
        // The first click plays the segment that ends at frame 20, and the second plays the one
        // that starts there. Frame 20 is the boundary the two assertions share.
        assertTrue(likes.getFrame() <= 20);
        likes.performClick();
        assertTrue(likes.isAnimating());
        assertTrue(likes.getFrame() >= 20);
    }

    @Test
    public void webViewLoadsTheLocalEarthAndTheServerPageOfTheSetting() throws Exception {
        ToyWebViewActivity toy = Robolectric.buildActivity(ToyWebViewActivity.class).setup().get();
        WebView earth = toy.findViewById(R.id.webview_earth);
        // Robolectric's WebView renders nothing; its shadow only records the URL last passed to
        // it, which is what is compared here.
        assertEquals("file:///android_asset/index.html", shadowOf(earth).getLastLoadedUrl());
        WebView page = toy.findViewById(R.id.webview_map);
        String url = shadowOf(page).getLastLoadedUrl();
        // The map page is the configured toy web base plus a path and a userid query, with the id
        // pinned to 121.
        assertEquals(GalaxyApplication.getToyWebURL() + "test?userid=121", url);
        // This also pins the base itself, so changing the configured base fails here and not only
        // in the line above.
        assertTrue(url.startsWith("https://127.0.0.1:18443/"));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The client callbacks are called by hand because no page really loads. onPageFinished is
        // expected to show a toast with exactly this text.
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
        assertEquals("加载结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoFlingsAndHasAnExplodeExit() {
        IndexLogoActivity logo = Robolectric.buildActivity(IndexLogoActivity.class).setup().get();
        // Content transitions are needed on the window for the Explode exit transition to run when
        // the next page starts with scene options.
        assertTrue(logo.getWindow().hasFeature(Window.FEATURE_CONTENT_TRANSITIONS));
        assertTrue(logo.getWindow().getExitTransition() instanceof android.transition.Explode);
        // This click has no assertion; it only checks that the fling runs without throwing.
        logo.findViewById(R.id.logo).performClick();
    }

    /** The centre page opened from the logo, as startActivityFromLogo does. */
    static IndexTimeActivity openTime() {
        IndexLogoActivity logo = Robolectric.buildActivity(IndexLogoActivity.class).setup().get();
        IndexTimeActivity.startActivityFromLogo(logo);
        // The centre page is started from the logo activity, so the intent is read from the logo's
        // shadow and not the application's. Building the page from that intent hands it whatever
        // extras were set.
        Intent intent = shadowOf(logo).getNextStartedActivity();
        return Robolectric.buildActivity(IndexTimeActivity.class, intent).setup().get();
    }

    /** Taps a circle of the centre page and returns the page it opens, with the shared circles it names. */
    static ShadowActivity.IntentForResult tap(IndexTimeActivity time, int circle, String... sharedNames) {
        time.findViewById(circle).performClick();
        // The shadow records the request and pops it here, so each tap must be read right after
        // its click.
        ShadowActivity.IntentForResult next = shadowOf(time).getNextStartedActivityForResult();
        // options is the bundle given to startActivityForResult. Rebuilding it with
        // ActivityOptions exposes the shared element names, which are compared as an ordered list.
        List<String> shared = ActivityOptions.fromBundle(next.options).getSceneTransitionInfo().getSharedElementNames();
        assertEquals(Arrays.asList(sharedNames), shared);
        return next;
    }

    @Test
    public void timeCentresItsCircleBetweenPeopleAboveAndLocationBelow() {
        IndexTimeActivity time = openTime();
        View centre = time.findViewById(R.id.circleview_time);
        // The centre circle is expected to be sized by the same DialogUtil ratio call, with 0.8 of
        // the screen width.
        assertEquals(DialogUtil.getScreenWidth(time, 0.8f), centre.getLayoutParams().width);
        assertEquals(0f, centre.getTranslationY(), 0f);
        // People sits above the centre (negative Y offset) and location sits below it (positive).
        assertTrue(time.findViewById(R.id.circleview_people).getTranslationY() < 0);
        assertTrue(time.findViewById(R.id.circleview_location).getTranslationY() > 0);
    }

    @Test
    public void peopleOpensWithTheSharedCirclesAndClosesOnTheTimeCircle() {
        IndexTimeActivity time = openTime();
        // From people the shared names are people then time; location at 122 reverses that order.
        Intent intent = tap(time, R.id.circleview_people, "index:page:people", "index:page:time").intent;
        IndexPeopleActivity people = Robolectric.buildActivity(IndexPeopleActivity.class, intent).setup().get();
        View circle = people.findViewById(R.id.circleview_people);
        // On its own page the people circle uses the 0.7 ratio, smaller than the 0.8 centre.
        assertEquals(DialogUtil.getScreenWidth(people, 0.7f), circle.getLayoutParams().width);
        assertEquals("index:page:people", circle.getTransitionName());
        View back = people.findViewById(R.id.circleview_time);
        // Here the time circle sits below; on the location page it sits above. In both cases
        // clicking it finishes the page.
        assertTrue(back.getTranslationY() > 0);
        back.performClick();
        assertTrue(people.isFinishing());
    }

    @Test
    public void locationOpensWithTheSharedCirclesAndClosesOnTheTimeCircle() {
        IndexTimeActivity time = openTime();
        Intent intent = tap(time, R.id.circleview_location, "index:page:time", "index:page:location").intent;
        IndexLocationActivity location = Robolectric.buildActivity(IndexLocationActivity.class, intent).setup().get();
        assertEquals("index:page:location", location.findViewById(R.id.circleview_location).getTransitionName());
        View back = location.findViewById(R.id.circleview_time);
        assertTrue(back.getTranslationY() < 0);
        back.performClick();
        assertTrue(location.isFinishing());
    }
}
