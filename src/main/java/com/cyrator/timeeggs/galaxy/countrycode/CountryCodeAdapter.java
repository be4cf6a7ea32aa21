/*
 * Renders each Country as a list row showing its name, prefixed by its flag text when that is
 * non-empty, and its calling code after a plus sign. Rows are inflated from the layout given to
 * the constructor. Recycled views are reused through a ViewHolder kept in the view's tag, so each
 * inflated row looks up its two TextViews only once.
 */
package com.cyrator.timeeggs.galaxy.countrycode;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrator.timeeggs.galaxy.R;

import java.util.List;

public class CountryCodeAdapter extends ArrayAdapter<Country> {
    /**
     * Layout inflated for each new row; it must contain the countrycode_name and countrycode_code
     * views, or the holder's TextViews are null and setText throws.
     */
    private int resourceID;
    public CountryCodeAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Country> objects) {
        super(context, resource, objects);
        resourceID = resource;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Country country = getItem(position);
        View view;
        final ViewHolder viewHolder;
        // With no recycled row a fresh one is inflated and its holder attached as the tag;
        // otherwise the holder saved earlier is read back from the tag.
        if(convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceID, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cname = (TextView)view.findViewById(R.id.countrycode_name);
            viewHolder.ccode = (TextView)view.findViewById(R.id.countrycode_code);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        Activity context = (Activity)getContext();
        String flag = country.getFlag();
        String strShowName = country.getName();
        // Example: flag text F and name N show as "F  N" with two spaces; an empty or null flag
        // shows just N.
        if(!TextUtils.isEmpty(flag))
            strShowName = flag + "  " + strShowName;
        viewHolder.cname.setText(strShowName);
        // A calling code of 44 displays as +44.
        viewHolder.ccode.setText("+" + country.getCountryCode());
        return view;
    }

    class ViewHolder {
        TextView cname;
        TextView ccode;
    }
}
