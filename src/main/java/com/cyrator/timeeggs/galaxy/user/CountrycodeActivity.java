/*
 * Lets the user pick a country from a list and returns it to the caller as an activity result.
 * startActivity passes the current choice under CCKey and starts with request code 310. onCreate
 * reads that choice back, builds the list from CountryCodeHandler, and a tap puts the chosen
 * Country under the same key, sets RESULT_OK and finishes.
 */
package com.cyrator.timeeggs.galaxy.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyrator.timeeggs.galaxy.R;
import com.cyrator.timeeggs.galaxy.base.absBaseActivity;
import com.cyrator.timeeggs.galaxy.countrycode.Country;
import com.cyrator.timeeggs.galaxy.countrycode.CountryCodeAdapter;
import com.cyrator.timeeggs.galaxy.countrycode.CountryCodeHandler;
import com.cyrator.timeeggs.galaxy.utils.UMENGUtil;

import java.util.ArrayList;

public class CountrycodeActivity extends absBaseActivity {

    private Country country;
    private ArrayList<Country> countryArrayList;
    /**
     * This one key carries both the incoming country and the returned one, so callers read the
     * result with it too.
     */
    public final static String CCKey = "Country";

    /**
     * The context must be a FragmentActivity because of the cast, and the pick comes back to its
     * onActivityResult with request code 310.
     */
    public static void startActivity(Context context,Country aCountry){
        Intent intent = new Intent(context, CountrycodeActivity.class);
        intent.putExtra(CCKey,aCountry);
        ((FragmentActivity)context).startActivityForResult(intent,310);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countrycode);
        // The extra is read back with getSerializableExtra, so the Country passed in travels as a
        // Serializable.
        country = (Country)getIntent().getSerializableExtra(CCKey);
        // With no incoming country, a placeholder with empty strings and 86 is used, and it
        // changes only if the user taps an item.
        if(country == null){
            country = new Country("","",86,"");
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_activity_countrycode));
        }
        CountryCodeHandler handler = new CountryCodeHandler();
        countryArrayList = handler.getCountryList();
        CountryCodeAdapter ccAdapter = new CountryCodeAdapter(this,R.layout.item_countrycode,countryArrayList);
        ListView view = (ListView) findViewById(R.id.countrycode_list_view);
        view.setAdapter(ccAdapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position is used directly as an index into the same list that was handed to the
                // adapter.
                country = countryArrayList.get(position);
                Intent intent = new Intent();
                intent.putExtra(CCKey, country);
                // If the user backs out without tapping, no result is set, so the caller gets
                // RESULT_CANCELED and no country extra.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMENGUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMENGUtil.onResume(this);
    }
}
