/*
 * Hosts the app's main screen: after passing the splash and login checks, it builds a toolbar, a
 * bottom navigation bar and a floating add button, and swaps tab fragments in one container. Tab
 * fragments live in the FragmentManager under string tags and are shown or hidden rather than
 * recreated, and mCurrentFragmentTag records which one is visible. The profile and message
 * fragments are rebuilt when the logged-in user id no longer matches the id they were created
 * with, and onResume checks this each time the screen returns. Local broadcasts registered in
 * onCreate and released in onDestroy refresh the city view, the settings red dot and the message
 * badge, or finish this screen and start HomeActivity on logout.
 */
package com.cyrator.timeeggs.galaxy.home;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.common.ActivityCollector;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.db.IMMessageDBHelper;
import com.cyrator.timeeggs.galaxy.home.fragment.DiscoveryCardviewFragment;
import com.cyrator.timeeggs.galaxy.home.fragment.DiscoveryCityMapviewFragment;
import com.cyrator.timeeggs.galaxy.home.fragment.DiscoveryListviewFragment;
import com.cyrator.timeeggs.galaxy.home.fragment.DiscoveryMapviewFragment;
import com.cyrator.timeeggs.galaxy.home.fragment.UserprofileFragment;
import com.cyrator.timeeggs.galaxy.mattmsg.IMUserListFragment;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;
import com.cyrator.timeeggs.galaxy.settings.SettingsActivity;
import com.cyrator.timeeggs.galaxy.splash.SplashActivity;
import com.cyrator.timeeggs.galaxy.timeegg.TEGCreateActivity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;
import com.cyrator.timeeggs.galaxy.user.LoginActivity;
import com.cyrator.timeeggs.galaxy.user.model.CurrentDataInfo;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

import java.lang.reflect.Field;

public class Home2Activity extends absBaseActivity {

