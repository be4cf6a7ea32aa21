package com.cyrator.timeeggs.galaxy.timeegg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cyrator.timeeggs.galaxy.GalaxyApplication;
import com.cyrator.timeeggs.galaxy.MainActivity;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.timeegg.model.JTTimeegg;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

import java.util.ArrayList;

public class ShareReceiveActivity extends absBaseActivity {


    private final static String TAG = "ShareReceiveActivity";
    private JTTimeegg mTimeegg = new JTTimeegg();

    /**
     * A timeeggs://token?<token> link aimed at this screen, which hands the token to MainActivity.
     */
    public static Intent getStartIntent(String tegToken) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("timeeggs://token?" + tegToken),
                GalaxyApplication.getContext(), ShareReceiveActivity.class);
        // The new-task flag lets this intent be started from a context that is not an activity,
        // which fits the application context used to build it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_receive);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A fresh timeegg on every create, so nothing from an earlier share carries into this one.
        mTimeegg = new JTTimeegg();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } else if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            }
            GalaxyApplication.setShareReceiveTEG(mTimeegg);
            MainActivity.startActivity(this);
            finish();

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Multiple sends only read images; other types likewise pass on an empty timeegg.
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent); // Handle multiple images being sent
            }
            GalaxyApplication.setShareReceiveTEG(mTimeegg);
            MainActivity.startActivity(this);
            finish();

        } else {
            String scheme = intent.getScheme();
            if (Intent.ACTION_VIEW.equals(action)
                    && scheme.equalsIgnoreCase("timeeggs")) {
                Uri uri = intent.getData();
                android.util.Log.d(TAG, "onCreate: uri:" + uri.toString());
                if (uri != null) {
                    String host = uri.getHost();
                    String token = uri.getQuery();
                    if (host.equalsIgnoreCase("token")) {
                        GalaxyApplication.setTEGDetailToken(token);
                        MainActivity.startActivity(this);
                        finish();
                        return;
                    }
                }

            }

            // Both values are cleared before MainActivity opens, so neither a timeegg nor a token
            // from an earlier launch stays set.
            GalaxyApplication.setShareReceiveTEG(null);
            GalaxyApplication.setTEGDetailToken(null);
            MainActivity.startActivity(this);
            finish();
        }


    }

    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(sharedText)) {

            String strDesc = sharedText.trim();
            // The description is capped at 500 characters and the title is its first 10. A
            // 1200-character text gives a 500-character description and a 10-character title,
            // while a 4-character text is both title and description.
            if (strDesc.length() > 500)
                strDesc = strDesc.substring(0,500);

            mTimeegg.setDescription(strDesc);

            int titleLength = Math.min(10,strDesc.length() );
            mTimeegg.setTitle(strDesc.substring(0,titleLength));

        }
    }

    private void handleSendImage(Intent intent) {

        ArrayList<Uri> imageUris = new ArrayList<>();
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri!=null) {
            imageUris.add(imageUri);
            setPhotoPath(imageUris);
        }
    }

    private void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            setPhotoPath(imageUris);
        }
    }



    private void setPhotoPath(ArrayList<Uri> imageUris) {

        // Both media lists on the first bag are cleared first, so shared photos replace existing
        // media and any video is dropped.
        mTimeegg.getFirstBag().setPhotoesLocalPathEmpty();
        mTimeegg.getFirstBag().setVideoLocalPathEmpty();
        ArrayList<String> photoesLocalPath = new ArrayList<String>();
        // At most nine images are taken: with 12 shared URIs, only the first 9 are resolved. Each
        // URI is wrapped in an Intent because handleImageOnKitkat reads it from the intent data.
        // Paths that come back empty are skipped, so the list can be shorter than max.
        int max = Math.min(9,imageUris.size());
        for( int i=0;i <max;i++) {
            Uri imageUri = imageUris.get(i);
            Intent data = new Intent();
            data.setData(imageUri);

            String imagepath = MediaUtil.handleImageOnKitkat(this, data);
            Log.d(TAG, "handleSendImage: " + imageUri.getPath());
            Log.d(TAG, "handleSendImage2: " + imagepath);
            if (!TextUtils.isEmpty(imagepath))
                photoesLocalPath.add(imagepath);
        }

        mTimeegg.getFirstBag().setPhotoesLocalPath(photoesLocalPath);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The UMENGUtil resume and pause calls bracket the time this screen is in front.
        UMENGUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

}
