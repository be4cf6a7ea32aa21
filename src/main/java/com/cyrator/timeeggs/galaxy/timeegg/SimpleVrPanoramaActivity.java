/*
 * Shows a 360° panorama photo (started from a bag image that MediaUtil.is360Picture recognises).
 * No VR viewer is in the build, so the photo is shown at the full height of the screen in an
 * ImageView that the user pans horizontally.
 */
package com.cyrator.timeeggs.galaxy.timeegg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.utils.MediaUtil;

public class SimpleVrPanoramaActivity extends absBaseActivity {
    private static final String EXTRA_URL = "ImageUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_vr_panorama);

        ImageView imageView = (ImageView) findViewById(R.id.pano_image);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.simple_progress);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        progressBar.setVisibility(View.VISIBLE);
        MediaUtil.showImage(this, url, imageView, progressBar);
    }

    public static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, SimpleVrPanoramaActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }
}
