/*
 * Search view that styles its suggestion list and exposes that list and the last query. All
 * constructors chain to the three-argument one, so initView always runs after the parent has built
 * its layout.
 */
package com.cyrator.timeeggs.galaxy.common.searchview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.cyrator.timeeggs.galaxy.R;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

public class JSearchView extends MaterialSearchView {

    private ListView mSuggestionsListView;
    private CharSequence mQueryText;

    public JSearchView(Context context) {
        this(context, null);
    }

    public JSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // The list is looked up inside search_layout, so the layout the parent inflates must
        // contain both IDs or this dereference throws.
        mSuggestionsListView = (ListView) findViewById(R.id.search_layout).findViewById(R.id.suggestion_list);
        mSuggestionsListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_lightgray)));
        mSuggestionsListView.setDividerHeight(1);
        // Forces the suggestion list visible at construction.
        mSuggestionsListView.setVisibility(VISIBLE);
    }

    @Override
    public void setQuery(CharSequence query, boolean submit) {
        // Recorded before delegating, so getQueryText reflects only queries set through this
        // method and stays null until the first call.
        this.mQueryText = query;
        super.setQuery(query, submit);
    }

    public ListView getSuggestionsListView() {
        return mSuggestionsListView;
    }

    public CharSequence getQueryText() {
        return mQueryText;
    }
}
