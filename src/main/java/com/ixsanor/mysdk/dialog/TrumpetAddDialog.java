/*
 * Builds an input dialog entirely in code and reports what the user typed through a Callback. The
 * constructor stores the type and the callback, then initDialog lays out a rounded white panel
 * with a title, a bordered single-line text field and a right-aligned cancel/confirm pair, and
 * wires their listeners. The isOK flag links the confirm button to the dismiss listener: confirm
 * sets it before dismissing, so a close reports either onConfirm or onCancel, never both. show()
 * clears the flag and raises the soft keyboard, and dismiss() acts only while the dialog is
 * visible.
 */
package com.ixsanor.mysdk.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsanor.mysdk.utils.ScreenUtils;

/**
 * 创建小号对话框
 *
 */
public class TrumpetAddDialog {
    private Context context;
    private AlertDialog dialog;
    private Button confirmBtn;
    /**
     * Selects the wording: 1 gives the add-sub-account title and nickname hint, and any other
     * value gives the security-code title and hint. It is read only while the views are built.
     */
    private int type;

    @SuppressLint("SetTextI18n")
    public TrumpetAddDialog(Activity activity, int type, TrumpetAddDialog.Callback callback) {
        this.callback = callback;
        this.context = activity;
        this.type = type;
        // type and callback are assigned first because initDialog reads type to pick the title and
        // hint text.
        initDialog(activity);
    }
    /**
     * Set by the confirm button just before dismissing and read by the dismiss listener to
     * suppress onCancel.
     */
    private boolean isOK = false;

