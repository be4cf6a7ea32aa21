/*
 * Drives the form for composing a new time egg: title, description, date, public or private flag,
 * photos or a video, and a location. The JTTimeegg in mTimeegg is the shared draft. onPause copies
 * the form into it, onResume copies it back into the views, and onSaveInstanceState stores it
 * across recreation. Location comes from three places: the AMap client when the egg has no usable
 * GPS, the map picker, or a photo's coordinates after the user confirms. A GeoBaidu reverse lookup
 * then fills in country, city and address. Submitting runs CreateTimeEggTask, and on success the
 * egg is broadcast and returned to the caller with RESULT_OK.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.MainActivity;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.common.JTLocalBroadcastHelper;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.map.location.GeoBaidu;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.network.NetworkStateHandler;
import com.cyrator.timeeggs.galaxy.permission.PermissionHandler;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTGeoLocation;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;

/**
 * Photos and a video are never kept together: picking a video empties the photo list, and adding
 * photos clears the video path. The local receivers registered in onCreate must stay paired with
 * the unregister calls in onDestroy.
 */
public class TEGCreateActivity extends absBaseActivity {

    private static final String TAG = "TEGCreateActivity";
    private ImageButton mBtnTakeGPS;
    private ImageButton mBtnChoosePhoto;
    private ImageButton mBtnChooseVideo;
    private ImageButton mBtnLocker;
    private TextView mTextLocker;
    private EditText mTegDate;
    private ImageButton mBtnChooseDate;
    private EditText mTegDesc;

    /**
     * The one draft every step reads and writes; it is never null after onCreate or
     * onRestoreInstanceState.
     */
    private JTTimeegg mTimeegg;
    private TextView mTegLocation = null;
    private EditText mTegTitle;
    /**
     * Toggled by the locker button and reloaded from mTimeegg in each onResume, so the egg's flag
     * wins after a pause.
     */
    private boolean isPublic = true;
    /**
     * Paths in the order they were picked; the preview's 1-based photo_index refers to this order.
     */
    private ArrayList<String> selectedPhotoPath = new ArrayList<>();
    /**
     * An empty string means no video is chosen.
     */
    private String selectedVideoPath = "";
    private BroadcastReceiver localReceiver_photo, localReceiver_video;
    private LocalBroadcastManager localBroadcastManager;

    private NetworkStateHandler.NetworkConnectReceiver mNetworkConnectReceiver;

    /**
     * Non-null only while an upload runs; attemptCreateTEG returns early in that case, which
     * blocks double submission.
     */
    private TimeeggBL.CreateTimeEggTask mCreateTEGTask = null;
    /**
     * Holds at most one reverse-address lookup; a new lookup cancels the running one first.
     */
    private GeoBaidu.QueryLocationTask task_querylocation = null;

    /**
     * The context must be a FragmentActivity or the cast throws. The caller gets the created egg
     * back in onActivityResult under request code 619.
     */
    public static void startActivity(Context context, JTTimeegg aTimeegg) {
        Intent intent = new Intent(context, TEGCreateActivity.class);
        intent.putExtra("NewTimeegg", aTimeegg);
        ((FragmentActivity) context).startActivityForResult(intent, 619);
    }

