/*
 * Shows the people circle at full size, centred on screen, with a smaller time circle pushed down
 * past the bottom edge; it mirrors the location screen. It is reached from IndexTimeActivity by a
 * shared-element transition on both circles. onCreate sets transition names that match the pairs
 * built in startActivity, and tapping the time circle closes the screen with the transition
 * reversed.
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
import android.view.Window;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;

public class IndexPeopleActivity extends absBaseActivity {
    private static final String TAG = "IndexPeopleActivity";
    /**
     * The caller must be an Activity containing circleview_people and circleview_time. Those views
     * are found in the caller's layout and paired with the names this activity assigns.
     */
    public static void startActivity(Context context){
        Intent intent = new Intent(context, IndexPeopleActivity.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context,
                Pair.create(((Activity)context).findViewById(R.id.circleview_people), IndexTimeActivity.VIEW_INDEX_CIRCLE_VIEW_PEOPLE),
                Pair.create(((Activity)context).findViewById(R.id.circleview_time), IndexTimeActivity.VIEW_INDEX_CIRCLE_VIEW_TIME)
        );
        context.startActivity(intent, options.toBundle());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is requested before setContentView, as the window requires.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_index_people);

        int circlewidth_left = DialogUtil.getScreenWidth(this,0.7f);

        int circlewidth_mid = (int) (circlewidth_left*0.8);

        int screenHeight = DialogUtil.getScreenHeight(IndexPeopleActivity.this);

        int height_move = screenHeight / 2 + circlewidth_mid / 4;

        View circleview_people = findViewById(R.id.circleview_people);
        IndexUtil.layoutCircleView(circleview_people,circlewidth_left,0);

        View circleview_time = findViewById(R.id.circleview_time);
        // A positive height_move moves the time circle down. Example: circlewidth_mid 604 and
        // screenHeight 1920 give height_move 1111, which puts the circle's centre 151 px, a
        // quarter of its width, below the bottom edge.
        IndexUtil.layoutCircleView(circleview_time,circlewidth_mid,height_move);
        circleview_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IndexPeopleActivity.this.finishAfterTransition();
            }
        });

        ViewCompat.setTransitionName(circleview_people, IndexTimeActivity.VIEW_INDEX_CIRCLE_VIEW_PEOPLE);
        ViewCompat.setTransitionName(circleview_time,IndexTimeActivity.VIEW_INDEX_CIRCLE_VIEW_TIME);

    }
}
