/*
 * Shows the location circle at full size, centred on screen, with a smaller time circle pushed up
 * past the top edge. It is entered from IndexTimeActivity through a shared-element transition on
 * both circles. The static startActivity finds the two circles in the calling activity and pairs
 * them with the transition names that onCreate sets here. Tapping the time circle closes the
 * screen with the transition reversed.
 */
package com.cyrator.timeeggs.galaxy.toy.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;

public class IndexLocationActivity extends absBaseActivity {
    /**
     * The context must be an Activity whose layout contains circleview_time and
     * circleview_location, because it is cast and both views are looked up in it.
     */
    public static void startActivity(Context context){

        Intent intent = new Intent(context, IndexLocationActivity.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context,
                Pair.create(((Activity)context).findViewById(R.id.circleview_time), IndexTimeActivity.VIEW_INDEX_CIRCLE_VIEW_TIME),
                Pair.create(((Activity)context).findViewById(R.id.circleview_location), IndexTimeActivity.VIEW_INDEX_CIRCLE_VIEW_LOCATION)
        );
        context.startActivity(intent, options.toBundle());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_location);

        int circlewidth_left = DialogUtil.getScreenWidth(this,0.7f);

        int circlewidth_mid = (int) (circlewidth_left* 0.8);

        int screenHeight = DialogUtil.getScreenHeight(IndexLocationActivity.this);

        // Example: circlewidth_left 756 gives circlewidth_mid 604, and screenHeight 1920 gives
        // height_move 960 + 151 = 1111. The negative translation then puts the time circle's
        // centre 151 px above the top edge, a quarter of its width.
        int height_move = screenHeight / 2 + circlewidth_mid / 4;

        View circleview_time = findViewById(R.id.circleview_time);
        IndexUtil.layoutCircleView(circleview_time,circlewidth_mid,-1 * height_move);
        circleview_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IndexLocationActivity.this.finishAfterTransition();
            }
        });

        View circleview_location = findViewById(R.id.circleview_location);
        IndexUtil.layoutCircleView(circleview_location,circlewidth_left,0);
        ViewCompat.setTransitionName(circleview_time, IndexTimeActivity.VIEW_INDEX_CIRCLE_VIEW_TIME);
        ViewCompat.setTransitionName(circleview_location, IndexTimeActivity.VIEW_INDEX_CIRCLE_VIEW_LOCATION);
    }
}
