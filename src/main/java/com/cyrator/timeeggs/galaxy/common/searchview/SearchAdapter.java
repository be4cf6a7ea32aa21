/*
 * Adapter of JSearchView's suggestion list. Each row shows a suggestion's name, and below it its
 * district and address. A null list counts as empty.
 */
package com.cyrator.timeeggs.galaxy.common.searchview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The adapter's own list: the constructor and updateData copy the given entries into it, so
     * later changes to the caller's list are not seen until updateData is called again.
     */
    private List<SearchEntity> mData = new ArrayList<>();

    public SearchAdapter(Context context, List<SearchEntity> data) {
        this.mContext = context;
        if (data != null) {
            mData.addAll(data);
        }
    }

    // 替换全部提示，null 表示清空
    public void updateData(List<SearchEntity> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public SearchEntity getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across updateData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as tag, so the two text views are looked
        // up only when a row is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
            holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(android.R.id.text1);
            holder.txtAddress = (TextView) convertView.findViewById(android.R.id.text2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SearchEntity entity = getItem(position);
        holder.txtName.setText(entity.getName());
        // Null parts become empty strings and are joined with no separator; when both are empty
        // the second line is hidden so the row shows just the name.
        String district = entity.getDistrict() == null ? "" : entity.getDistrict();
        String address = entity.getAddress() == null ? "" : entity.getAddress();
        holder.txtAddress.setText(district + address);
        holder.txtAddress.setVisibility(TextUtils.isEmpty(district + address) ? View.GONE : View.VISIBLE);
        return convertView;
    }

    private static class ViewHolder {
        TextView txtName;
        TextView txtAddress;
    }
}
