/*
 * Lets the player pick a payment method and optionally a coupon for an order, then reports the
 * chosen type and couponId through DialogDismissCallback. The list of pay types in PayRepModel is
 * edited in place. Picking a coupon removes the "ptb" entry, and cancelling the coupon appends it
 * again. currentPayIndex is shifted in both cases so it keeps pointing at the same method. Every
 * dismiss runs a one-time cleanup that drops the model, the adapter and the listener, and it calls
 * onCancel only on the first dismiss.
 */
package com.ixsanor.mysdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.model.PayInfo;
import com.ixsanor.mysdk.model.PayRepModel;
import com.ixsanor.mysdk.model.PayTypeModel;
import com.ixsanor.mysdk.utils.CommonUtils;
import com.ixsanor.mysdk.utils.DialogUtils;
import com.ixsanor.mysdk.view.PaymentAdapter;

import java.math.BigDecimal;
import java.util.List;

/**
 * 支付方式选择弹窗。
 */

public class GamePayDialog extends Dialog implements AdapterView.OnItemClickListener {

    private Activity mActivity;
    private PayRepModel payRepModel;
    private PayInfo payInfo;

    private DialogDismissCallback dismissListener;

    private PaymentAdapter paymentAdapter;
    /**
     * Index into the current pay-type list. 0 means the first listed type is used if nothing is
     * tapped, and -1 means no valid selection.
     */
    private int currentPayIndex = 0;
    /**
     * Set to the coupon position picked in VoucherDialog and passed back to it, so the earlier
     * pick can be shown. -1 means no coupon.
     */
    private int couponIndex = -1;
    /**
     * Null until a coupon is picked and "" after one is cancelled. This value is passed to
     * onConform as it stands.
     */
    private String couponId;
    private PayTypeModel ptbPayType = null;

