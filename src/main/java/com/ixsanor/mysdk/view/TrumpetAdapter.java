/*
 * Adapts a list of ChildUserModel entries to a list view, one TextView row per entry showing its
 * name, reusing a row view passed back instead of inflating a new one. After cleanup drops the
 * list and context, getCount reports zero, so a list view that asks again sees no rows.
 */
package com.ixsanor.mysdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.model.ChildUserModel;

import java.util.List;

/**
 * 小号列表，一行一个小号名。
 */
public class TrumpetAdapter extends BaseAdapter {
    private Context context;
    private List<ChildUserModel> childUserList;

    public TrumpetAdapter(Context context, List<ChildUserModel> childUserList) {
        this.context = context;
        this.childUserList = childUserList;
    }

    public void cleanup() {
        childUserList = null;
        context = null;
    }

    @Override
    public int getCount() {
        return childUserList == null ? 0 : childUserList.size();
    }

    @Override
    public Object getItem(int position) {
        // Indexes the list directly, so a position is valid only while it is below getCount.
        return childUserList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must itself be a TextView, because both a recycled view and a
        // freshly inflated one are cast to it.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.sdk_item_trumpet, parent, false));
        row.setText(childUserList.get(position).getName());
        return row;
    }
}