    private final Callback callback;
    @SuppressLint("SetTextI18n")
    private void initDialog(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;

        // 根据屏幕方向计算对话框宽度
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;


        // Landscape screens get 40% of the width and portrait screens 60%: a 1080x2400 portrait
        // screen gives 1080*0.6 = 648 px, and a 2400x1080 landscape screen gives 2400*0.4 = 960
        // px.
        int dialogWidth = (int) (screenWidth * (screenWidth > screenHeight ? 0.4f : 0.6f));



        int buttonColor = Color.parseColor("#288DFE"); // 背景色
        // 根布局（圆角白色背景）
        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ScreenUtils.dip2px(activity,200), ViewGroup.LayoutParams.WRAP_CONTENT));
        // 设置圆角背景
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setCornerRadius(12 * density);
        rootBg.setColor(Color.WHITE);
        rootLayout.setBackground(rootBg);
        // 关键：添加内边距（避免输入框贴边）
        int padding = (int)  (20*density);
        int paddingTop = (int)  (24*density);
        int paddingBottom = (int)  (16*density);
        rootLayout.setPadding(padding, paddingTop, padding, paddingBottom);


        TextView tvTitle = new TextView(activity);
        tvTitle.setText(type==1?"添加小号":"安全码");
        tvTitle.setTextColor(Color.parseColor("#333333"));
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setTextSize(13);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setPadding(0, 0, 0, (int) (20*density));
        rootLayout.addView(tvTitle);

        // 输入框容器（使用线性布局包裹，方便控制宽高）
        LinearLayout inputContainer = new LinearLayout(activity);
        inputContainer.setOrientation(LinearLayout.HORIZONTAL);
        inputContainer.setPadding((int) (16*density), (int) (12*density), (int) (16*density), (int) (12*density)); // 容器内边距
        inputContainer.setMinimumHeight((int) (30*density)); // 最小高度
        GradientDrawable containerBg = new GradientDrawable();
        containerBg.setCornerRadius(8 * density);
        containerBg.setStroke((int) (1.5f*density), Color.parseColor("#E1E1E1"));
        containerBg.setColor(Color.WHITE);
        inputContainer.setBackground(containerBg);
        // 输入框本身
        EditText etInput = new EditText(activity);
        etInput.setHint(type==1?"请输入小号昵称":"请输入安全码");
        etInput.setHintTextColor(Color.parseColor("#999999"));
        etInput.setTextColor(Color.parseColor("#333333"));
        etInput.setTextSize(12);

        etInput.setSingleLine(true);
        etInput.setBackgroundColor(Color.TRANSPARENT); // 透明背景
        etInput.setPadding(0, 0, 0, 0); // 去除输入框默认内边距
        // Passing 0 removes the field's background drawable altogether, so the border drawn by
        // containerBg is the field's only visible frame.
        etInput.setBackgroundResource(0); // 清除输入框默认下划线

        etInput.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        inputContainer.addView(etInput);

        // 将容器添加到根布局
        LinearLayout.LayoutParams inputContainerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Reuses the 24dp top padding as the gap between the input field and the button row.
        inputContainerParams.bottomMargin = paddingTop;
        inputContainer.setLayoutParams(inputContainerParams);
        rootLayout.addView(inputContainer);

        // 按钮容器（右对齐）
        LinearLayout btnContainer = new LinearLayout(activity);
        btnContainer.setOrientation(LinearLayout.HORIZONTAL);
        btnContainer.setGravity(Gravity.END);
        btnContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button btnCancel = new Button(activity);
        btnCancel.setText("取 消");
        btnCancel.setTextSize(13);
        btnCancel.setTextColor(Color.parseColor("#666666"));
        btnCancel.setPadding(padding,  (int) (10*density),  padding, (int) (10*density));
        btnCancel.setMinWidth((int) (60*density));

        btnCancel.setBackgroundColor(Color.TRANSPARENT);

        GradientDrawable cancel = new GradientDrawable();
        cancel.setCornerRadius(6 * density);
        cancel.setStroke((int) (1.2f*density), Color.parseColor("#E1E1E1"));

        cancel.setColor(Color.parseColor("#F8F8F8"));
        // The rounded drawable replaces the transparent colour set above as the button background.
        btnCancel.setBackground(cancel);


        LinearLayout.LayoutParams btnCancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (40*density)
        );
        // Leaves a 12dp gap between the cancel and confirm buttons.
        btnCancelParams.rightMargin = (int) (12*density);
        btnCancel.setLayoutParams(btnCancelParams);
        // 确定按钮
        confirmBtn = new Button(activity);
        confirmBtn.setText("确 定");
        confirmBtn.setTextSize(13);
        confirmBtn.setTextColor(Color.WHITE);
        confirmBtn.setPadding(padding,  (int) (10*density),  padding, (int) (10*density));

        confirmBtn.setMinWidth((int) (60*density));

        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setCornerRadius(6 * density);
        btnBg.setColor(buttonColor);

        confirmBtn.setBackground(btnBg);


        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (40*density)
        );
        confirmBtn.setLayoutParams(btnParams);

        btnContainer.addView(btnCancel);
        btnContainer.addView(confirmBtn);
        rootLayout.addView(btnContainer);

        // 创建对话框（透明背景）
        dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setView(rootLayout)
                .create();
        // A transparent window background lets the rounded corners of rootBg show instead of the
        // window's own rectangular frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Outside taps do not close the dialog. The back key still cancels it, and that close
        // reaches the dismiss listener as a cancel.
        dialog.setCanceledOnTouchOutside(false);


        // The width is written into the window attributes each time the dialog is shown.
        // dialogWidth is captured from initDialog, so it reflects the screen size at construction,
        // not at a later show after rotation.
        dialog.setOnShowListener(di -> {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = dialogWidth;
            dialog.getWindow().setAttributes(params);
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dismiss listener reports onCancel.
                dialog.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is what gets reported. Whitespace-only input counts as empty,
                // so the button does nothing and the dialog stays open.
                String input = etInput.getText().toString().trim();
                if (input.isEmpty()) {
                    return;
                }
                // Set before dismiss so the dismiss listener sees the confirmation and skips
                // onCancel.
                isOK = true;

                dialog.dismiss();
                // 使用回调返回用户输入
                if (callback != null) {
                    // onConfirm runs after dismiss has already been requested, so the dialog is
                    // closing while the callback acts.
                    callback.onConfirm(input);
                }
            }
        });



        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Fires for the cancel button, the back key and outside calls to dismiss() alike;
                // only a close that follows a confirm is excluded.
                if (callback!=null&&!isOK){
                    callback.onCancel();
                }
            }
        });

        dialog.getWindow().setGravity(Gravity.CENTER); // 确保居中

    }



    /**
     * 显示对话框
     */
    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            // Resetting here means a dialog reopened after a confirm will again report onCancel if
            // it is closed without confirming.
            isOK = false;
            dialog.show();
            // Applied to the window right after it is shown, so the keyboard opens with the dialog
            // rather than waiting for a tap on the field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); // 始终弹出软键盘
        }
    }

    /**
     * 关闭对话框
     */
    public void dismiss() {
        // Guarded by isShowing, so a call on a hidden dialog does nothing and produces no
        // onCancel.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 回调接口
     */
    public interface Callback {
        /**
         * 用户点击确定按钮
         *
         * @param remark 用户输入的内容
         */
        void onConfirm(String remark);

        /**
         * Called on every close that does not come from a confirm with non-empty input.
         */
        void onCancel();
    }
}
