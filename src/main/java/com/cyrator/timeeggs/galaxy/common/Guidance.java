/*
 * Shows one-time guide overlays. Each method checks a flag in CurrentUser and, if it is unset,
 * configures the blur layouts behind a guide view, shows the view and sets the flag at once.
 * Tapping the guide pauses the blurs and hides the view. The flag is set when the guide is shown,
 * not when it is dismissed, so leaving the screen before tapping still stops it from appearing
 * again.
 */
package com.cyrator.timeeggs.galaxy.common;

import android.app.Activity;
import android.view.View;

import com.flurgle.blurkit.BlurLayout;
import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.user.model.CurrentUser;

import java.util.ArrayList;
import java.util.List;

public class Guidance {
    public static void showGuide(final Activity activity) {

        // The activity's layout must contain blurlayout1 to blurlayout4 and guide_1. A missing id
        // makes findViewById return null, and the setup calls below would then throw.
        if (!CurrentUser.getGuide1()) {
            BlurLayout blurlayout1 = (BlurLayout) activity.findViewById(R.id.blurlayout1);
            BlurLayout blurlayout2 = (BlurLayout) activity.findViewById(R.id.blurlayout2);
            BlurLayout blurlayout3 = (BlurLayout) activity.findViewById(R.id.blurlayout3);
            BlurLayout blurlayout4 = (BlurLayout) activity.findViewById(R.id.blurlayout4);
            final List<BlurLayout> blurs = new ArrayList<BlurLayout>();
            blurs.add(blurlayout1);
            blurs.add(blurlayout2);
            blurs.add(blurlayout3);
            blurs.add(blurlayout4);
            for (int i = 0; i < blurs.size(); i++) {
                BlurLayout bl = blurs.get(i);
                // All four layouts get the same settings: blur radius 5, downscale factor 0.7 and
                // 30 frames per second.
                bl.setBlurRadius(5);
                bl.setDownscaleFactor(0.7f);
                bl.setFPS(30);
            }
            final View guideView = activity.findViewById(R.id.guide_1);
            guideView.setVisibility(View.VISIBLE);
            guideView.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 // Pausing stops the layouts from updating the blur
                                                 // once the overlay is hidden.
                                                 for (int i = 0; i < blurs.size(); i++) {
                                                     (blurs.get(i)).pauseBlur();
                                                 }
                                                 guideView.setVisibility(View.GONE);
                                             }
                                         }
            );
            CurrentUser.setGuide1();
        }
    }

    public static void showGuideReLocateOnMap(Activity activity) {
        // Uses only blurlayout1 and the guide_createmap view, with its own flag, so this guide is
        // tracked separately from showGuide.
        if (!CurrentUser.getGuideCREATEMAP()) {
            final BlurLayout blurlayout1 = (BlurLayout) activity.findViewById(R.id.blurlayout1);
            blurlayout1.setBlurRadius(5);
            blurlayout1.setDownscaleFactor(0.7f);
            blurlayout1.setFPS(30);

            final View guideView = activity.findViewById(R.id.guide_createmap);
            guideView.setVisibility(View.VISIBLE);
            guideView.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 blurlayout1.pauseBlur();
                                                 guideView.setVisibility(View.GONE);
                                             }
                                         }
            );

            CurrentUser.setGuideCREATEMAP();
        }
    }
}
