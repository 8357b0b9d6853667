/*
 * Shows one modal dialog that takes a device through activation. It picks a starting step from the
 * installation's stage, then either collects a code or asks for confirmation. The chosen
 * activation call runs on SiyiActivation.IO, and its result is applied back on the UI thread. show
 * builds the dialog, message view and input field, which display, submit, setRunning and finish
 * all share. Results that finish activation dismiss the dialog and pass the result to the reload
 * callback. Other results turn the dialog into a retry, a replacement confirmation or an error
 * notice.
 */
package com.syleren.a2.watersort.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Dialog that collects an activation code or confirms a prepared activation, running the request off the UI thread. */
final class SiyiActivationPrompt {
    /**
     * The step decides the message text, whether the code field is shown, and the positive
     * button's label and visibility.
     */
    private enum Step { CODE, REPLACE, CONFIRM, STORAGE_ERROR }

    private final Activity activity;
    private final SiyiActivation activation;
    private final SiyiActivation.Installation installation;
    private final Consumer<SiyiActivation.Result> reload;
    /**
     * Set only while a dialog is open and cleared on dismissal. Because show returns early while
     * it is set, a prompt has at most one dialog at a time.
     */
    private AlertDialog dialog;
    /**
     * REPLACE is only entered from finish, after the server asks for a replacement.
     */
    private Step step;
    private TextView message;
    private EditText input;

    SiyiActivationPrompt(Activity activity, SiyiActivation activation,
            SiyiActivation.Installation installation,
            Consumer<SiyiActivation.Result> reload) {
        this.activity = activity;
        this.activation = activation;
        this.installation = installation;
        this.reload = reload;
    }

    void show(boolean confirmMigration) {
        if (dialog != null || activity.isFinishing() || activity.isDestroyed()) return;
        // For example, stage NEEDS_CONFIRMATION starts at CONFIRM, which hides the code field and
        // labels the button "完成激活".
        step = switch (installation.stage) {
            case NEEDS_CONFIRMATION -> Step.CONFIRM;
            case STORAGE_ERROR -> Step.STORAGE_ERROR;
            default -> Step.CODE;
        };
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(activity.getResources().getDisplayMetrics().density * 24.0F);
        content.setPadding(pad, pad / 2, pad, 0);
        message = new TextView(activity);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(message);
        input = new EditText(activity);
        input.setHint("激活码");
        input.setSingleLine(true);
        // The password variation masks the code, and disabling state saving and autofill keeps it
        // from being restored or offered again later.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        content.addView(input);
        // Both buttons get null listeners here; after show, the positive button's listener is
        // replaced so that a click runs submit without the default auto-dismiss.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("设备激活").setView(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("激活", null).create();
        // FLAG_SECURE blocks screenshots and screen recording of the dialog window.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Clearing the field drops the entered code. Nulling the dialog lets show build a fresh
        // one and makes submit's callback ignore results that belong to the old dialog.
        dialog.setOnDismissListener(ignored -> { input.setText(""); dialog = null; });
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        // getButton returns null until the dialog is shown, so the button is wired only after
        // show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> submit());
        display(null);
        // Confirmation starts on its own only when the caller asks for it and the installation is
        // waiting for confirmation.
        if (confirmMigration && step == Step.CONFIRM) submit();
    }

    /**
     * Any problem text is appended after a blank line, so the step's instruction stays visible
     * above the error.
     */
    private void display(String problem) {
        String text = switch (step) {
            case CODE -> installation.stage == SiyiActivation.Stage.MIGRATION
                    ? "输入管理员为本机提供的激活码。确认后切换到设备管理接入，并保留本机档案和训练记录。"
                    : "输入管理员提供的激活码。激活后可使用人脸识别和云端服务。";
            case REPLACE -> "此激活码对应的实例已有安装。恢复到这台 Pad 后，旧安装将失去云接入权限。";
            case CONFIRM -> "设备配置已保存，请联网完成激活。";
            case STORAGE_ERROR -> "未能读取本机激活配置，请联系管理员。本地训练和记录仍可使用。";
        };
        message.setText(problem == null ? text : text + "\n\n" + problem);
        input.setVisibility(step == Step.CODE ? View.VISIBLE : View.GONE);
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setVisibility(step == Step.STORAGE_ERROR ? View.GONE : View.VISIBLE);
        positive.setText(switch (step) {
            case CONFIRM -> "完成激活";
            case REPLACE -> "确认替换";
            default -> installation.stage == SiyiActivation.Stage.MIGRATION ? "确认接入" : "激活";
        });
    }