    public GamePayDialog(Activity activity, PayRepModel model, PayInfo info, DialogDismissCallback listener) {
        super(activity, R.style.sdk_dialog_styles);
        this.mActivity = activity;
        this.payRepModel = model;
        this.payInfo = info;
        this.dismissListener = listener;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // The loop does not break, so if several entries have type "ptb" the last one is kept for
        // later removal and re-adding.
        if (model.getPaytype() != null) {
            for (PayTypeModel item : model.getPaytype()) {
                if (item.getType().equals("ptb")) {
                    ptbPayType = item;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_pay_fragment_layout);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(attrs);
        }
        initViews();
    }

    private void initViews() {
        TextView tv_back = findViewById(R.id.tv_back);
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_item_name = findViewById(R.id.tv_item_name);
        TextView tv_price = findViewById(R.id.tv_price);
        TextView tv_vouchers = findViewById(R.id.tv_vouchers);
        TextView tv_cancel_voucher = findViewById(R.id.tv_cancel_voucher);
        ListView lv_pay = findViewById(R.id.lv_pay);
        RelativeLayout rl_voucher = findViewById(R.id.rl_voucher);
        Button btn_pay = findViewById(R.id.btn_pay);
        tv_back.setVisibility(View.VISIBLE);
        rl_voucher.setVisibility(View.GONE);
        tv_item_name.setText(payInfo.getGoodsName());
        tv_price.setText("￥" + payInfo.getMoney());
        tv_title.setText("充值中心");
        tv_cancel_voucher.setVisibility(View.INVISIBLE);
        tv_back.setOnClickListener((v)-> {
            dismiss();
        });
        // The voucher row appears only when the coupon list is non-empty. This assumes getCoupon()
        // never returns null.
        if (!payRepModel.getCoupon().isEmpty()) {
            rl_voucher.setVisibility(View.VISIBLE);
        }
        rl_voucher.setOnClickListener((v) -> {
            VoucherDialog.show(mActivity, payRepModel, couponIndex, new VoucherDialog.DialogDismissCallback() {
                @Override
                public void onConform(String couponId, String couponName, double discount, int currentCouponIndex) {
                    couponIndex = currentCouponIndex;
                    tv_cancel_voucher.setVisibility(View.VISIBLE);
                    try {
                        GamePayDialog.this.couponId = couponId;
                        tv_vouchers.setText(couponName);
                        // The discounted price is the order amount minus the discount. For
                        // example, 30 with a 5.5 discount shows ￥24.5, and 100 with 10.0 shows
                        // ￥90.
                        BigDecimal discountDecimal = BigDecimal.valueOf(discount).stripTrailingZeros();
                        BigDecimal totalMoney = new BigDecimal(payInfo.getMoney());
                        String resultMoney = String.valueOf(totalMoney.subtract(discountDecimal));
                        tv_price.setText("￥" + resultMoney);
                        List<PayTypeModel> list = payRepModel.getPaytype();
                        // The position of ptb is found before removal so the selection can be
                        // shifted. With [alipay, ptb, wechat] and wechat selected at 2, removing
                        // ptb at 1 moves the selection to 1, still wechat. Selecting ptb itself
                        // clears the selection to -1.
                        int index = -1;
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getType().equals("ptb")) {
                                index = i;
                                break;
                            }
                        }
                        payRepModel.getPaytype().remove(ptbPayType);
                        if (currentPayIndex == index) {
                            currentPayIndex = -1;
                        } else if (currentPayIndex > index && index != -1) {
                            currentPayIndex--;
                        }
                        paymentAdapter.setPaymentList(payRepModel.getPaytype());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        });
        // Resets the coupon state and the price to the full amount, then puts the ptb method back
        // and tells the listener through onCancelCoupon.
        tv_cancel_voucher.setOnClickListener((v) -> {
            couponIndex = -1;
            couponId = "";
            tv_cancel_voucher.setVisibility(View.INVISIBLE);
            tv_vouchers.setText("点击选择优惠券");
            tv_price.setText("￥" + payInfo.getMoney());
            if (payRepModel.getPaytype() != null) {
                int index = -1;
                for (int i = 0; i < payRepModel.getPaytype().size(); i++) {
                    if (payRepModel.getPaytype().get(i).getType().equals("ptb")) {
                        index = i;
                        break;
                    }
                }
                // ptb is appended at the end, not put back in its old position, and only if listed.
                if (ptbPayType != null) {
                    payRepModel.getPaytype().add(ptbPayType);
                }
                paymentAdapter.setPaymentList(payRepModel.getPaytype());
                // If ptb was still found before the append, a selection at or after its old
                // position moves up by one.
                if (index != -1 && currentPayIndex >= index) {
                    currentPayIndex++;
                }
            }
            if (dismissListener != null) {
                dismissListener.onCancelCoupon();
            }
        });
        // The adapter is given the same list object that the coupon handlers edit. Each edit is
        // pushed again through setPaymentList.
        paymentAdapter = new PaymentAdapter(mActivity, payRepModel.getPaytype());
        lv_pay.setAdapter(paymentAdapter);
        lv_pay.setOnItemClickListener(this);
        btn_pay.setOnClickListener((v) -> {
            // Paying needs a listener, a selection and a pay-type list. A stale index outside the
            // list is reset to -1 and the user is asked to choose again. The dialog is not
            // dismissed here.
            if (dismissListener != null && currentPayIndex != -1 && payRepModel.getPaytype() != null) {
                if (currentPayIndex >= 0 && currentPayIndex < payRepModel.getPaytype().size()) {
                    PayTypeModel item = payRepModel.getPaytype().get(currentPayIndex);
                    dismissListener.onConform(item.getType(), couponId);
                } else {
                    currentPayIndex = -1;
                    CommonUtils.getInstance().showToast(mActivity, "请重新选择支付方式");
                }
            } else {
                CommonUtils.getInstance().showToast(mActivity, "请选择支付方式");
            }
        });
    }

    public static void show(Activity activity, PayRepModel model, PayInfo info, DialogDismissCallback listener) {
        DialogUtils.showDialog(activity,()->{
            // The dialog is created inside the runnable given to DialogUtils.showDialog. It is
            // shown only if not already showing.
            GamePayDialog dialog = new GamePayDialog(activity, model, info, listener);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap records the list position and updates the adapter's highlighted row.
        currentPayIndex = position;
        if (paymentAdapter != null) {
            paymentAdapter.setSelectedPosition(position);
        }
    }

    /**
     * Guards cleanupResources so it runs only once, even when dismiss() is called more than once.
     */
    private boolean isCleanedUp = false;

    /**
     * 资源清理方法 - 防止内存泄漏
     */
    private void cleanupResources() {
        if (isCleanedUp) return;

        isCleanedUp = true;

        // 清理适配器引用
        if (paymentAdapter != null) {
            paymentAdapter.cleanup();
            paymentAdapter = null;
        }

        // 清理数据引用
        payRepModel = null;
        ptbPayType = null;

        // 清理回调引用
        dismissListener = null;

        // 清理窗口引用
        mActivity = null;
    }

    @Override
    public void dismiss() {
        // 在对话框关闭前清理资源，回调先取出，清理后仍能通知
        DialogDismissCallback listener = dismissListener;
        cleanupResources();

        // 调用回调
        if (listener != null) {
            listener.onCancel();
        }

        super.dismiss();
    }

    /**
     * onConform carries the chosen type string and couponId. onCancel fires on the first dismiss,
     * including after a payment was confirmed, and onCancelCoupon fires when a chosen coupon is
     * removed.
     */
    public interface DialogDismissCallback {
        void onConform(String type, String couponId);

        void onCancel();

        void onCancelCoupon();
    }
}
