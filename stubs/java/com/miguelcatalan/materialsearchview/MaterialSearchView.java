/*
 * Stand-in for the MaterialSearchView library (not served by Maven Central), written from the
 * app's callers. A FrameLayout holding a search bar (back button and query field) and a suggestion
 * list, inflated from res/layout/view_material_search.xml; it is compiled with the app, so it uses
 * the app's R. Typing reports onQueryTextChange, the keyboard's search action submits, and the
 * bar shows and hides with showSearch and closeSearch.
 */
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;

import java.lang.reflect.Field;

public class MaterialSearchView extends FrameLayout {

    private final View mSearchLayout;
    private final EditText mSearchSrcTextView;
    private final ListView mSuggestionsListView;
    private boolean mIsSearchOpen = false;
    private boolean mSubmitOnClick = false;
    private ListAdapter mAdapter;
    private OnQueryTextListener mOnQueryChangeListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_material_search, this, true);
        mSearchLayout = findViewById(R.id.search_layout);
        mSearchSrcTextView = (EditText) findViewById(R.id.searchTextView);
        mSuggestionsListView = (ListView) findViewById(R.id.suggestion_list);

        findViewById(R.id.action_up_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        mSearchSrcTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mOnQueryChangeListener != null) {
                    mOnQueryChangeListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchSrcTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSubmitQuery();
                return true;
            }
        });
        // Until the caller sets its own, tapping a suggestion puts its text into the query and,
        // with setSubmitOnClick(true), submits it.
        mSuggestionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter != null) {
                    setQuery(String.valueOf(mAdapter.getItem(position)), mSubmitOnClick);
                }
            }
        });
    }

    /**
     * Puts query into the query field (which reports onQueryTextChange) and, when submit is true and
     * the query is not blank, submits it.
     */
    public void setQuery(CharSequence query, boolean submit) {
        mSearchSrcTextView.setText(query);
        if (query != null) {
            mSearchSrcTextView.setSelection(mSearchSrcTextView.length());
        }
        if (submit && !TextUtils.isEmpty(query)) {
            onSubmitQuery();
        }
    }

    /**
     * A blank query is not submitted. When no listener handles the submit (returns true), the
     * search closes.
     */
    private void onSubmitQuery() {
        CharSequence query = mSearchSrcTextView.getText();
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            if (mOnQueryChangeListener == null || !mOnQueryChangeListener.onQueryTextSubmit(query.toString())) {
                closeSearch();
            }
        }
    }

    public void showSearch() {
        if (mIsSearchOpen) {
            return;
        }
        mSearchLayout.setVisibility(VISIBLE);
        mSearchSrcTextView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mSearchSrcTextView, InputMethodManager.SHOW_IMPLICIT);
        }
        mIsSearchOpen = true;
    }

    /**
     * Hides the search bar and the keyboard and clears the query.
     */
    public void closeSearch() {
        if (!mIsSearchOpen) {
            return;
        }
        if (mSearchSrcTextView.length() > 0) {
            mSearchSrcTextView.setText(null);
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchSrcTextView.getWindowToken(), 0);
        }
        mSearchSrcTextView.clearFocus();
        mSearchLayout.setVisibility(GONE);
        mIsSearchOpen = false;
    }

    public boolean isSearchOpen() {
        return mIsSearchOpen;
    }

    /**
     * This stand-in has no voice input, so there is no voice button to show.
     */
    public void setVoiceSearch(boolean voiceSearch) {
    }

    public void setCursorDrawable(int drawable) {
        if (Build.VERSION.SDK_INT >= 29) {
            mSearchSrcTextView.setTextCursorDrawable(drawable);
        } else {
            // Before API 29 TextView has no setter; the cursor resource is a private field.
            try {
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                field.set(mSearchSrcTextView, drawable);
            } catch (Exception ignored) {
            }
        }
    }

    public void setHint(CharSequence hint) {
        mSearchSrcTextView.setHint(hint);
    }

    public void setSubmitOnClick(boolean submit) {
        mSubmitOnClick = submit;
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mSuggestionsListView.setAdapter(adapter);
    }

    /**
     * Replaces the default suggestion click (see the constructor).
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mSuggestionsListView.setOnItemClickListener(listener);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    public interface OnQueryTextListener {
        /**
         * @return true if the listener handled the query; false lets the search view close.
         */
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }
}
