/*
 * Shows the user's sub-accounts in a list and lets the caller pick one or add a new one. onCreate
 * sizes the window and calls initViews, which fills the header from stored preferences, binds
 * TrumpetAdapter to the caller's list, and opens a TrumpetAddDialog to add entries; a successful
 * add request appends the returned model to that same list. Picking a row sends its openid to
 * onConform, and any other close goes through the overridden dismiss, which reports onCancel and
 * then cleans up. After cleanup the list, adapter, listener and activity fields are null, so
 * callbacks that arrive later must check them.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsanor.mysdk.R;
import com.ixsanor.mysdk.callback.ResponseCallback;
import com.ixsanor.mysdk.callback.StringDialogCallback;
import com.ixsanor.mysdk.model.ChildUserModel;
import com.ixsanor.mysdk.utils.CommonUtils;
import com.ixsanor.mysdk.utils.DialogUtils;
import com.ixsanor.mysdk.utils.Logger;
import com.ixsanor.mysdk.utils.ResponseUtils;
import com.ixsanor.mysdk.utils.SpPrefUtils;
import com.ixsanor.mysdk.utils.UserInformation;
import com.ixsanor.mysdk.view.TrumpetAdapter;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements OnItemClickListener itself, so row taps arrive in onItemClick below.
 */
public class TrumpetDialog extends Dialog implements AdapterView.OnItemClickListener {

    private Activity mActivity;
    private TrumpetAdapter adapter;
    /**
     * Held by reference, not copied: the add request appends to the caller's list, and the adapter
     * reads that same list.
     */
    private List<ChildUserModel> childUserModelList;
    /**
     * Cleared after a selection and during cleanup. dismiss reports onCancel only while this is
     * still set.
     */
    private DialogDismissCallback dismissListener;
    private boolean isCleanedUp = false;
    public TrumpetDialog(Activity activity, List<ChildUserModel> dataList, DialogDismissCallback listener) {
        super(activity, R.style.sdk_dialog_styles);
        mActivity = activity;
        childUserModelList = dataList;
        dismissListener = listener;

        // The back key and outside taps cancel the dialog. Dialog's cancel goes through the
        // overridden dismiss, so both report onCancel.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sdk_trumpet_fragment_layout);
        Window window = getWindow();

        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();

            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setAttributes(lp);
        }

        // initViews has to follow setContentView, because every view it looks up comes from that
        // layout.
        initViews();
    }

    private void initViews() {
        TextView tvBack = findViewById(R.id.tv_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvUsername = findViewById(R.id.tv_username);
        TextView tvTip = findViewById(R.id.tv_trumpet_tip);
        ImageView ivAbout = findViewById(R.id.iv_about);
        Button btnAdd = findViewById(R.id.btn_add);
        ListView listView = findViewById(R.id.lv_trumpet);

        tvBack.setVisibility(View.VISIBLE);
        tvTitle.setText("小号管理");
        tvUsername.setText(SpPrefUtils.getString(mActivity, "username", ""));
        // If the preference is missing, the tip shows a limit of 0.
        tvTip.setText("可创建" + SpPrefUtils.getInt(mActivity, "sub_limit", 0) + "个小号，创建后不可删除或者修改");

        ivAbout.setOnClickListener(v -> new AboutTrumpetDialog(mActivity).show());

        btnAdd.setOnClickListener(v -> new TrumpetAddDialog(mActivity, 1, new TrumpetAddDialog.Callback() {
            @Override
            public void onConfirm(String remark) {
                // A TreeMap keeps its keys sorted, so the signed parameters come out as cpsid,
                // gid, pid, remark whatever the insertion order.
                Map<String, String> map = new TreeMap<>();
                map.put("cpsid", UserInformation.getInstance().getCpsid());
                map.put("gid", UserInformation.getInstance().getGid());
                map.put("pid", UserInformation.getInstance().getPid());
                try {
                    // The remark is URL-encoded as UTF-8 before it is both sent and signed, so the
                    // signature covers the encoded form; for example, a space becomes +.
                    map.put("remark", URLEncoder.encode(remark,"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
                PostRequest<String> request = OkGo.post("https://sdk.example/android/sdk/add_sub");
                request.params(map);
                // The sign is computed from a LinkedHashMap copy that keeps the sorted key order
                // and does not contain the sign parameter itself.
                request.params("sign", CommonUtils.getInstance().getSigns(new LinkedHashMap<>(map)));
                request.execute(new StringDialogCallback(mActivity) {
                    @Override
                    public void onSuccess(Response<String> response) {
                        ResponseUtils.getBaseResponse(response.body(), new ResponseCallback<ChildUserModel>() {
                            @Override
                            public void onSuccess(ChildUserModel childUserModel) {
                                Logger.i("SQGamesSdk", "add_sub: " + childUserModel);
                                // A null model, or a dialog already closed and cleaned up, leaves
                                // the list and the view unchanged.
                                if (null != childUserModel && childUserModelList != null) {
                                    childUserModelList.add(childUserModel);
                                    // The list redraws because the adapter and this dialog share
                                    // childUserModelList.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            @Override
                            public void onFailure(int code, String msg) {
                                // A failed add shows the server's message as a toast and leaves
                                // the list unchanged.
                                CommonUtils.getInstance().showToast(mActivity, msg);
                            }
                        });
                    }

                    @Override
                    public void onError(Response<String> response) {

                    }
                });
            }

            @Override
            public void onCancel() {

            }
        }).show());

        tvBack.setOnClickListener(v -> this.dismiss());

        adapter = new TrumpetAdapter(getContext(), childUserModelList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Each call builds a new dialog inside the runnable passed to DialogUtils.showDialog.
     */
    public static void show(Activity activity, List<ChildUserModel> dataList, DialogDismissCallback listener) {
        DialogUtils.showDialog(activity, () -> {
            TrumpetDialog dialog = new TrumpetDialog(activity, dataList, listener);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same list the adapter displays, so it maps directly to the tapped
        // model.
        ChildUserModel childUserModel = childUserModelList.get(position);
        Logger.d("onItemClick: " + childUserModel.getOpenid());
        if (dismissListener != null) {
            dismissListener.onConform(childUserModel.getOpenid());
            // 已选择，关闭时不再回调 onCancel
            dismissListener = null;
            // The dialog closes only inside this branch; with no listener set, a tap neither
            // reports nor closes.
            this.dismiss();
        }
    }

    /**
     * 统一清理资源方法（避免内存泄漏）
     */
    private void cleanupResources() {
        if (isCleanedUp) {
            return; // 已清理则直接返回，避免重复操作
        }
        // The flag is set first, so a second dismiss returns immediately instead of cleaning up
        // again.
        isCleanedUp = true;

        // 1. 清理Adapter资源
        if (adapter != null) {
            adapter.cleanup();
            adapter = null;
        }

        // 2. 清空数据
        childUserModelList = null;
        dismissListener = null;

        // 3. 清理Activity引用
        mActivity = null; // 避免持有Activity导致内存泄漏
    }

    /**
     * 重写实例方法dismiss()
     */
    @Override
    public void dismiss() {
        // Captured before cleanup, which nulls dismissListener; without this copy onCancel could
        // never fire.
        DialogDismissCallback listener = dismissListener;
        cleanupResources();
        if (listener != null) {
            listener.onCancel();
        }
        // Cleanup and the onCancel callback both run before the parent class removes the window.
        super.dismiss(); // 调用父类原方法
    }

    public interface DialogDismissCallback {
        /**
         * Receives the openid of the chosen row; onCancel covers every other close.
         */
        void onConform(String openid);
        void onCancel();
    }
}
