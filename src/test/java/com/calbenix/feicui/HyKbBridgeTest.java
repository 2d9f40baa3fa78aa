/*
 * Tests the account and cloud-save bridge "_TapBridgeNative": sign-in profile and sign-out, and
 * upload, list and download of saves through the archive SDK. Cloud calls go through a queue that
 * runs one at a time, at least 3100 ms apart, so tests advance the emulated clock with idleFor
 * instead of idle. Upload stores a title built from playtime and summary and an encrypted body,
 * and listing is served from a cache for 5 s.
 */
package com.calbenix.feicui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.m3839.sdk.archives.v2.HykbV2GameArchives;
import com.m3839.sdk.archives.v2.listener.HykbV2AllArchivesListener;
import com.m3839.sdk.login.HykbLogin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class HyKbBridgeTest {

    /**
     * Sent as the save body; download must give back exactly this string.
     */
    private static final String SAVE = "{\"gold\":123,\"stones\":[1,2,3]}";
    /**
     * Longer than the title has room for: only its first 22 characters are kept.
     */
    private static final String SUMMARY = "翡翠王 第12关 金币123 背包已满 还有很多要写的内容";
    private static final long GAP = 3200; // past the queue's 3.1 s

    private HyKbBridge bridge;

    @Before
    public void openGame() {
        AppStart.resetStatics();
        bridge = (HyKbBridge) AppStart.bridge(AppStart.openGame().get(), "_TapBridgeNative");
        // Also clears what the startup sign-in pushed.
        AppStart.idle(); // the session signs the account in
        ScriptLog.SCRIPTS.clear();
    }

    private static String resolve(int cb, boolean ok, String payload) {
        return ScriptLog.resolve("__tapBridgeResolve", cb, ok, payload);
    }

    @Test
    public void loginGivesTheProfileAndLogoutEndsIt() throws Exception {
        bridge.login(1);
        // The profile is the decoded JSON string in the resolve script.
        JSONObject profile = new JSONObject(ScriptLog.payload(ScriptLog.last()));
        String openid = HykbLogin.getUser().getUserId();
        assertEquals(openid, profile.getString("openid"));
        assertEquals(HykbLogin.getUser().getAccessToken(), profile.getString("accessToken"));
        bridge.currentProfile(2);
        assertEquals(resolve(2, true, profile.toString()), ScriptLog.last());
        assertTrue(bridge.isLoggedIn());

        bridge.logout(3);
        AppStart.idle();
        assertEquals(resolve(3, true, "true"), ScriptLog.last());
        bridge.currentProfile(4);
        assertEquals(resolve(4, false, "尚未登录好游快爆账号"), ScriptLog.last());
        assertFalse(bridge.isLoggedIn());

        bridge.login(5);
        // The new sign-in answers only after 600 ms of emulated time, with a different openid from
        // the first account.
        AppStart.idleFor(600);
        JSONObject again = new JSONObject(ScriptLog.payload(ScriptLog.last()));
        assertTrue(ScriptLog.last().contains("(5,true,"));
        assertNotEquals(openid, again.getString("openid"));
        assertTrue(bridge.isLoggedIn());
    }

    @Test
    public void uploadStoresTheTitleWithPlaytimeAndAnEncryptedPayload() {
        bridge.uploadSave(1, "save", SUMMARY, 3725, SAVE);
        AppStart.idle();
        assertEquals(resolve(1, true, "{\"uuid\":\"1\"}"), ScriptLog.last());

        List<HykbV2GameArchives> stored = new ArrayList<>();
        new HykbV2GameArchives().queryAllArchive(new HykbV2AllArchivesListener() {
            @Override public void onSuccess(List<HykbV2GameArchives> list) { stored.addAll(list); }
            @Override public void onFailed(int code, String msg) { }
        });
        AppStart.idle();
        String title = stored.get(0).getArchivesTitle();
        // "pt:3725|" is 8 characters; with the 22 kept from the summary that gives the 30 checked
        // next.
        assertEquals("pt:3725|" + SUMMARY.substring(0, 22), title);
        assertEquals(30, title.length());
        byte[] plain = SAVE.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = stored.get(0).getArchivesContentBytes();
        assertEquals(plain.length + 28, bytes.length); // IV and GCM tag
        // ISO-8859-1 maps each byte to one char, so this searches the raw stored bytes for the
        // plain key "gold".
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("gold"));
    }

    @Test
    public void uploadOverTheCapIsRefusedAtOnce() {
        // 15 MiB plus one 'x', each one UTF-8 byte, so exactly one byte over the cap; it is
        // refused with no idle and no queueing.
        char[] big = new char[15 * 1024 * 1024 + 1];
        Arrays.fill(big, 'x');

        bridge.uploadSave(1, "save", SUMMARY, 1, new String(big));

        assertEquals(resolve(1, false, "存档体积超过云端 15MB 限制"), ScriptLog.last());
    }

    @Test
    public void listShowsTheSaveAndIsServedFromTheCacheFor5s() throws Exception {
        bridge.listSaves(1);
        AppStart.idle();
        assertEquals(resolve(1, true, "[]"), ScriptLog.last()); // 2002: no save yet
        bridge.uploadSave(2, "save", SUMMARY, 3725, SAVE);
        // Lets the queued upload run; the list below waits out another gap after it.
        AppStart.idleFor(GAP);

        bridge.listSaves(3);
        AppStart.idleFor(GAP);

        JSONObject save = new JSONArray(ScriptLog.payload(ScriptLog.last())).getJSONObject(0);
        assertEquals("1", save.getString("uuid"));
        assertEquals("feicui_save", save.getString("name"));
        // The listed summary is the stored title without its "pt:3725|" prefix, whose number comes
        // back as playtime.
        assertEquals(SUMMARY.substring(0, 22), save.getString("summary"));
        assertEquals(3725, save.getInt("playtime"));
        // The emulated clock was set to the wall clock in resetStatics, so the upload time lands
        // near now.
        assertTrue(Math.abs(save.getLong("uploadTime") - System.currentTimeMillis()) < 60_000); // in ms
        String listed = ScriptLog.last();
        ScriptLog.SCRIPTS.clear();
        // Answered at once from the cache, with the earlier answer's callback id.
        bridge.listSaves(3);
        assertEquals(listed, ScriptLog.last()); // from the cache, no request
        // After 5 s the cached list expires, so the next list is queued and evaluates nothing yet.
        AppStart.idleFor(5000);
        ScriptLog.SCRIPTS.clear();
        bridge.listSaves(4);
        assertTrue(ScriptLog.SCRIPTS.isEmpty()); // the cache has run out: queued again
    }

    @Test
    public void downloadGivesTheUploadedJsonBackAndRefusesBadIds() {
        bridge.uploadSave(1, "save", SUMMARY, 3725, SAVE);
        AppStart.idleFor(GAP);

        bridge.downloadSave(2, "1");
        AppStart.idleFor(GAP);
        assertEquals(resolve(2, true, SAVE), ScriptLog.last());

        // "abc" is refused at once, with no queueing; "7" passes that check and is refused by the
        // cloud.
        bridge.downloadSave(3, "abc");
        assertEquals(resolve(3, false, "存档 ID 非法: abc"), ScriptLog.last());
        bridge.downloadSave(4, "7");
        AppStart.idleFor(GAP);
        assertEquals(resolve(4, false, "云端还没有存档"), ScriptLog.last()); // SDK code 2002
    }

    @Test
    public void cloudCallsRunOneAtATimeAtLeast3100msApart() {
        bridge.uploadSave(1, "save", SUMMARY, 3725, SAVE);
        bridge.downloadSave(2, "1");
        // At 3000 ms only the upload has answered; the download runs once 3100 ms have passed, so
        // 200 ms more resolves it.
        AppStart.idleFor(3000);
        assertEquals(List.of(resolve(1, true, "{\"uuid\":\"1\"}")), ScriptLog.SCRIPTS);

        AppStart.idleFor(200);
        assertEquals(resolve(2, true, SAVE), ScriptLog.last());
    }

    @Test
    public void cloudCallsWhileSignedOutAreRefused() {
        // After sign-out the upload is refused rather than stored.
        bridge.logout(1);
        AppStart.idle();

        bridge.uploadSave(2, "save", SUMMARY, 3725, SAVE);
        AppStart.idle();

        assertEquals(resolve(2, false, "尚未登录好游快爆账号，无法上传"), ScriptLog.last());
    }
}