    private void submit() {
        // At REPLACE the field is hidden but still holds the earlier code, so exchange resends
        // that code with replacement set to true.
        String code = input.getText().toString().trim();
        boolean replacement = step == Step.REPLACE;
        if (step != Step.CONFIRM && code.isEmpty()) {
            display("请输入激活码。");
            input.requestFocus();
            return;
        }
        // CONFIRM ignores the field entirely and confirms the stored installation.
        Supplier<SiyiActivation.Result> work = step == Step.CONFIRM
                ? () -> activation.confirm(installation)
                : () -> activation.exchange(code, replacement);
        // Captures which dialog started the request; if it is dismissed or replaced before the
        // result arrives, the result is dropped.
        AlertDialog attempt = dialog;
        setRunning(true);
        // The blocking work runs on the IO executor, and only runOnUiThread touches the views.
        SiyiActivation.IO.execute(() -> {
            SiyiActivation.Result result = work.get();
            activity.runOnUiThread(() -> {
                if (dialog != attempt || activity.isFinishing() || activity.isDestroyed()) return;
                finish(result);
            });
        });
    }

    /**
     * While a request runs, back-cancel, both buttons and the field are disabled. The progress
     * text shown here stays until display rewrites the message.
     */
    private void setRunning(boolean running) {
        dialog.setCancelable(!running);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!running);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!running);
        input.setEnabled(!running);
        if (running) message.setText(step == Step.CONFIRM ? "正在确认设备激活…" : "正在提交激活请求…");
    }

    private void finish(SiyiActivation.Result result) {
        // These three results end the flow; reload decides what happens next.
        if (result == SiyiActivation.Result.PREPARED || result == SiyiActivation.Result.CONFIRMED
                || result == SiyiActivation.Result.RESTART_REQUIRED) {
            dialog.dismiss();
            reload.accept(result);
            return;
        }
        setRunning(false);
        // Keeps the entered code for the replacement request and hides the keyboard, since the
        // field is about to be hidden.
        if (result == SiyiActivation.Result.REPLACEMENT_REQUIRED) {
            step = Step.REPLACE;
            InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            display(null);
            return;
        }
        // Code-related failures clear the field and return to entry. Under CONFIRM the step stays
        // the same and only the message is shown. Results such as BUSY keep both the step and the
        // code for a retry.
        if (step != Step.CONFIRM && (result == SiyiActivation.Result.INVALID_CODE
                || result == SiyiActivation.Result.EXPIRED_CODE
                || result == SiyiActivation.Result.INSTANCE_MISMATCH)) {
            step = Step.CODE;
            input.setText("");
        }
        display(switch (result) {
            case INVALID_CODE -> "激活码无效，请核对后重试。";
            case EXPIRED_CODE -> "激活码已过期，请联系管理员续签或补发。";
            case DISABLED -> "此设备当前无法激活，请联系管理员。";
            case INSTANCE_MISMATCH -> "激活码对应的实例与本机记录的实例不同。请联系管理员按本机原实例发码。\n"
                    + "本机实例 ID：" + activation.padInstanceId();
            case BUSY -> "操作过于频繁，请稍后重试。";
            case STORAGE_ERROR -> "未能保存或读回本机激活配置。请重试，或联系管理员。";
            case NETWORK_UNKNOWN -> "连接中断，激活结果尚未确认。请联网后重试。";
            default -> "激活结果尚未确认，请稍后重试。";
        });
    }

    /**
     * Dismissing fires the dismiss listener, which clears the code and lets any pending result be
     * ignored.
     */
    void close() {
        if (dialog != null) dialog.dismiss();
    }
}
