/*
 * Toggles a Lottie view between two frame segments of one animation on each tap: frames 0 to 20
 * after a like and 20 to 40 after an unlike.
 */
package com.cyrator.timeeggs.galaxy.toy;

import android.os.Bundle;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;

public class ToyLottieActivity extends absBaseActivity {
    /**
     * Starts false, so the first tap plays the 0 to 20 segment.
     */
    private boolean isLiked=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toy_lottie);
        final LottieAnimationView laView=findViewById(R.id.test_likes);
        laView.setAnimation(R.raw.eye01);
        laView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips first, and the new state then picks the segment; playAnimation
                // plays only between the min and max frames just set.
                isLiked = !isLiked;
                if(isLiked){
                    laView.setMinFrame(0);
                    laView.setMaxFrame(20);

                }else{
                    laView.setMinFrame(20);
                    laView.setMaxFrame(40);
                }
                laView.playAnimation();

            }
        });
    }
}
