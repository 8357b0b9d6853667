/*
 * Drives the entry screen's activation dialog against the ActivationServer stub and checks the
 * stage SiyiActivation.load derives from the stored record. Tests either write the record with
 * record or go through the page's SiyiActivation interface, then read the stage back through a new
 * SiyiActivation. input and submit find the code field and message by walking the dialog's views,
 * and submit polls until the expected message shows.
 */
package com.syleren.a2.watersort.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syleren.a2.stubs.ActivationServer;
import com.syleren.a2.stubs.Page;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Started before each test; refusals are counted in ActivationServer.refused.
     */
    @Before public void server() throws Exception { ActivationServer.start(); }

    private static EditText input(View view) {
        // Depth-first; returns the first EditText, or null if the tree has none.
        if (view instanceof EditText edit) return edit;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = input(group.getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the dialog's positive button and waits until its message shows the text. */
    private static String submit(AlertDialog dialog, String expected) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Relies on the message TextView being the first child of the layout that holds the code
        // field.
        TextView message = (TextView) ((ViewGroup) input(dialog.getWindow().getDecorView()).getParent()).getChildAt(0);
        // Polls up to 20 seconds, idling the page every 5 ms, and fails with the last message
        // seen.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            Page.idle();
            if (message.getText().toString().contains(expected)) return message.getText().toString();
        }
        throw new AssertionError("message: " + message.getText());
    }

    private void record(Object data) throws Exception {
        // Writes the record where SiyiActivation reads it, in the no-backup files directory,
        // replacing any earlier one.
        Files.writeString(new File(context.getNoBackupFilesDir(), "siyi-activation.json").toPath(), data.toString());
    }

    /**
     * Full record: three ids, origin, a cloud block with a 40-character token and timeouts, and an
     * identical identity block; only confirmed varies.
     */
    private static JSONObject full(boolean confirmed) throws Exception {
        JSONObject cloud = new JSONObject().put("url", "https://activation.example").put("token", "t".repeat(40))
                .put("connect_timeout_ms", 5000).put("read_timeout_ms", 15000).put("request_timeout_ms", 20000);
        return new JSONObject().put("installation_id", UUID.randomUUID().toString()).put("operation_id", UUID.randomUUID().toString())
                .put("instance_id", UUID.randomUUID().toString()).put("activation_origin", "https://activation.example")
                .put("confirmed", confirmed).put("cloud", cloud).put("identity", new JSONObject(cloud.toString()));
    }

    @Test public void codeIsSentAndTheRefusalIsShown() throws Exception {
        Page page = new Page(EntryScreenTest.launch()).loaded();
        assertEquals("code", page.call("SiyiActivation", "mode"));
        page.call("SiyiActivation", "open");
        AlertDialog dialog = AppUpdateTest.dialog("设备激活");
        int before = ActivationServer.refused;
        // An empty code is refused in the dialog: the server's refusal count stays the same.
        submit(dialog, "请输入激活码。");
        assertEquals(before, ActivationServer.refused);
        EditText code = input(dialog.getWindow().getDecorView());
        code.setText("A2-7788-5566");
        submit(dialog, "激活码无效，请核对后重试。");
        // A wrong code reaches the server once and the field is cleared.
        assertEquals(before + 1, ActivationServer.refused);
        assertEquals("", code.getText().toString());
        SiyiActivation.Installation state = new SiyiActivation(context).load();
        // After the refusal the record still holds just its two ids, and the cloud configuration
        // reports LAN_NOT_CONFIGURED.
        assertEquals(SiyiActivation.Stage.NEEDS_CODE, state.stage);
        assertEquals(2, state.data.length());
        assertEquals("LAN_NOT_CONFIGURED", state.cloud.code());
    }

    @Test public void storedRecordsLoadAsTheirStage() throws Exception {
        SiyiActivation activation = new SiyiActivation(context);
        // Ids only need a code; a full unconfirmed record needs confirmation; confirmed is active;
        // truncated JSON is a storage error.
        record(new JSONObject().put("installation_id", UUID.randomUUID().toString()).put("operation_id", UUID.randomUUID().toString()));
        assertEquals(SiyiActivation.Stage.NEEDS_CODE, activation.load().stage);
        record(full(false));
        assertEquals(SiyiActivation.Stage.NEEDS_CONFIRMATION, activation.load().stage);
        record(full(true));
        assertEquals(SiyiActivation.Stage.ACTIVE, activation.load().stage);
        record("{\"installation_id\":");
        assertEquals(SiyiActivation.Stage.STORAGE_ERROR, activation.load().stage);
    }

    @Test public void legacyConfigurationOffersMigration() throws Exception {
        // An old siyi-cloud.json in the files directory, even {}, leads to migration and the
        // page's migrate mode.
        Files.writeString(new File(context.getFilesDir(), "siyi-cloud.json").toPath(), "{}");
        assertEquals(SiyiActivation.Stage.MIGRATION, new SiyiActivation(context).load().stage);
        assertEquals("migrate", new Page(EntryScreenTest.launch()).loaded().call("SiyiActivation", "mode"));
    }

    @Test public void pendingConfirmationIsRefusedAndStaysPending() throws Exception {
        record(full(false));
        Page page = new Page(EntryScreenTest.launch()).loaded();
        assertEquals("confirm", page.call("SiyiActivation", "mode"));
        page.call("SiyiActivation", "open");
        AlertDialog dialog = AppUpdateTest.dialog("设备激活");
        // In the confirm stage the positive button completes activation instead of submitting a
        // code.
        assertEquals("完成激活", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNotNull(submit(dialog, "此设备当前无法激活，请联系管理员。"));
        // A refused confirmation leaves the record unconfirmed.
        assertTrue(new SiyiActivation(context).load().stage == SiyiActivation.Stage.NEEDS_CONFIRMATION);
    }
}
