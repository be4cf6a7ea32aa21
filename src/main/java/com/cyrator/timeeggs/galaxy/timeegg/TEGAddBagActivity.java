/*
 * Screen for adding a bag (date, text, and either photos or a video) to an existing timeegg,
 * identified by the access token of the timeegg passed in the intent. Photo and video picks return
 * through onActivityResult into selectedPhotoPath and selectedVideoPath, and MediaPreViewHandler
 * redraws the previews. Removals from the preview arrive as local broadcasts handled by the two
 * receivers. Date and description are copied into bag on pause and back into the fields on resume,
 * and bag alone goes into the saved instance state. Posting builds bag from the fields and runs
 * TimeeggBL.AddBagTask, whose listener finishes with RESULT_OK on success.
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

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.network.JTCallbackListener;
import com.cyrator.timeeggs.galaxy.network.JTResponse;
import com.cyrator.timeeggs.galaxy.timeegg.bl.TimeeggBL;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimebag;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.DateUtil;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;
import com.cyrator.timeeggs.galaxy.utils.GPSUtil;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;
import com.cyrator.timeeggs.galaxy.utils.Util;

import java.util.ArrayList;

public class TEGAddBagActivity extends absBaseActivity {


    private final static String TAG = "TEGAddBagActivity";

    private EditText mTegDate, mTegDesc;

    /**
     * Request code handed to openAlbumVideoWithPermission and matched again in onActivityResult.
     */
    private final int CHOOSE_VIDEO = 9;
    private ImageButton mBtnChoosePhoto,mBtnChooseVideo,mBtnChooseDate;
    private BroadcastReceiver localReceiver_photo,localReceiver_video;
    private LocalBroadcastManager localBroadcastManager;
    private String tegToken;

    /**
     * Non-null while an upload runs. attemptAddBag returns early while it is set, and the listener
     * clears it on finish or cancel, so only one bag is posted at a time.
     */
    private TimeeggBL.AddBagTask mAddBagTask = null;

    /**
     * Photo and video picks exclude each other: choosing photos empties the video path, and
     * choosing a video replaces the photo list.
     */
    private ArrayList<String> selectedPhotoPath = new ArrayList<String>();
    private String selectedVideoPath = "";

    /**
     * Holds date and description between pause and resume, and is the object that gets posted.
     */
    private JTTimebag bag = new JTTimebag();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("BagOnSave",bag);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // If the saved bundle has no bag, a new empty one is used so later calls on bag have an
        // object to work on.
        this.bag = (JTTimebag) savedInstanceState.getSerializable("BagOnSave");
        if (bag == null)
            bag = new JTTimebag();
    }

    /**
     * Activity 启动器。
     */
    public static void startActivity(Context context, JTTimeegg aTimeegg) {
        // The context is cast to FragmentActivity to start this screen for a result, so callers
        // must be one. On a successful post the caller receives RESULT_OK in its onActivityResult.
        Intent intent = new Intent(context, TEGAddBagActivity.class);
        intent.putExtra("Timeegg", aTimeegg);
        ((FragmentActivity)context).startActivityForResult(intent, 620);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tegcreate);


        // tegToken stays null when no timeegg extra was passed; it is later given to AddBagTask as
        // is.
        JTTimeegg atimeegg = (JTTimeegg) this.getIntent().getSerializableExtra("Timeegg");
        if (atimeegg!= null)
            tegToken = atimeegg.getAccess_token() ;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_tegaddbag));
        }

        Button btnDatepicker = (Button) findViewById(R.id.teg_date_pickerbutton);
        btnDatepicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both date buttons open the same picker, which writes into mTegDate.
                DialogUtil.showDatepicker(TEGAddBagActivity.this, mTegDate);

            }
        });

        mBtnChooseDate = (ImageButton) findViewById(R.id.choosedate);
        mBtnChooseDate.setVisibility(View.VISIBLE);
        mBtnChooseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showDatepicker(TEGAddBagActivity.this, mTegDate);

            }
        });



        // This reuses the timeegg creation layout, so the title row and the type button and text
        // are hidden here.
        View formTitle = findViewById(R.id.form_title);
        formTitle.setVisibility(View.GONE);

        mTegDate = (EditText) findViewById(R.id.teg_date);

        mTegDesc = (EditText) findViewById(R.id.teg_desc);
        mTegDesc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean result = false;
                // The keyboard's Done action posts the bag, the same as the toolbar post item.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptAddBag();
                    result = true;
                }
                return result;
            }
        });

        ImageButton mBtnLocker = (ImageButton) findViewById(R.id.teg_type_button);
        mBtnLocker.setVisibility(View.GONE);
        TextView mTextLocker = (TextView) findViewById(R.id.teg_type_text);
        mTextLocker.setVisibility(View.GONE);


        /*************************** Photoes ***********************************/
        mBtnChoosePhoto = (ImageButton) findViewById(R.id.choosePhoto);

        mBtnChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // spanCount is the number of photos already picked, and it is handed to the album
                // opener.
                int spanCount = selectedPhotoPath.size();
                Log.d(TAG, "spanCount: " + spanCount);
                permissionHandler = MediaUtil.openClbumWithPermissionvoid(TEGAddBagActivity.this,spanCount,true);

            }
        });
        mBtnChooseVideo = (ImageButton) findViewById(R.id.chooseVideo);

        mBtnChooseVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionHandler = MediaUtil.openAlbumVideoWithPermission(TEGAddBagActivity.this,CHOOSE_VIDEO);

            }
        });






        IntentFilter intentFilter;
        intentFilter = new IntentFilter();
        // Both receivers are tied to this activity's life: they are registered here and removed in
        // onDestroy.
        intentFilter.addAction("com.cyrator.timeeggs.galaxy.REMOVEPHOTO_FROMPREVIEW");
        localReceiver_photo = new LocalReceiver_Photo();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(localReceiver_photo, intentFilter);

        IntentFilter intentFilter_video;
        intentFilter_video = new IntentFilter();
        intentFilter_video.addAction("com.cyrator.timeeggs.galaxy.REMOVEVIDEO_FROMPREVIEW");
        localReceiver_video = new LocalReceiver_Video();
        localBroadcastManager.registerReceiver(localReceiver_video,intentFilter_video);

    }




    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);

        String bagTime ;
        // A time under 100 seconds is treated as unset, so a new bag shows today. Otherwise the
        // stored seconds are formatted back to yyyy-MM-dd HH:mm.
        if (bag.getTimebag_time() < 100) {
            bagTime = DateUtil.getToday();

        } else {
            bagTime = DateUtil.getDateFromSeconds(bag.getTimebag_time(), "yyyy-MM-dd HH:mm");
        }

        mTegDate.setText(bagTime);

        String desc = bag.getContent();
        // Only a non-empty saved description overwrites the field.
        if (!desc.isEmpty())
            mTegDesc.setText(desc);

        mTegDesc.requestFocus();

        Log.d(TAG, "onResume: selectedPhotoPath" + selectedPhotoPath);
        Log.d(TAG, "onResume: selectedVideoPath" + selectedVideoPath);
    }

    private String getInputDate() {
        String strDT = mTegDate.getText().toString().trim();
        // A value shorter than 16 characters, such as a bare yyyy-MM-dd of 10, gets " 00:00"
        // appended so it matches the yyyy-MM-dd HH:mm pattern used for parsing.
        if (strDT .length() < 16)
            strDT += " 00:00";

        return strDT;
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);

        // Field values are written into bag here, so the saved instance state and the next
        // onResume reflect what the user entered.
        long longBagTime = DateUtil.covertDateToSeconds(getInputDate(), "yyyy-MM-dd HH:mm");
        bag.setTimebag_time(longBagTime);
        bag.setContent(mTegDesc.getText().toString().trim());

        Log.d(TAG, "onPause: selectedPhotoPath" + selectedPhotoPath);
        Log.d(TAG, "onPause: selectedVideoPath" + selectedVideoPath);

    }

    @Override
    protected void onDestroy() {

        // A running upload is cancelled when the screen is destroyed.
        if (mAddBagTask != null && !mAddBagTask.isCancelled()) {
            mAddBagTask.cancel(true);
        }

        // Receivers registered in onCreate are removed so the broadcast manager no longer holds
        // this activity.
        localBroadcastManager.unregisterReceiver(localReceiver_photo);
        localBroadcastManager.unregisterReceiver(localReceiver_video);

        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.teg_create_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        boolean result = true;
        switch (item.getItemId()) {
            // Home goes through the same discard confirmation as the back key.
            case android.R.id.home:
                clickedBtnBackup();
                break;
            case R.id.post:
                attemptAddBag();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void clickedBtnBackup() {
        // The screen closes only after the user confirms discarding; null is passed as the other
        // listener.
        DialogUtil.showDiscardAlert(TEGAddBagActivity.this, getString(R.string.message_createteg_abort_title),
                getString(R.string.message_createteg_abort_desc),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TEGAddBagActivity.this.finish();
                    }
                }, null);
    }

    private void attemptAddBag() {
        // Returns while an upload is still running, so repeated taps or Done presses post only
        // once.
        if (mAddBagTask != null) {
            return;
        }

        UMENGUtil.onEventByUMENT_ADDBAG(this);

        // The progress dialog stays up during the upload; the listener dismisses it on failure or
        // cancel.
        progressDialog = DialogUtil.showDialogProgress(this);

        String strDesc = mTegDesc.getText().toString().trim();
        // Same 500-character cap on the description as for shared text.
        if (strDesc.length() > 500)
            strDesc = strDesc.substring(0,500);


        Log.d(TAG, "attemptAddBag: selectedPhotoPath:" + selectedPhotoPath);
        Log.d(TAG, "attemptAddBag: selectedVideoPath:" + selectedVideoPath);

        // Both media lists are emptied before one is set. Photos win when any are selected;
        // otherwise the video path, possibly empty, is used.
        bag.setPhotoesLocalPathEmpty();
        bag.setVideoLocalPathEmpty();
        if (selectedPhotoPath.size() > 0) {
                bag.setPhotoesLocalPath(selectedPhotoPath);

        }else
            bag.setVideoLocalPath(selectedVideoPath);

        bag.setContent(strDesc);
        String bagTime = getInputDate();
        // The field text is normalised by getInputDate and then parsed into seconds for the bag's
        // time.
        bag.setTimebag_time(DateUtil.covertDateToSeconds(bagTime, "yyyy-MM-dd HH:mm"));

        // The task gets the filled bag and the timeegg token, and reports back through
        // MyAddBagListner.
        mAddBagTask = new TimeeggBL.AddBagTask(bag,tegToken);
        mAddBagTask.setCallback(new MyAddBagListner());
        mAddBagTask.execute((Void) null);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a result with no data leaves the current selection unchanged.
        if (resultCode == RESULT_CANCELED || data == null)
            return;

        switch (requestCode) {

            // Returned photo paths are appended to earlier picks, and the locations read from
            // those photos are collected to offer a date.
            case 21793:   //Handling photos from the gallery
                ArrayList<Location> picLocation = new ArrayList<>();

                ArrayList<String> resultList = (ArrayList<String>) data.getSerializableExtra("intent_img_list_select");
                for (int i = 0; i < resultList.size(); i++) {
                    selectedPhotoPath.add(resultList.get(i));
                    Location photoGPSLocation = MediaUtil.getlocation(resultList.get(i));
                    if (photoGPSLocation != null) {
                        picLocation.add(photoGPSLocation);  //photo has location data
                    }
                }
                // Picking photos drops any chosen video.
                selectedVideoPath = "";
                MediaPreViewHandler.syncLayoutPhotoes(this, selectedPhotoPath, true);
                getDateFromPhoto(picLocation); //offer the date of the first photo with GPS data
                break;
            case CHOOSE_VIDEO: {
                Uri uri_video = data.getData();
                String videoPath = MediaUtil.handleVideoOnKitkat(this, data);
                // A chosen video replaces the whole photo list.
                selectedPhotoPath = new ArrayList<String>();
                selectedVideoPath = videoPath;
                MediaPreViewHandler.syncLayoutVideo(this, uri_video, true);

                Log.d(TAG, "CHOOSE_VIDEO: " + selectedVideoPath);
                break;
            }
            default:
                break;
        }
    }

    class MyAddBagListner implements JTCallbackListener {

        public MyAddBagListner(){

        }

        @Override
        public void onFinish(JTResponse response) {
            // Clearing the task reference lets attemptAddBag run again after this result.
            mAddBagTask = null;

            if (response.success) {
                // The id and token are read with defaults of 0 and "" and are only logged.
                int intBagid = Util.getInt(response.data, "bg_id", 0);
                String strBagToken = Util.getString(response.data, "bag_token", "");

                Log.d(TAG, "add a Bag:" + "bagid: " + intBagid);
                Log.d(TAG, "add a Bag:" + "bagtoken: " + strBagToken);

                String msg = TEGAddBagActivity.this.getString(R.string.success_addbag);

                Toast.makeText(TEGAddBagActivity.this, msg, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(TEGAddBagActivity.this, TEGDetailActivity.class);
                // RESULT_OK tells the activity that started this screen for a result that the bag
                // was added.
                TEGAddBagActivity.this.setResult(RESULT_OK, intent);
                TEGAddBagActivity.this.finish();

            } else {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                String msg = TEGAddBagActivity.this.getString(R.string.error_addbag);

                // Debug builds append the server code and message to the error text.
                if (GalaxyApplication.isDebug)
                    msg += " [" + response.code + "]" + response.msg;

                Toast.makeText(TEGAddBagActivity.this, msg, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public void onCancelled(JTResponse response) {
            // A cancelled upload clears the guard and the progress dialog without showing a
            // message.
            mAddBagTask = null;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back shows the discard confirmation instead of closing at once.
        clickedBtnBackup();
    }

    @Override
    public boolean isShouldHideSoftKeyBoard(View v, MotionEvent ev) {

        // Touches on the photo, date or video buttons keep the keyboard open; other touches are
        // decided by the base class.
        if (DialogUtil.isClickedInMe(mBtnChoosePhoto, ev) ||
                DialogUtil.isClickedInMe(mBtnChooseDate, ev) ||
                DialogUtil.isClickedInMe(mBtnChooseVideo, ev) )
            return false;

        return super.isShouldHideSoftKeyBoard(v, ev);
    }

    class LocalReceiver_Photo extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // receive local broadcast, drop the photo removed in the preview
            int indexPhoto = intent.getIntExtra("photo_index", 0);
            // photo_index is 1-based, and 0 is also the default when it is absent. With 3 photos,
            // index 3 removes the last entry, while 0 or 4 is ignored.
            if (indexPhoto > 0 && indexPhoto <= selectedPhotoPath.size()) {
                selectedPhotoPath.remove(indexPhoto- 1);

                MediaPreViewHandler.syncLayoutPhotoes(TEGAddBagActivity.this, selectedPhotoPath, true);

            }
        }
    }

    class LocalReceiver_Video extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // receive local broadcast, drop the video removed in the preview
            selectedVideoPath = "";
            // A null URI redraws the video preview with no video in it.
            MediaPreViewHandler.syncLayoutVideo(TEGAddBagActivity.this,(Uri) null,true);
        }
    }

    private void getDateFromPhoto(ArrayList<Location> locations) {
        if (locations == null || locations.size() <= 0) {
            return;
        }
        Location firstGPSLocation = null;
        // The first location that GPSUtil does not mark as non-GPS is used, following the order in
        // which the photos were returned.
        for (Location item : locations) {
            if (!GPSUtil.isNonGPS(item)) {
                firstGPSLocation = item;    //The first photo with location info will be used
                break;
            }
        }
        final Location location = firstGPSLocation;
        // This also covers the case where every collected location was non-GPS.
        if (location == null || GPSUtil.isNonGPS(location)) {
            return;
        }

        Log.d(TAG, "getLocationPhotoGPS:lon&lat: " + location.getLongitude()
                + "," + location.getLatitude());

        DialogUtil.showAlert(this, getString(R.string.message_photo_date_title),
                getString(R.string.message_photo_date_desc),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirm, the time stored in that Location becomes the bag date.
                        // Dismissing the dialog leaves the date as it was.
                        mTegDate.setText(DateUtil.getDate(location.getTime(), "yyyy-MM-dd HH:mm"));
                    }
                }, null);
    }

}
