/*
 * Drives the started app through the page's everyday jobs in Robolectric. The test plays the page
 * by calling the GeckoView delegates and extension ports directly, then watches the intents the
 * activity starts, its dialogs and toasts. Jobs covered are navigation, bridge calls, commands
 * sent to the page, file picking, choice dialogs and downloads. start builds a ready app and takes
 * its session and its extension from GeckoEnvironment before each test, and stop closes the app.
 */
package com.evneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-9 through the started app, with the test playing the page through the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    private StartedApp app;
    private GeckoSession session;
    private WebExtension extension;

    @Before
    public void start() throws Exception {
        app = new StartedApp().ready();
        session = app.session();
        // Blocks until the environment's extension is ready; the bridge tests compare page senders
        // against it.
        extension = GeckoEnvironment.get(app.activity).ready.get();
    }

    @After
    public void stop() {
        app.close();
    }

    @Test
    public void sameHostLinksStayOthersOpenOutsideAndBackWalksHistory() throws Exception {
        String first = app.url();
        // A URL on another host is not loaded in place; an ACTION_VIEW intent hands it to the
        // system.
        session.loadUri("https://example.org/help");
        StartedApp.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent outside = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/help", outside.getDataString());
        // A new-window request goes outside even on the app's own host.
        session.getNavigationDelegate().onNewSession(session, first + "?window");
        assertEquals(first + "?window", shadowOf(app.activity).getNextStartedActivity().getDataString());

        session.loadUri(first + "?second");
        // Waits for both the URL and the back history, so the back press below has a page to
        // return to.
        StartedApp.until(() -> app.url().endsWith("?second") && app.activity.browser.canGoBack());
        app.activity.onBackPressed();
        StartedApp.until(() -> app.url().equals(first));
        assertFalse(app.activity.browser.canGoBack());
        // With no history left, back finishes the activity instead of navigating.
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void bridgeAnswersThePageAndRefusesStrangers() throws Exception {
        JSONObject appearance = app.invoke("setAppearance", true, "#112233");
        assertTrue(appearance.getBoolean("success"));
        // The page's six-digit colour becomes an opaque status bar colour, with alpha 0xff added.
        StartedApp.until(() -> app.activity.getWindow().getStatusBarColor() == 0xff112233);
        // An unknown method answers with success false and an error that names the method.
        JSONObject unknown = app.invoke("noSuchMethod");
        assertFalse(unknown.getBoolean("success"));
        assertTrue(unknown.getString("error").contains("noSuchMethod"));

        // Calls from a different extension, or from the right extension on another host, get no
        // answer at all (null).
        assertNull(app.invoke(app.page(new WebExtension("resource://other/", "other@example.org"), app.url()), "backgroundRunStatus"));
        assertNull(app.invoke(app.page(extension, "https://example.org/"), "backgroundRunStatus"));

        WebExtension.Port port = app.connect(new ArrayList<>());
        // A diagnostic message sent on the port is kept and later appears in the diagnosticsReport
        // result.
        port.getDelegate().onPortMessage(new JSONObject().put("diagnostic",
                new JSONObject().put("kind", "page-error").put("message", "page exploded").put("line", 7)), port);
        assertTrue(app.invoke("diagnosticsReport").getString("result").contains("page exploded"));
    }

    @Test
    public void commandsReachThePageAndRepliesMatchTheirId() throws Exception {
        List<Object> received = new ArrayList<>();
        WebExtension.Port port = app.connect(received);
        // An intent with BackgroundRunSettings.OPEN becomes the first message the page receives, a
        // command of type open-background-settings.
        app.controller.newIntent(new Intent(app.activity, MainActivity.class).setAction(BackgroundRunSettings.OPEN));
        JSONObject open = (JSONObject) received.get(0);
        assertEquals("open-background-settings", open.getJSONObject("command").getString("type"));

        List<String> completions = new ArrayList<>();
        app.activity.browser.command("probe", new JSONObject(), completions::add);
        // The command sent by browser.command is the second port message, and its id is what the
        // reply must carry.
        String id = ((JSONObject) received.get(1)).getString("id");
        // A reply with an unknown id is ignored, the matching reply completes the command once,
        // and a second reply with the same id is dropped, so completions holds only "done".
        port.getDelegate().onPortMessage(new JSONObject().put("id", "unknown").put("success", true).put("result", "stray"), port);
        port.getDelegate().onPortMessage(new JSONObject().put("id", id).put("success", true).put("result", "done"), port);
        port.getDelegate().onPortMessage(new JSONObject().put("id", id).put("success", true).put("result", "late"), port);
        assertEquals(List.of("done"), completions);
    }

    @Test
    public void filePickIsStagedForThePage() throws Exception {
        // The file is placed under runtime-diagnostics/export so the com.evneza.app.diagnostics
        // FileProvider can give it a content Uri.
        File picked = new File(app.activity.getFilesDir(), "runtime-diagnostics/export/notes.txt");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // A single-file prompt for text/plain should open an ACTION_OPEN_DOCUMENT chooser limited
        // to that MIME type.
        FilePrompt prompt = new FilePrompt("", FilePrompt.Type.SINGLE, new String[] {"text/plain"});
        GeckoResult<PromptResponse> result = session.getPromptDelegate().onFilePrompt(session, prompt);
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        assertEquals("text/plain", chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0]);
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app.activity, "com.evneza.app.diagnostics", picked)));
        PromptResponse response = StartedApp.await(result);
        assertTrue(response.confirmed);
        // The page gets a staged local file, not the picked content Uri; it keeps the original
        // name and bytes.
        Uri staged = ((Uri[]) response.value)[0];
        assertEquals("notes.txt", staged.getLastPathSegment());
        assertEquals("hello", new String(Files.readAllBytes(new File(staged.getPath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void folderPickIsRefusedAndCancelDismisses() throws Exception {
        // Folder prompts are answered at once as not confirmed, with a toast about folders, and no
        // chooser is opened.
        PromptResponse folder = StartedApp.await(session.getPromptDelegate().onFilePrompt(session,
                new FilePrompt("", FilePrompt.Type.FOLDER, new String[0])));
        assertFalse(folder.confirmed);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("文件夹"));

        GeckoResult<PromptResponse> result = session.getPromptDelegate().onFilePrompt(session,
                new FilePrompt("", FilePrompt.Type.MULTIPLE, new String[0]));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        // A MULTIPLE prompt allows multiple selection in the chooser; cancelling completes the
        // prompt as not confirmed.
        assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertFalse(StartedApp.await(result).confirmed);
    }

    @Test
    public void selectShowsANativeChoiceDialog() throws Exception {
        ChoicePrompt.Choice[] choices = {
                new ChoicePrompt.Choice("a", "苹果", false, false, false, null),
                new ChoicePrompt.Choice("b", "香蕉", false, true, false, null)};
        GeckoResult<PromptResponse> result = session.getPromptDelegate().onChoicePrompt(session,
                new ChoicePrompt("水果", null, ChoicePrompt.Type.SINGLE, choices));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getListView().isItemChecked(1));
        shadowOf(dialog.getListView()).performItemClick(0);
        PromptResponse response = StartedApp.await(result);
        assertTrue(response.confirmed);
        assertEquals("a", ((String[]) response.value)[0]);
    }

    @Test
    public void choicesStayVisibleBesideAMessage() throws Exception {
        ChoicePrompt.Choice[] choices = {new ChoicePrompt.Choice("a", "苹果", false, false, false, null)};
        session.getPromptDelegate().onChoicePrompt(session,
                new ChoicePrompt("水果", "选一个", ChoicePrompt.Type.SINGLE, choices));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A prompt with a message still shows the choice list.
        assertTrue(dialog.getListView().isShown());
    }

    @Test
    public void downloadIsSavedWhereTheUserChooses() throws Exception {
        Map<String, String> headers = new HashMap<>();
        // The charset parameter must be dropped from the save intent's type, and the
        // Content-Disposition filename becomes the suggested title.
        headers.put("Content-Type", "text/csv; charset=utf-8");
        headers.put("Content-Disposition", "attachment; filename=\"report.csv\"");
        session.getContentDelegate().onExternalResponse(session, new WebResponse(app.url() + "export", 200, headers,
                new ByteArrayInputStream("a,b\n".getBytes(StandardCharsets.UTF_8))));
        StartedApp.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent save = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("text/csv", save.getType());
        assertEquals("report.csv", save.getStringExtra(Intent.EXTRA_TITLE));
        // The user's chosen target is a plain file Uri in the cache directory.
        File target = new File(app.activity.getCacheDir(), "chosen.csv");
        shadowOf(app.activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The toast naming the file is shown after the write, so the file is read only once it
        // appears.
        StartedApp.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("a,b\n", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("report.csv"));
    }
}