    /**
     * Same as startActivity, which already starts for result 619.
     */
    public static void startActivityForResult(Context context, JTTimeegg aTimeegg) {
        startActivity(context, aTimeegg);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tegcreate);
        // When the network reconnects the address lookup is retried; queryAddress does nothing
        // once a city is known.
        mNetworkConnectReceiver = NetworkStateHandler.getReceiver(this, new NetworkStateHandler.ReConnected() {
            @Override
            public void onReConnected() {
                //网络变化的对应处理
                queryAddress();
            }
        });
        // Set up the form.

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //显示后退按钮,默认不显示.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_tegcreate));
        }

        mDebugView = findViewById(R.id.debug_main_layout);
        mDebugView.setVisibility(GalaxyApplication.isDebug ? View.VISIBLE : View.GONE);
        mDebugView.setVisibility(View.GONE);

        Button btnDatepicker = (Button) findViewById(R.id.teg_date_pickerbutton);
        btnDatepicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mTegDate is read when the click happens, so it is already bound by the
                // assignment further down in onCreate.
                DialogUtil.showDatepicker(TEGCreateActivity.this, mTegDate);
            }
        });

        mBtnChooseDate = (ImageButton) findViewById(R.id.choosedate);
        mBtnChooseDate.setVisibility(View.VISIBLE);
        mBtnChooseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.showDatepicker(TEGCreateActivity.this, mTegDate);
            }
        });

        // The egg may arrive prefilled, for example with photo paths in its first bag; with no
        // extra an empty egg is used.
        mTimeegg = (JTTimeegg) getIntent().getSerializableExtra("NewTimeegg");
        if (mTimeegg == null) mTimeegg = new JTTimeegg();

        //获取地址信息
        View viewLocation = findViewById(R.id.form_location);
        viewLocation.setVisibility(View.VISIBLE);
        mTegLocation = (TextView) findViewById(R.id.teg_location);
        mTegLocation.setText("");
        mBtnTakeGPS = (ImageButton) findViewById(R.id.takeGPS);
        mBtnTakeGPS.setVisibility(View.VISIBLE);
        mBtnTakeGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get 不到GPS的需要手动定位.
                permissionHandler = new PermissionHandler(TEGCreateActivity.this, new PermissionHandler.CallbackListener() {
                    @Override
                    public void onGranted() {
                        TEGCreateMapActivity.startActivity(TEGCreateActivity.this, mTimeegg.getLocationInfo());
                    }
                });
                permissionHandler.checkForMap();
            }
        });

        Button btnLocation = (Button) findViewById(R.id.teg_location_button);
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionHandler = new PermissionHandler(TEGCreateActivity.this, new PermissionHandler.CallbackListener() {
                    @Override
                    public void onGranted() {
                        TEGCreateMapActivity.startActivity(TEGCreateActivity.this, mTimeegg.getLocationInfo());
                    }
                });
                permissionHandler.checkForMap();
            }
        });

        // With no usable coordinates the stale location is cleared and AMap locating starts.
        // Otherwise the address is looked up from the coordinates the egg already has.
        if (mTimeegg.isNonGPS()) {
            mTimeegg.clearGeoLocation();
            //要求 APP 启动时获取Location信息
            doStartLocationClient();
        } else {
            queryAddress();
        }


        View viewTitle = findViewById(R.id.form_title);
        viewTitle.setVisibility(View.VISIBLE);

        mTegTitle = (EditText) findViewById(R.id.teg_title);
        mTegTitle.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mTegTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Next on the title keyboard moves focus to the description instead of leaving the
                // form.
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    mTegDesc.requestFocus();
                    return true;
                }
                return false;
            }
        });


        mTegDate = (EditText) findViewById(R.id.teg_date);

        mTegDesc = (EditText) findViewById(R.id.teg_desc);
        mTegDesc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Done on the description keyboard submits, the same as the toolbar post item.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptCreateTEG();
                    return true;
                }
                return false;
            }
        });

        ImageButton btnLocker = (ImageButton) findViewById(R.id.teg_type_action_button);
        btnLocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the flag flips here; setBtnLocker redraws the label and icon from it.
                isPublic = !isPublic;
                Log.d(TAG, "mBtnLocker: clicked");
                setBtnLocker();
            }
        });

        // This icon is only redrawn by setBtnLocker; clicks are handled on teg_type_action_button
        // above.
        mBtnLocker = (ImageButton) findViewById(R.id.teg_type_button);
        mTextLocker = (TextView) findViewById(R.id.teg_type_text);

        mBtnChoosePhoto = (ImageButton) findViewById(R.id.choosePhoto);
        mBtnChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count of photos already chosen is passed to the album opener together with
                // the request.
                int spanCount = selectedPhotoPath.size();
                Log.d(TAG, "spanCount: " + spanCount);
                permissionHandler = MediaUtil.openClbumWithPermissionvoid(TEGCreateActivity.this, spanCount, true);
            }
        });

        mBtnChooseVideo = (ImageButton) findViewById(R.id.chooseVideo);
        mBtnChooseVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Request code 302 is the one handled as a video pick in onActivityResult.
                permissionHandler = MediaUtil.openAlbumVideoWithPermission(TEGCreateActivity.this, 302);

            }
        });


        // Receive photo removal broadcasts from the preview
        IntentFilter intentFilter_photo = new IntentFilter();
        intentFilter_photo.addAction("com.cyrator.timeeggs.galaxy.REMOVEPHOTO_FROMPREVIEW");
        localReceiver_photo = new LocalReceiver_Photo();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The preview sends these broadcasts when the user removes media there, and the receivers
        // keep the selection lists in step.
        localBroadcastManager.registerReceiver(localReceiver_photo, intentFilter_photo);

        // Receive video removal broadcasts from the preview
        IntentFilter intentFilter_video = new IntentFilter();
        intentFilter_video.addAction("com.cyrator.timeeggs.galaxy.REMOVEVIDEO_FROMPREVIEW");
        localReceiver_video = new LocalReceiver_Video();
        localBroadcastManager.registerReceiver(localReceiver_video, intentFilter_video);
        // Photos carried in with the egg are added to the selection as if just picked, which can
        // also offer their GPS position.
        ArrayList<String> sharedPhotoPath = mTimeegg.getFirstBag().getPhotoesLocalPath();
        if (sharedPhotoPath.size() > 0) handlePhotoes(sharedPhotoPath);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the draft egg is saved. onRestoreInstanceState runs after onCreate and before
        // onResume, so the restored egg is what onResume writes into the views.
        outState.putSerializable("NewTimeeggOnSave", mTimeegg);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mTimeegg = (JTTimeegg) savedInstanceState.getSerializable("NewTimeeggOnSave");
        if (mTimeegg == null) mTimeegg = new JTTimeegg();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);

        // Without this snapshot, returning from the map, album or any other activity would let
        // onResume overwrite the user's edits with stale egg values.
        mTimeegg.setTg_time(getInputDate());
        mTimeegg.setTitle(this.mTegTitle.getText().toString().trim());
        mTimeegg.setDescription(this.mTegDesc.getText().toString().trim());
        mTimeegg.setPublic(isPublic);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);

        // The address is only replaced when the egg has one, and the description only when it is
        // non-empty, so text already in those views survives.
        mTegDate.setText(mTimeegg.getTg_time());
        String location = mTimeegg.getLocation();
        if (location != null) mTegLocation.setText(location);
        mTegTitle.setText(mTimeegg.getTitle());
        String desc = mTimeegg.getDescription();
        if (!TextUtils.isEmpty(desc))
            mTegDesc.setText(mTimeegg.getDescription());

        isPublic = mTimeegg.isPublic();
        setBtnLocker();

        mTegDesc.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Pending upload and lookup tasks are cancelled and locating stops before the receivers
        // registered in onCreate are removed.
        if (mCreateTEGTask != null && !mCreateTEGTask.isCancelled()) {
            mCreateTEGTask.cancel(true);
        }

        if (task_querylocation != null && !task_querylocation.isCancelled()) {
            task_querylocation.cancel(true);
        }

        doDestoryLocationListener();

        localBroadcastManager.unregisterReceiver(localReceiver_photo);
        localBroadcastManager.unregisterReceiver(localReceiver_video);
        if (mNetworkConnectReceiver != null) mNetworkConnectReceiver.doDestory();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the discard confirmation instead of finishing at once.
        clickedBtnBackup();
    }

    //设置ToolBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.teg_create_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                clickedBtnBackup();
                break;
            case R.id.post: // 发蛋
                attemptCreateTEG();
                break;
            default:
                // Items not handled here fall through to the base activity, and its result is
                // returned.
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //阻止没有选择图片,PicName = null 而出异常错误
        if (resultCode == RESULT_CANCELED || data == null) return;

        String videoPath;
        switch (requestCode) {
            //相册视频部分
            case 302:
                Uri uri = data.getData();
                // The path is resolved from the returned intent; replacing the photo list makes
                // the video the only media kept.
                videoPath = MediaUtil.handleVideoOnKitkat(this, data);
                selectedPhotoPath = new ArrayList<>();
                selectedVideoPath = videoPath;
                MediaPreViewHandler.syncLayoutVideo(this, uri, true);
                Log.d("MainActivity", "videoPath: " + selectedVideoPath);
                break;
            //调用RPC的相册.
            case 21793:
                // The album returns the chosen paths under intent_img_list_select, and they are
                // appended to the current selection.
                ArrayList<String> resultList = (ArrayList<String>) data.getSerializableExtra("intent_img_list_select");//返回选择的图片
                handlePhotoes(resultList);
                break;

            case 621:
                JTGeoLocation geoLocation = (JTGeoLocation) data.getSerializableExtra("GEOLocation");
                // A null location from the picker keeps the old coordinates, but the address
                // lookup still runs; it only queries when the egg's city is empty.
                if (geoLocation != null) mTimeegg.setGeoLocatonInfo(geoLocation);
                queryAddress();
                break;
            default:
                break;
        }
    }


    /**
     * Appends rather than replaces; for example, two chosen plus three new gives five paths. Only
     * non-null photo locations are collected, the video is dropped, and the collected locations
     * may trigger the move-to-photo prompt.
     */
    private void handlePhotoes(ArrayList<String> resultList) {
        ArrayList<Location> picLocation = new ArrayList<>();
        for (int i = 0; i < resultList.size(); i++) { // 收集图片的经纬度
            selectedPhotoPath.add(resultList.get(i));
            Location location = MediaUtil.getlocation(resultList.get(i));
            if (location != null) picLocation.add(location);
        }
        selectedVideoPath = "";
        MediaPreViewHandler.syncLayoutPhotoes(this, selectedPhotoPath, true);

        getLocationPhotoGPS(picLocation);
    }

    /**
     * Locating stops and the screen closes only when the discard is confirmed; the null second
     * listener leaves the form open on cancel.
     */
    private void clickedBtnBackup() {
        DialogUtil.showDiscardAlert(this, getString(R.string.message_createteg_abort_title),
                getString(R.string.message_createteg_abort_desc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        doDestoryLocationListener();
                        finish();
                    }
                }, null);

    }

    /**
     * Attempts to create a TEG; if the GPS location is missing,
     * shows an error and restarts locating instead.
     */
    private void attemptCreateTEG() {
        // A non-null task means an upload is in flight, so a repeated tap does nothing.
        if (mCreateTEGTask != null) {
            return;
        }

        // Without usable coordinates no progress dialog is shown; the user is told, locating
        // restarts, and they must submit again.
        if (mTimeegg.isNonGPS()) {
            //GPS 坐标有问题,显示错误
            Toast.makeText(this, getString(R.string.error_locate_faild), Toast.LENGTH_SHORT).show();
            mTimeegg.clearGeoLocation();
            //重新获取Location信息
            doStartLocationClient();
            return;
        }

        //显示进度提示
        this.progressDialog = DialogUtil.showDialogProgress(this);


        // 调用创建服务.
        String title = this.mTegTitle.getText().toString().trim();
        // Text is trimmed before capping, so a 130-character title keeps its first 120 characters;
        // the description is capped at 500.
        if (title.length() > 120) {
            title = title.substring(0, 120);
        }
        String strDesc = this.mTegDesc.getText().toString().trim();
        if (strDesc.length() > 500) {
            strDesc = strDesc.substring(0, 500);
        }

        // Both paths are emptied first, so only one media kind is stored. Photos win, and with
        // none the video path is stored even if empty.
        mTimeegg.getFirstBag().setPhotoesLocalPathEmpty();
        mTimeegg.getFirstBag().setVideoLocalPathEmpty();
        if (selectedPhotoPath.size() > 0) {
            mTimeegg.getFirstBag().setPhotoesLocalPath(selectedPhotoPath);
        } else {
            mTimeegg.getFirstBag().setVideoLocalPath(selectedVideoPath);
        }

        mTimeegg.setTitle(title);
        mTimeegg.setDescription(strDesc);
        mTimeegg.setTg_time(getInputDate());

        mTimeegg.setPublic(isPublic);

        // Anonymous users do not upload: the egg is handed to the application, the user is logged
        // out and the screen closes.
        if (CurrentUser.isAnonymous()) {
            GalaxyApplication.setShareReceiveTEG(mTimeegg);
            CurrentUser.logout();
            finish();
            return;
        }


        UMENGUtil.onEventByUMENT_ADDTEG(this);
        mCreateTEGTask = new TimeeggBL.CreateTimeEggTask(mTimeegg);
        mCreateTEGTask.setCallback(new MyTimeeggCreateListner());
        // The result arrives on MyTimeeggCreateListner, which also clears mCreateTEGTask.
        mCreateTEGTask.execute((Void) null);
    }

    /**
     * Both callbacks clear mCreateTEGTask, so the user can submit again after a failure or cancel.
     */
    class MyTimeeggCreateListner implements JTCallbackListener {

        @Override
        public void onFinish(JTResponse response) {
            mCreateTEGTask = null;
            if (response.success) {
                //创建成功的情况下,获取 json 中的 tg_id, access_token
                int aTEGID = Util.getInt(response.data, "tg_id", 0);
                String aTEGtoken = Util.getString(response.data, "access_token", "");
                mTimeegg.setTg_id(aTEGID);
                mTimeegg.setAccess_token(aTEGtoken);
                Log.d(TAG, "CREATEATEG:TEGID: " + aTEGID);
                Log.d(TAG, "CREATEATEG:TEGtoken received: " + !TextUtils.isEmpty(aTEGtoken));
                //返回参数,并且关闭 CREATE 窗口.
                String msg = getString(R.string.success_createteg);
                Toast.makeText(TEGCreateActivity.this, msg, Toast.LENGTH_LONG).show();

                // Other screens learn of the new egg by local broadcast, and the starter receives
                // it in the result intent for request 619.
                JTLocalBroadcastHelper.sendBrodcast_TEGCreated(mTimeegg);
                Intent intent = new Intent(TEGCreateActivity.this, MainActivity.class);
                intent.putExtra("NewTimeegg", mTimeegg);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // On failure the form stays open with its input; the error code and message are
                // appended only in debug builds.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                String msg = getString(R.string.error_createteg);
                if (GalaxyApplication.isDebug) {
                    msg += " [" + response.code + "]" + response.msg;
                }
                Toast.makeText(TEGCreateActivity.this, msg, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public void onCancelled(JTResponse response) {
            mCreateTEGTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Pads a date-only entry with a midnight time: a 10-character date gets " 00:00" and becomes
     * 16 characters, while a full 16-character date and time is returned as is.
     */
    private String getInputDate() {
        String strDT = mTegDate.getText().toString().trim();
        if (strDT.length() < 16) {
            strDT += " 00:00";
        }
        return strDT;
    }

    /**
     * photo_index is 1-based; index 1 removes element 0. A missing extra reads as 0, and
     * out-of-range values are ignored.
     */
    class LocalReceiver_Photo extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int i = intent.getIntExtra("photo_index", 0);
            if (i > 0 && i <= selectedPhotoPath.size()) {
                selectedPhotoPath.remove(i - 1);
                MediaPreViewHandler.syncLayoutPhotoes(TEGCreateActivity.this, selectedPhotoPath, true);
            }
        }
    }

    class LocalReceiver_Video extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the chosen video and passes a null Uri to empty the video preview.
            selectedVideoPath = "";
            MediaPreViewHandler.syncLayoutVideo(TEGCreateActivity.this, (Uri) null, true);
        }
    }

    private void setBtnLocker() {
        if (isPublic) {
            String strTmp = getString(R.string.teg_type_public);
            // A public label of exactly six characters gets one trailing space before display.
            if (strTmp.length() == 6) strTmp += " ";
            mTextLocker.setText(strTmp);
            mBtnLocker.setImageResource(R.drawable.locker_unlock);
        } else {
            mTextLocker.setText(getString(R.string.teg_type_private));
            mBtnLocker.setImageResource(R.drawable.locker_locked);
        }
    }

    @Override
    public boolean isShouldHideSoftKeyBoard(View view, MotionEvent event) {
        // Taps on these four media, date and GPS buttons keep the soft keyboard open; any other
        // touch follows the base activity's rule.
        if (DialogUtil.isClickedInMe(mBtnChoosePhoto, event) ||
                DialogUtil.isClickedInMe(mBtnChooseVideo, event) ||
                DialogUtil.isClickedInMe(mBtnChooseDate, event) ||
                DialogUtil.isClickedInMe(mBtnTakeGPS, event)) return false;

        return super.isShouldHideSoftKeyBoard(view, event);
    }


    /**
     * The lookup runs only while the city is empty, so once an address is resolved, reconnects and
     * resumes do not query again.
     */
    private void queryAddress() {
        if (mTimeegg == null) return;
        String city = mTimeegg.getCity();
        if (TextUtils.isEmpty(city)) {
            queryAddressByLatLon(mTimeegg.getGPSLocation());
        }
    }

    private void queryAddressByLatLon(Location location) {

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // A latitude or longitude of exactly 0 is treated as no position, and no lookup is sent.
        if (lat == 0 || lon == 0) return;

        if (task_querylocation != null) {
            task_querylocation.cancel(true);
            task_querylocation = null;
        }

        //Location 从中获得经纬度，通过调用百度接口进行查询.
        if (mTegLocation != null) mTegLocation.setText(getString(R.string.message_searching));
        // The coordinate type sent is wgs84ll when GPSUtil.isWGS84 accepts the location, otherwise
        // gcj02ll.
        String strGPSType = "gcj02ll";
        if (GPSUtil.isWGS84(location)) strGPSType = "wgs84ll";
        task_querylocation = new GeoBaidu.QueryLocationTask(lat, lon, strGPSType);
        task_querylocation.setCallback(new JTCallbackListener() {
            @Override
            public void onFinish(JTResponse response) {
                task_querylocation = null;
                // The searching message is cleared first, so if no city comes back the address
                // field is left blank.
                if (mTegLocation != null) mTegLocation.setText("");

                if (response.success && response.data != null) {
                    String location = Util.getString(response.data, "location", "");
                    String country = Util.getString(response.data, "country", "");
                    String city = Util.getString(response.data, "city", "");
                    // Country, city and address are stored only when a city is returned, which
                    // also stops later queryAddress calls from repeating the lookup.
                    if (!TextUtils.isEmpty(city)) {
                        mTimeegg.setCountry(country);
                        mTimeegg.setCity(city);
                        //更新窗口
                        mTimeegg.setLocation(location);
                        mTegLocation.setText(location);
                    }
                    if (GalaxyApplication.isDebug) {
                        TextView v1 = (TextView) findViewById(R.id.debug_map_1);
                        v1.setText("蛋纬度:" + lat);
                        TextView v2 = (TextView) findViewById(R.id.debug_map_2);
                        v2.setText("蛋经度:" + lon);
                        TextView v4 = (TextView) findViewById(R.id.debug_map_4);
                        v4.setText("current城市:" + CurrentUser.getCurrentCity());
                        TextView v5 = (TextView) findViewById(R.id.debug_map_5);
                        v5.setText("蛋地址:" + location);
                        TextView v6 = (TextView) findViewById(R.id.debug_map_6);
                        v6.setText("蛋城市:" + city);
                        TextView v7 = (TextView) findViewById(R.id.debug_map_7);
                        v7.setText("蛋国家:" + country);
                    }
                }
            }

            @Override
            public void onCancelled(JTResponse response) {
                task_querylocation = null;
            }
        });
        task_querylocation.execute((Void) null);
    }


    /**
     * Non-null only while registered with the application's location client.
     */
    private AMapLocationListener locationListener;

    /**
     * 停止定位.
     */
    private void doDestoryLocationListener() {
        if (this.locationListener != null) {
            // Unregistered through the application and nulled, so calling this twice is harmless.
            GalaxyApplication.doUnRegisterLocationListener(locationListener);
            locationListener = null;
        }
    }

    /**
     * 启动定位，结果由 LocationListener 处理.
     */
    private void doStartLocationClient() {
        // If the application gives no client, nothing starts and the locating message is not
        // shown.
        AMapLocationClient mLocationClient = GalaxyApplication.getLocationClient(true);
        if (mLocationClient != null) {
            if (mTegLocation != null) mTegLocation.setText(getString(R.string.message_locating));
            //设置定位监听
            doDestoryLocationListener();
            locationListener = new LocationListener();
            mLocationClient.setLocationListener(locationListener);
            mLocationClient.startLocation();
        }

    }

    /**
     * On the first successful fix it fills the egg only if it still lacks usable GPS, then
     * unregisters in either case. On an error code it only logs and keeps listening.
     */
    private class LocationListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            Log.d(TAG, "onLocationChanged in TEGCreateAcitivty");
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {
                    //定位成功回调信息，设置相关消息
                    if (mTimeegg.isNonGPS()) {
                        Log.d(TAG, "onLocationChanged: amapLocation.getProvider():" + amapLocation.getProvider());
                        Log.d(TAG, "onLocationChanged: amapLocation.getCountry():" + amapLocation.getCountry());
                        mTimeegg.clearGeoLocation();
                        mTimeegg.setLatitude(amapLocation.getLatitude() + "");
                        mTimeegg.setLongitude(amapLocation.getLongitude() + "");
                        String location = mTimeegg.getLatitude() + "," + mTimeegg.getLongitude();
                        // The raw latitude and longitude are shown until the address lookup
                        // replaces them with the resolved address.
                        mTegLocation.setText(location);
                        //设置显示地址信息.
                        queryAddress();
                    }
                    doDestoryLocationListener();
                } else {
                    //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                    Log.e("AmapError", "location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
                }
            }
        }
    }

    /**
     * Takes the first photo location GPSUtil accepts. If it lies 15 metres or more from the egg,
     * the user is asked whether to move the egg there; closer points are ignored.
     */
    private void getLocationPhotoGPS(ArrayList<Location> locations) {
        Log.d(TAG, "getLocationPhotoGPS: " + locations.size());
        if (locations == null || locations.size() <= 0) return;

        // 取第一张带有效GPS的图片位置
        Location locationTmp = null;
        for (final Location item : locations) {
            if (!GPSUtil.isNonGPS(item)) {
                locationTmp = item;
                break;
            }
        }

        final Location location = locationTmp;
        if (location != null && !GPSUtil.isNonGPS(location)) {
        Log.d(TAG, "getLocationPhotoGPS:lon&lat: " + location.getLongitude() + "," + location.getLatitude());

        // distanceTo measures in metres; a photo taken 10 metres away causes no prompt.
        if (mTimeegg.getGPSLocation().distanceTo(location) < 15) {
            Log.d(TAG, "getLocationPhotoGPS<15");
            return;   //小于15米的不显示
        }


        DialogUtil.showAlert(this
                , getString(R.string.message_photo_gps_title)
                , getString(R.string.message_photo_gps_desc)

                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mTimeegg.clearGeoLocation();
                        // Confirming copies the photo's provider, coordinates and capture time
                        // into the egg, and shows that time in the date field.
                        mTimeegg.setGPSType(location.getProvider());
                        mTimeegg.setLatitude(location.getLatitude() + "");
                        mTimeegg.setLongitude(location.getLongitude() + "");
                        mTimeegg.setTg_time(DateUtil.getDate(location.getTime(), "yyyy-MM-dd HH:mm"));
                        mTegDate.setText(DateUtil.getDate(location.getTime(), "yyyy-MM-dd HH:mm"));

                        queryAddress();
                    }
                }
                , null
        );
        }
    }
}
