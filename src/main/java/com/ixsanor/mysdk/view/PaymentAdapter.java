/*
 * List adapter for pay types that keeps the chosen entry as an object reference. The constructor
 * chooses the first entry, setPaymentList keeps the choice only if that same object is in the new
 * list, and setSelectedPosition changes it. getView reuses a given row or inflates
 * sdk_item_pay_type as a CheckedTextView and ticks the row whose item is the chosen object.
 * cleanup drops the list, the choice and the context, after which getCount is 0.
 */
package com.ixsanor.mysdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.model.PayTypeModel;

import java.util.List;

/**
 * 支付方式列表，选中的一项打勾。
 */
public class PaymentAdapter extends BaseAdapter {
    private Context context;
    private List<PayTypeModel> paymentList;
    /**
     * The chosen type itself, so it stays marked when the list changes around it; null once it
     * is no longer listed. The first type is chosen at the start.
     */
    private PayTypeModel selected;

    public PaymentAdapter(Context context, List<PayTypeModel> paymentList) {
        this.context = context;
        this.paymentList = paymentList;
        // A null or empty list starts with nothing chosen.
        selected = paymentList == null || paymentList.isEmpty() ? null : paymentList.get(0);
    }

    public void setPaymentList(List<PayTypeModel> paymentList) {
        this.paymentList = paymentList;
        // contains uses equals, and PayTypeModel does not override it, so a new list of freshly
        // parsed objects clears the choice even if the names are the same.
        if (paymentList == null || !paymentList.contains(selected)) {
            selected = null;
        }
        // Asks the list to draw again, so the check mark follows the new state.
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        // The position must be within the list, or List.get throws.
        selected = paymentList.get(position);
        notifyDataSetChanged();
    }

    public void cleanup() {
        paymentList = null;
        selected = null;
        context = null;
    }

    @Override
    public int getCount() {
        // A null list, including after cleanup, counts as empty.
        return paymentList == null ? 0 : paymentList.size();
    }

    @Override
    public Object getItem(int position) {
        return paymentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id can point to a different item after the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of sdk_item_pay_type must be a CheckedTextView for this cast.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.sdk_item_pay_type, parent, false));
        PayTypeModel item = paymentList.get(position);
        row.setText(item.getName());
        // Compares by identity, matching how selected is kept.
        row.setChecked(item == selected);
        return row;
    }
}