    private static final String TAG = "HomeActivity";
    private static final String KEY_CURRENT_FRAGMENT_TAG = "currentFragmentTag";

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, Home2Activity.class));
    }

    /**
     * Set in onCreate after the login checks. The item listener and the badge code read it, so
     * they must not run before setContentView has happened.
     */
    private BottomNavigationView navigation;
    private ActionBar mActionBar;

    /**
     * Armed by the first back press and cleared on resume or on any tab tap, so exiting takes two
     * back presses with no tab change or trip away in between.
     */
    private boolean pressTwiceExit = false;

    /**
     * Every tab fragment is added to this one container; switching tabs only changes which of them
     * is visible.
     */
    private final int mFramgmentContainer = R.id.fragment_container;
    private final String tag_card = "card";
    private final String tag_me = "me";
    private final String tag_msg = "msg";
    private final String tag_mapcity = "mapcity";


    /**
     * Tag shown when the screen is first created, and used whenever handlerFragment is given null.
     */
    private final String tag_default = tag_card;

    private final String tag_map = "map";
    private final String tag_list = "list";

    // bottom navigation index of the message tab
    final int POSITION_MSG = 3;

    /**
     * Created only after both early-exit checks in onCreate pass, so onDestroy must test it for
     * null when the activity finished early.
     */
    private MainActivityHelper mainHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If this returns false for the splash key, the user is sent to the splash and this
        // activity ends before any layout, helper or receiver exists; onDestroy copes because
        // those fields are still null.
        if (!CurrentDataInfo.getSplashPlayed("KEY_SPLASH_2018914")) {
            SplashActivity.startActivity(this);
            finish();
            return;
        }

        // 1. load user
        CurrentUser.loginFromPref();
        // Login state is restored from preferences first, so this check sees a user saved by an
        // earlier session.
        if (!CurrentUser.isLogin()) {
            LoginActivity.startActivity(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_home2);

        // 2. handler
        mainHelper = new MainActivityHelper(this);
        // The helper starts its event, timer and location work here; onDestroy stops it through
        // doDestory.
        mainHelper.doStartEvent();
        mainHelper.doStartTimerTask();
        mainHelper.doStartLocation();


        // 3. init actionbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setTitle("");
        }

        // 4. init navigation
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Both tweaks write private fields of the support library by reflection. They need the bar
        // already found, because its menu view is read as child 0.
        disableShiftingMode(navigation);
        disableItemScale(navigation);
        // Wires the floating add button; creating an item needs a non-anonymous user and granted
        // map permissions.
        this._init_addTEGLayout();

        // handler default fragment
        if (savedInstanceState != null) {
            mCurrentFragmentTag = savedInstanceState.getString(KEY_CURRENT_FRAGMENT_TAG);
        }
        handlerFragment(tag_default);

        // 5. local broadcast
        this._onCreate_init_localBroadcast();

    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CURRENT_FRAGMENT_TAG, mCurrentFragmentTag);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);

        // 1. check user
        if (!CurrentUser.isLogin()) {
            // goto login
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // 2. handler from outside
        pressTwiceExit = false;
        // The helper receives permissionHandler, which this class sets only when the add button is
        // tapped.
        mainHelper.showInfoFromOutside(permissionHandler);

        // Each call returns at once unless its tag matches. It rebuilds the fragment only if the
        // stored user id differs from CurrentUser.userID, so a user switch made while away shows
        // up on return.
        doUpdateUserprofileFragment(tag_me);
        doUpdateMsgFragment(tag_msg);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {

        // Receivers are released before the helper and before super, so no broadcast reaches a
        // half torn-down activity.
        this._onDestory_localBroadcast();
        if (mainHelper != null) {
            mainHelper.doDestory();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A second press while armed closes every activity tracked by ActivityCollector, not just
        // this one.
        if (pressTwiceExit) {
            ActivityCollector.finishAll();
        } else {
            pressTwiceExit = true;
            Toast.makeText(this, getString(R.string.message_presstwicetoexit), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        MenuItem viewItem = menu.findItem(R.id.nav_menu_settings);
        // The settings item uses a custom action view with a red dot, so its taps arrive through
        // this click listener rather than onOptionsItemSelected.
        DialogUtil.doActionViewInit_reddot(viewItem, R.raw.gear, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.startActivity(Home2Activity.this);
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        MenuItem viewItem = menu.findItem(R.id.nav_menu_settings);
        // updateBadge calls invalidateOptionsMenu, which brings the menu back here. The dot shows
        // when the stored version count is 1 or more and hides at 0.
        DialogUtil.doActionViewUpdate_reddot(viewItem, CurrentDataInfo.getCountAPPVersion() >= 1);

        if (CurrentUser.isAnonymous()) {
            return super.onPrepareOptionsMenu(menu);
        } else {
            return super.onPrepareOptionsMenu(menu);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tag of the fragment on screen; null until the first handlerFragment call, unless restored
     * from saved state. The update helpers and the address receiver compare against it.
     */
    private String mCurrentFragmentTag = null;

    /**
     * Example: with the card tab on screen, handlerFragment("me") hides the card fragment, finds
     * or creates the profile fragment, commits, records "me" as current, then lets
     * doUpdateUserprofileFragment check its user id.
     */
    private void handlerFragment(String tag) {
        Log.d(TAG, "handlerFragment: " + tag);
        // A null tag falls back to the card tab.
        if (tag == null)
            tag = tag_default;

        String oldTag = mCurrentFragmentTag;
        // Reselecting the visible tab skips the transaction but still lets the profile or message
        // tab rebuild for a changed user.
        if (oldTag != null && oldTag.equalsIgnoreCase(tag)) {
            doUpdateUserprofileFragment(tag);
            doUpdateMsgFragment(tag);
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // 1. hide old fragment
        if (oldTag != null) {
            // The old fragment is hidden, not removed, so its state survives until it is shown
            // again.
            Fragment oldFragment = fragmentManager.findFragmentByTag(oldTag);
            if (oldFragment != null) {
                fragmentTransaction.hide(oldFragment);
            }
        }

        // 2. show new fragment
        Fragment targetFragment = fragmentManager.findFragmentByTag(tag);
        // On the first visit the fragment is created and added under its tag, so later lookups by
        // tag find it. A tag that initFragment does not know gives null, nothing is added, and the
        // old fragment is still hidden.
        if (targetFragment == null) {
            targetFragment = initFragment(tag);
            if (targetFragment != null) {
                fragmentTransaction.add(mFramgmentContainer, targetFragment, tag);
                fragmentTransaction.show(targetFragment);
            }
        } else {
            fragmentTransaction.show(targetFragment);
        }

        // commit runs the transaction later on the main thread, so a fragment added here is
        // usually not yet found by tag in the update calls below. Those calls then return early,
        // and the new fragment was already built with the current user.
        fragmentTransaction.commit();

        // 3. refresh content
        mCurrentFragmentTag = tag;

        doUpdateUserprofileFragment(tag);
        doUpdateMsgFragment(tag);
    }

    /**
     * Maps a tag to a new fragment, ignoring case. The profile and message fragments take the user
     * id at creation, and the update methods compare against that id later.
     */
    private Fragment initFragment(String tag) {

        if (tag.equalsIgnoreCase(tag_list)) {
            return DiscoveryListviewFragment.newInstance();
        } else if (tag.equalsIgnoreCase(tag_map)) {
            return DiscoveryMapviewFragment.newInstance();
        } else if (tag.equalsIgnoreCase(tag_mapcity)) {
            return DiscoveryCityMapviewFragment.newInstance();
        } else if (tag.equalsIgnoreCase(tag_msg)) {
            return IMUserListFragment.newInstance(CurrentUser.userID);
        } else if (tag.equalsIgnoreCase(tag_card)) {
            return DiscoveryCardviewFragment.newInstance();
        } else if (tag.equalsIgnoreCase(tag_me)) {
            return UserprofileFragment.newInstance(CurrentUser.userID, CurrentUser.userName, CurrentUser.imgUrl, null);
        }
        return null;
    }

    private void doUpdateMsgFragment(String tag) {
        Log.d(TAG, "doUpdateMsgFragment: ");
        // Only the message tab is handled; any other tag leaves the fragments untouched. The cast
        // below relies on the msg tag only ever holding an IMUserListFragment.
        if (!tag.equalsIgnoreCase(tag_msg))
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        IMUserListFragment targetFragment = (IMUserListFragment) fragmentManager.findFragmentByTag(tag);
        if (targetFragment == null) {
            return;
        }
        // The same user id means the list is current. A different id swaps in a fresh fragment
        // under the same tag, kept hidden unless the message tab is the one on screen.
        if (targetFragment.getUserID() == CurrentUser.userID) {
            return;
        }

        IMUserListFragment newFragment = IMUserListFragment.newInstance(CurrentUser.userID);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(targetFragment);
        fragmentTransaction.add(mFramgmentContainer, newFragment, tag);
        // mCurrentFragmentTag is non-null here, because a fragment with this tag exists only after
        // handlerFragment has run.
        if (mCurrentFragmentTag.equalsIgnoreCase(tag)) {
            fragmentTransaction.show(newFragment);
        } else {
            fragmentTransaction.hide(newFragment);
        }
        fragmentTransaction.commit();

    }

    private void doUpdateUserprofileFragment(String tag) {
        Log.d(TAG, "doUpdateUserprofileFragment: ");
        if (!tag.equalsIgnoreCase(tag_me))
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        UserprofileFragment targetFragment = (UserprofileFragment) fragmentManager.findFragmentByTag(tag);
        if (targetFragment == null) {
            return;
        }
        // Mirrors doUpdateMsgFragment for the profile tab. When the stored id no longer matches,
        // the fragment is rebuilt with the current id, name and image.
        if (targetFragment.getUserid() == CurrentUser.userID) {
            return;
        }

        UserprofileFragment newFragment = UserprofileFragment.newInstance(CurrentUser.userID, CurrentUser.userName, CurrentUser.imgUrl, null);


        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(targetFragment);
        fragmentTransaction.add(mFramgmentContainer, newFragment, tag);
        if (mCurrentFragmentTag.equalsIgnoreCase(tag)) {
            fragmentTransaction.show(newFragment);
        } else {
            fragmentTransaction.hide(newFragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * Called from the version-check, system-message and IM broadcasts. It first invalidates the
     * options menu so the settings dot is recomputed. It then adds unread notices and unread IM
     * messages for the message tab badge: for example, 2 notices plus 3 messages gives 5, and any
     * total above 0 shows the badge.
     */
    private void updateBadge() {
        invalidateOptionsMenu();

        int countNotice = CurrentUser.getCountUnreadMsg();
        int countMsg = IMMessageDBHelper.getUnreadMsg(-1);

        int count = countNotice + countMsg;
        doUpdageDotBadgeView(POSITION_MSG, count > 0, count);

    }

    /* define local broadcast */
    private LocalBroadcastManager localBroadcastManager;


    private BroadcastReceiver localReceiver_addressChanged;
    private BroadcastReceiver localReceiver_appVersionChecked;
    private BroadcastReceiver localReceiver_logout;

    private BroadcastReceiver localReceiver_sysmsg;
    private BroadcastReceiver localReceiver_immsg;

    /**
     * Registers receivers on the app-local broadcast manager. The address, version and logout
     * receivers are registered for every user. The system-message and IM receivers are skipped for
     * anonymous users, which leaves those fields null.
     */
    private void _onCreate_init_localBroadcast() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // 1. receive address changed
        localReceiver_addressChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives null, and the broadcast is then ignored.
                JTGeoLocation address = (JTGeoLocation) intent.getSerializableExtra("MyAddress");
                if (address != null) {

                    String hashAddress = address.getCity();
                    Boolean isCityChanged = CurrentDataInfo.setCurrentCity(hashAddress);
                    // setCurrentCity reports whether the stored city changed. The city map view is
                    // refreshed only then, and only while that tab is on screen.
                    if (isCityChanged && mCurrentFragmentTag.equalsIgnoreCase(tag_mapcity)) {
                        doUpdateCurrentCity();
                    }

                    Log.d(TAG, "currentCity:" + hashAddress);
                }

            }
        };
        localBroadcastManager.registerReceiver(localReceiver_addressChanged, JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.MYADDRESS_CHANGED"));


        // 3. last check APPVersion
        localReceiver_appVersionChecked = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                updateBadge();

            }
        };
        localBroadcastManager.registerReceiver(localReceiver_appVersionChecked, JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.APPVERSION_CHECKED"));


        localReceiver_logout = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The helper's logout runs first, then this screen finishes and HomeActivity
                // starts. onDestroy later unregisters this receiver along with the others.
                mainHelper.doLogoutFromMainActivity();

                finish();
                HomeActivity.startActivity(Home2Activity.this);
            }
        };
        localBroadcastManager.registerReceiver(localReceiver_logout, JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.LOGOUT"));


        // Anonymous users return here, so the two unread-count receivers below are never
        // registered and their fields stay null for onDestroy's checks.
        if (CurrentUser.isAnonymous()) {
            return;
        }
        // receive sysmsg
        localReceiver_sysmsg = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                updateBadge();
            }
        };
        localBroadcastManager.registerReceiver(localReceiver_sysmsg, JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.RECEIEVE_SYSMESSAG"));

        // 4. message sync
        localReceiver_immsg = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                updateBadge();
            }
        };
        localBroadcastManager.registerReceiver(localReceiver_immsg, JTLocalBroadcastHelper.getFilter("com.cyrator.timeeggs.galaxy.UPDATESTATUS_IMMESSAG"));


    }

    /**
     * Each receiver is tested for null because onCreate may have returned early, after the splash,
     * login or anonymous check, before creating it. Only receivers that exist are unregistered.
     */
    private void _onDestory_localBroadcast() {

        if (localBroadcastManager != null) {
            if (localReceiver_addressChanged != null)
                localBroadcastManager.unregisterReceiver(localReceiver_addressChanged);
            if (localReceiver_appVersionChecked != null)
                localBroadcastManager.unregisterReceiver(localReceiver_appVersionChecked);
            if (localReceiver_logout != null)
                localBroadcastManager.unregisterReceiver(localReceiver_logout);

            if (localReceiver_sysmsg != null)
                localBroadcastManager.unregisterReceiver(localReceiver_sysmsg);
            if (localReceiver_immsg != null)
                localBroadcastManager.unregisterReceiver(localReceiver_immsg);


        }
    }

    /**
     * Every tab tap clears the back-press flag. Tapping the item that is already selected returns
     * false and changes nothing. Any other known item switches the fragment and sets the toolbar
     * title, and returning true marks it selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            pressTwiceExit = false;
            if (navigation.getSelectedItemId() == item.getItemId())
                return false;

            switch (item.getItemId()) {
                case R.id.navigation_square:
                    handlerFragment(tag_card);
                    doUpdateUITitle("");
                    return true;
                case R.id.navigation_me:
                    handlerFragment(tag_me);
                    doUpdateUITitle(getString(R.string.title_activity_myprofile));
                    return true;
                case R.id.navigation_nearby:
                    // The city map tab sets its title through doUpdateCurrentCity rather than from
                    // a fixed string.
                    handlerFragment(tag_mapcity);
                    doUpdateCurrentCity();
                    return true;
                case R.id.navigation_msg:
                    handlerFragment(tag_msg);
                    doUpdateUITitle(getString(R.string.title_activity_messagecenter));
                    return true;
                default:
                    break;
            }
            return false;
        }
    };

    private void _init_addTEGLayout() {
        View vAdd = findViewById(R.id.fab_add);
        vAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Anonymous users are sent to login instead of creating an item. Others get a new
                // PermissionHandler stored in the field that onResume later passes to the helper.
                // Creation starts only from onGranted.
                if (CurrentUser.isAnonymous()) {
                    LoginActivity.startActivity(Home2Activity.this);
                    return;
                } else {
                    // handler permission
                    permissionHandler = new PermissionHandler(Home2Activity.this,
                            new PermissionHandler.CallbackListener() {
                                @Override
                                public void onGranted() {
                                    doGotoCreateTEG();
                                }
                            });
                    permissionHandler.checkForMap();
                }
            }
        });
    }

    private void doGotoCreateTEG() {
        TEGCreateActivity.startActivity(Home2Activity.this, MainActivityHelper.getEmptyNewTimeegg());
    }

    /**
     * Turns off the shifting animation by writing false into the menu view's private mShiftingMode
     * field. It then re-sets each item's checked state so the items lay out again with the new
     * flag. If the field is absent, the exception is printed and the bar keeps its default
     * behaviour.
     */
    @SuppressLint(value = "RestrictedApi")
    public static void disableShiftingMode(BottomNavigationView navView) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navView.getChildAt(0);

        try {
            Field shiftingMode = BottomNavigationMenuView.class.getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the selected and unselected labels the same size and keeps icons from moving on
     * selection, by reading and writing private fields of every item view. A missing field stops
     * the loop and leaves the remaining items as they were.
     */
    @SuppressLint(value = "RestrictedApi")
    public static void disableItemScale(BottomNavigationView navView) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navView.getChildAt(0);

        try {
            Field largeLabel = BottomNavigationItemView.class.getDeclaredField("mLargeLabel");
            Field smallLabel = BottomNavigationItemView.class.getDeclaredField("mSmallLabel");
            Field shiftAmount = BottomNavigationItemView.class.getDeclaredField("mShiftAmount");
            Field scaleUpFactor = BottomNavigationItemView.class.getDeclaredField("mScaleUpFactor");
            Field scaleDownFactor = BottomNavigationItemView.class.getDeclaredField("mScaleDownFactor");
            smallLabel.setAccessible(true);
            largeLabel.setAccessible(true);
            shiftAmount.setAccessible(true);
            scaleUpFactor.setAccessible(true);
            scaleDownFactor.setAccessible(true);
            float scaledDensity = navView.getResources().getDisplayMetrics().scaledDensity;
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                TextView large = (TextView) largeLabel.get(item);
                //noinspection RestrictedApi
                TextView small = (TextView) smallLabel.get(item);
                // The large label gets the small label's size converted to sp plus 0.5. For
                // example, 24 px at scaledDensity 2.0 gives 12.5 sp, passed to setTextSize, which
                // takes sp.
                float textSize = small.getTextSize() / scaledDensity + 0.5f;
                large.setTextSize(textSize);
                // Zero shift and scale factors of 1.0 keep the items in place and unscaled when
                // one is selected.
                shiftAmount.set(item, 0);
                scaleUpFactor.set(item, 1.0f);
                scaleDownFactor.set(item, 1.0f);

                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The badge view is found by its "badge" tag on the item at index. It is inflated and added
     * only the first time it must be shown, and after that only its visibility changes.
     */
    private void doUpdageDotBadgeView(int index, boolean visibility, int count) {

        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigation.getChildAt(0);
        BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(index);

        View badge = itemView.findViewWithTag("badge");
        // With visibility false and no badge yet, nothing is inflated.
        if (badge == null) {
            if (!visibility)
                return;
            badge = LayoutInflater.from(this)
                    .inflate(R.layout.badge_vnv, menuView, false);
            badge.setTag("badge");
            itemView.addView(badge);
        }
        if (!visibility) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the toolbar title, and does nothing when there is no action bar.
     */
    private void doUpdateUITitle(String title) {
        if (mActionBar != null)
            mActionBar.setTitle(title);
    }

    /**
     * The city tab's title is the current city.
     */
    private void doUpdateCurrentCity() {
        doUpdateUITitle(CurrentDataInfo.getCurrentCity());
    }
}
