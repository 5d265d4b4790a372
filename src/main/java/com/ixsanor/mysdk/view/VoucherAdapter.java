/*
 * Adapts coupon models to list rows that show each coupon's title and its amount after a minus and
 * currency sign. The row whose position equals the one fixed at construction is checked. A row
 * passed back by the list view is reused, and cleanup releases the list and context so getCount
 * falls to zero.
 */
package com.ixsanor.mysdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.model.CouponModel;

import java.util.List;

/**
 * 优惠券列表：标题和金额，当前使用的一张打勾（-1 为未使用）。
 */
public class VoucherAdapter extends BaseAdapter {
    private Context context;
    /**
     * Fixed for the adapter's lifetime; -1 matches no position, so no row is checked.
     */
    private final int selectedPosition;
    private List<CouponModel> couponList;

    public VoucherAdapter(Context context, int selectedPosition, List<CouponModel> couponList) {
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.couponList = couponList;
    }

    public void cleanup() {
        couponList = null;
        context = null;
    }

    @Override
    public int getCount() {
        return couponList == null ? 0 : couponList.size();
    }

    @Override
    public Object getItem(int position) {
        return couponList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated against the parent for its layout params but not attached, since the list view
        // attaches the returned row itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.sdk_item_voucher, parent, false);
        CouponModel coupon = couponList.get(position);
        CheckedTextView title = row.findViewById(R.id.tv_name);
        title.setText(coupon.getTitle());
        // Set on every bind, so a reused row that was checked for another position is unchecked
        // here.
        title.setChecked(position == selectedPosition);
        ((TextView) row.findViewById(R.id.tv_money)).setText("-￥" + coupon.getMoney());
        return row;
    }
}
