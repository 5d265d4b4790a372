/*
 * Lists the coupons of a payment response and reports which one the user taps. onCreate sizes the
 * window and binds VoucherAdapter to payRepModel.getCoupon(). A row tap passes that coupon's id,
 * title, money and position to onConform, then closes the dialog. Every other close reports
 * onCancel through the overridden dismiss, which then nulls the model, adapter, listener and
 * activity fields.
 */
package com.ixsanor.mysdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.model.PayRepModel;
import com.ixsanor.mysdk.utils.DialogUtils;
import com.ixsanor.mysdk.view.VoucherAdapter;

public class VoucherDialog extends Dialog implements AdapterView.OnItemClickListener {

    private Activity mActivity;
    private VoucherAdapter voucherAdapter;
    private int couponIndex;
    private PayRepModel payRepModel;
    private DialogDismissCallback dismissListener;
    private boolean isCleanedUp = false;
    /**
     * The model and listener are held until cleanup; couponIndex stays fixed for the life of the
     * dialog.
     */
    public VoucherDialog(Activity activity, PayRepModel payRepModel, int couponIndex, DialogDismissCallback listener) {
        super(activity, R.style.sdk_dialog_styles);
        mActivity = activity;
        this.payRepModel = payRepModel;
        this.couponIndex = couponIndex;
        dismissListener = listener;

        // Outside taps and the back key cancel the dialog through the overridden dismiss, which
        // reports onCancel.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sdk_voucher_fragment_layout);
        Window window = getWindow();

        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();

            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setAttributes(lp);
        }

        // Must follow setContentView, because initViews looks its views up in that layout.
        initViews();
    }

    private void initViews() {
        TextView tvBack = findViewById(R.id.tv_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        ListView listView = findViewById(R.id.lv_voucher);

        tvBack.setVisibility(View.VISIBLE);
        tvTitle.setText("优惠卷");

        tvBack.setOnClickListener(v -> this.dismiss());

        // payRepModel must be non-null here. couponIndex is passed only to the adapter.
        voucherAdapter = new VoucherAdapter(mActivity, couponIndex, payRepModel.getCoupon());
        listView.setAdapter(voucherAdapter);
        listView.setOnItemClickListener(this);
    }

    public static void show(Activity activity, PayRepModel payRepModel, int couponIndex, DialogDismissCallback listener) {
        DialogUtils.showDialog(activity, () -> {
            VoucherDialog dialog = new VoucherDialog(activity, payRepModel, couponIndex, listener);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (dismissListener != null) {
            // The tapped coupon is read from the model's list by position, in the order the
            // adapter shows; position itself is returned as currentIndex.
            dismissListener.onConform(payRepModel.getCoupon().get(position).getId(), payRepModel.getCoupon().get(position).getTitle(), payRepModel.getCoupon().get(position).getMoney(), position);
            // 已选择，关闭时不再回调 onCancel
            dismissListener = null;
        }
        // Unlike the TrumpetDialog row handler, this closes on every tap. onCancel is skipped only
        // when a listener was just notified and cleared.
        this.dismiss();
    }

    /**
     * 统一清理资源方法（避免内存泄漏）
     */
    private void cleanupResources() {
        if (isCleanedUp) {
            return; // 已清理则直接返回，避免重复操作
        }
        // Set before anything is released, so a repeated dismiss finds cleanup already done.
        isCleanedUp = true;

        // 1. 清理Adapter资源
        if (voucherAdapter != null) {
            voucherAdapter.cleanup();
            voucherAdapter = null;
        }

        // 2. 清空数据
        payRepModel = null;
        dismissListener = null;

        // 3. 清理Activity引用
        mActivity = null; // 避免持有Activity导致内存泄漏
    }

    /**
     * 重写实例方法dismiss()
     */
    @Override
    public void dismiss() {
        // Copied before cleanup nulls dismissListener, so onCancel can still be reported.
        DialogDismissCallback listener = dismissListener;
        cleanupResources();
        if (listener != null) {
            listener.onCancel();
        }
        super.dismiss(); // 调用父类原方法
    }

    public interface DialogDismissCallback {
        /**
         * money is passed as a double straight from the coupon model.
         */
        void onConform(String id, String title, double money, int currentIndex);
        void onCancel();
    }
}
