/*
 * Shows the central index screen: a large time circle in the centre, a smaller people circle moved
 * up and a smaller location circle moved down, each partly off screen. Tapping the people or
 * location circle starts the matching activity with a shared-element transition of that circle and
 * the time circle. The VIEW_INDEX_* constants are the transition names both sides use.
 */
package com.cyrator.timeeggs.galaxy.toy.index;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.view.Window;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.utils.DialogUtil;

public class IndexTimeActivity extends absBaseActivity {

    /**
     * These names must match between the pairs built in IndexPeopleActivity.startActivity and
     * IndexLocationActivity.startActivity and the names those activities set on their views.
     */
    public static final String VIEW_INDEX_CIRCLE_VIEW_PEOPLE = "index:page:people";
    public static final String VIEW_INDEX_CIRCLE_VIEW_TIME = "index:page:time";
    public static final String VIEW_INDEX_CIRCLE_VIEW_LOCATION = "index:page:location";

    public static void startActivityFromLogo(Context context){
        Intent intent = new Intent(context,IndexTimeActivity.class);
        // No shared elements are passed here, so only the window transitions animate, such as the
        // Fade set below.
        context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation((Activity)context).toBundle());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is called before setContentView, as the window requires, so that the Fade enter
        // transition can run.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        getWindow().setEnterTransition(new Fade());

        setContentView(R.layout.activity_index_time);


        int circlewidth_mid = DialogUtil.getScreenWidth(this,0.8f);

        int circlewidth_left = (int) (circlewidth_mid* 0.8);

        int screenHeight = DialogUtil.getScreenHeight(IndexTimeActivity.this);

        // Example: circlewidth_mid 864 gives circlewidth_left 691, and screenHeight 1920 gives
        // height_move 960 + 172 = 1132. Each side circle's centre then sits a quarter of its width
        // past the screen edge.
        int height_move = screenHeight / 2 + circlewidth_left / 4;

        View circleview_people = findViewById(R.id.circleview_people);
        IndexUtil.layoutCircleView(circleview_people,circlewidth_left,-1 * height_move);
        circleview_people.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IndexPeopleActivity.startActivity(IndexTimeActivity.this);
            }
        });

        View circleview_time = findViewById(R.id.circleview_time);
        IndexUtil.layoutCircleView(circleview_time,circlewidth_mid,0);

        View circleview_location = findViewById(R.id.circleview_location);
        IndexUtil.layoutCircleView(circleview_location,circlewidth_left,height_move);
        circleview_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IndexLocationActivity.startActivity(IndexTimeActivity.this);
            }
        });
    }
}
