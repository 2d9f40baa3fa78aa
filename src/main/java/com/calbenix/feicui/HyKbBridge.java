/*
 * Connects a WebView page to the game-platform SDK for login and one encrypted cloud save slot.
 * Each JavaScript call passes a callback id, and every answer returns through deliver, which runs
 * window.__tapBridgeResolve(cbId, ok, payload) on the UI thread. Upload, list and download
 * requests become Tasks in a queue. pump runs them one at a time on the UI thread, starts them at
 * least MIN_GAP_MS apart, and fails any that run past REQUEST_TIMEOUT_MS. Save bytes are AES-GCM
 * encrypted with the IV in front. Playtime is stored inside the archive title, and the last known
 * value is kept in SharedPreferences as a fallback.
 */
package com.calbenix.feicui;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.m3839.sdk.archives.v2.HykbV2GameArchives;
import com.m3839.sdk.archives.v2.listener.HykbV2AllArchivesListener;
import com.m3839.sdk.archives.v2.listener.HykbV2ArchivesListener;
import com.m3839.sdk.single.UnionFcmUser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class HyKbBridge {

    private static final String TAG = "HyKbBridge";
    private static final String PREFS = "feicui_hykb_cloud";
    private static final String KEY_PT = "last_playtime";

    private static final String AES_PASSPHRASE = "CHANGE_ME_AES_PASSPHRASE";
    private static final int SAVE_ID = 1;
    private static final String SAVE_NAME = "feicui_save";

    private static final int MAX_TITLE_CHARS = 30;
    private static final long MIN_GAP_MS = 3100L;
    private static final long REQUEST_TIMEOUT_MS = 15000L;

    private final Activity activity;
    private final WebView webView;

    /**
     * Set by destroy and checked by the login polling, pump and deliver, so nothing reaches the
     * page after teardown.
     */
    private volatile boolean destroyed = false;

    /**
     * One queued cloud request. Its body calls settle once its SDK callback or an error path
     * finishes, and pump watches isSettled to free the slot. startedAt stays 0 until pump runs the
     * task, so elapsed reads 0 before that.
     */
    private static final class Task {
        final int cbId;
        final Consumer<Task> body;
        private volatile boolean settled = false;
        private volatile long startedAt = 0;
        Task(int cbId, Consumer<Task> body) { this.cbId = cbId; this.body = body; }
        void markStarted() { startedAt = System.currentTimeMillis(); }
        void settle() { settled = true; }
        boolean isSettled() { return settled; }
        long elapsed() { return startedAt == 0 ? 0 : System.currentTimeMillis() - startedAt; }
    }
    private final ConcurrentLinkedQueue<Task> queue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean pumping = new AtomicBoolean(false);
    private volatile long lastRequestAt = 0L; // 上一条请求“即将发出”的系统时间

    /**
     * The task holding the single in-flight slot. pump clears it once the task has settled or
     * timed out.
     */
    private volatile Task current = null;

    /**
     * Last successful listSaves JSON and when it was stored. listSaves answers from it for
     * LIST_CACHE_MS without queueing, and a successful upload clears it.
     */
    private volatile long listCacheAt = 0L;
    private volatile String listCacheJson = null;
    private static final long LIST_CACHE_MS = 5_000L;

    /**
     * Checked against the UTF-8 size of the plain JSON before encryption, so the 28 bytes of IV
     * and tag that encrypt adds are not counted.
     */
    private static final int MAX_SAVE_BYTES = 15 * 1024 * 1024;

    public HyKbBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }
    /**
     * A pump tick that was already posted sees destroyed and resets pumping. A pending SDK
     * callback still runs, but its deliver is dropped.
     */
    public void destroy() { destroyed = true; queue.clear(); current = null; listCacheJson = null; }

    @JavascriptInterface
    public void login(int cbId) {

        // An existing session answers at once. Otherwise relogin is started and waitForUser polls
        // for a user for up to 120 s.
        activity.runOnUiThread(() -> {
            UnionFcmUser existing = HyKbSession.user();
            if (existing != null) { deliverProfile(cbId, existing); return; }
            HyKbSession.relogin();
            waitForUser(cbId, System.currentTimeMillis(), 120_000L);
        });
    }

    @JavascriptInterface
    public void logout(int cbId) {
        HyKbSession.logout();
        // Reports success right away with the string "true", without checking anything after
        // HyKbSession.logout.
        deliver(cbId, true, "true");
    }

    @JavascriptInterface
    public void currentProfile(int cbId) {
        UnionFcmUser u = HyKbSession.user();
        // Unlike login, this never starts a relogin and fails immediately when there is no
        // session.
        if (u == null) { deliver(cbId, false, "尚未登录好游快爆账号"); return; }
        deliverProfile(cbId, u);
    }

    @JavascriptInterface
    public boolean isLoggedIn() { return HyKbSession.isLoggedIn(); }

    private void deliverProfile(int cbId, UnionFcmUser u) {
        try {
            JSONObject p = new JSONObject();
            p.put("openid", u.getUserId() == null ? "" : u.getUserId());
            p.put("accessToken", u.getAccessToken() == null ? "" : u.getAccessToken());
            // macKey and tokenType are sent as empty strings, so the payload always carries the
            // same four keys.
            p.put("macKey", "");
            p.put("tokenType", "");
            deliver(cbId, true, p.toString());
        } catch (Exception e) {
            deliver(cbId, false, "登录结果序列化失败: " + e.getMessage());
        }
    }

    /**
     * Reposts itself every 500 ms on the decor view. It stops when a user appears, when timeoutMs
     * has passed since start, or once the bridge is destroyed. With login's 120 000 ms that is
     * about 240 checks.
     */
    private void waitForUser(int cbId, long start, long timeoutMs) {
        activity.getWindow().getDecorView().postDelayed(() -> {
            if (destroyed) return;
            UnionFcmUser u = HyKbSession.user();
            if (u != null) { deliverProfile(cbId, u); return; }
            if (System.currentTimeMillis() - start >= timeoutMs) {
                deliver(cbId, false, "登录未完成（超时）");
                return;
            }
            waitForUser(cbId, start, timeoutMs);
        }, 500);
    }

    @JavascriptInterface
    public void uploadSave(int cbId, String name, String summary, int playtimeSeconds, String json) {
        // A null json uploads an empty body, which encrypts to 28 bytes.
        byte[] raw = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        // Checked before enqueueing, so an oversize save fails without waiting for or using a
        // request slot.
        if (raw.length > MAX_SAVE_BYTES) {
            deliver(cbId, false, "存档体积超过云端 15MB 限制");
            return;
        }
        enqueue(cbId, task -> {
            // Login is checked when the task runs rather than when it is queued, because the task
            // may wait behind others for several seconds.
            if (!HyKbSession.isLoggedIn()) {
                deliver(cbId, false, "尚未登录好游快爆账号，无法上传");
                task.settle();
                return;
            }
            try {
                HykbV2GameArchives archive = new HykbV2GameArchives();
                // Every upload writes slot SAVE_ID, so each one replaces the single cloud save.
                archive.setArchivesId(SAVE_ID);
                archive.setArchivesTitle(buildTitle(summary, playtimeSeconds));
                archive.setArchivesContentBytes(encrypt(raw));
                archive.saveArchive(new HykbV2ArchivesListener() {
                    @Override public void onSuccess(HykbV2GameArchives a) {
                        // The new playtime becomes the fallback for parsePt, and the list cache is
                        // cleared so the next listSaves fetches the updated title and time.
                        cachePlaytime(playtimeSeconds);
                        invalidateListCache(); // 失效列表缓存
                        JSONObject res = new JSONObject();
                        try { res.put("uuid", String.valueOf(SAVE_ID)); } catch (Exception ignore) { }
                        deliver(cbId, true, res.toString());
                        task.settle();
                    }
                    @Override public void onFailed(int code, String msg) {
                        deliver(cbId, false, describe(code, msg));
                        task.settle();
                    }
                });
            } catch (Throwable t) {
                Log.e(TAG, "上传异常", t);
                deliver(cbId, false, "上传异常: " + t.getMessage());
                task.settle();
            }
        });
    }

    @JavascriptInterface
    public void listSaves(int cbId) {

        String c = listCacheJson;
        // A cache hit skips the queue and the login check. For example, a list stored at t is
        // served again at t+4 s, while a call at t+5 s is queued.
        if (c != null && System.currentTimeMillis() - listCacheAt < LIST_CACHE_MS) {
            deliver(cbId, true, c);
            return;
        }
        enqueue(cbId, task -> {
            if (!HyKbSession.isLoggedIn()) {
                deliver(cbId, false, "尚未登录好游快爆账号，无法获取存档列表");
                task.settle();
                return;
            }
            try {
                new HykbV2GameArchives().queryAllArchive(new HykbV2AllArchivesListener() {
                    @Override public void onSuccess(List<HykbV2GameArchives> list) {
                        try {
                            JSONArray arr = new JSONArray();
                            if (list != null) {
                                for (HykbV2GameArchives a : list) {
                                    // Only archives with id SAVE_ID are reported, so the array can
                                    // be empty even when the SDK returns entries.
                                    if (a == null || a.getArchivesId() != SAVE_ID) continue;
                                    JSONObject o = new JSONObject();
                                    o.put("uuid", String.valueOf(a.getArchivesId()));
                                    o.put("name", SAVE_NAME);
                                    String raw = a.getArchivesTitle() == null ? "" : a.getArchivesTitle();
                                    // Given the title "pt:3725|Chapter 2", summary becomes
                                    // "Chapter 2" and playtime becomes 3725.
                                    o.put("summary", stripPt(raw));
                                    o.put("uploadTime", parseTime(a.getUpdateTime()));
                                    o.put("playtime", parsePt(raw));
                                    arr.put(o);
                                }
                            }
                            String out = arr.toString();
                            listCacheJson = out;
                            listCacheAt = System.currentTimeMillis();
                            deliver(cbId, true, out);
                        } catch (Exception e) {
                            deliver(cbId, false, "存档列表解析失败: " + e.getMessage());
                        }
                        // Settles on both the success and the parse-failure path, so the slot is
                        // freed either way.
                        task.settle();
                    }
                    @Override public void onFailed(int code, String msg) {

                        // Code 2002, which describe words as no save in the cloud yet, is answered
                        // and cached as an empty list rather than as an error.
                        if (code == 2002) { listCacheJson = "[]"; listCacheAt = System.currentTimeMillis(); deliver(cbId, true, "[]"); }
                        else deliver(cbId, false, describe(code, msg));
                        task.settle();
                    }
                });
            } catch (Throwable t) {
                Log.e(TAG, "列表异常", t);
                deliver(cbId, false, "列表异常: " + t.getMessage());
                task.settle();
            }
        });
    }

    @JavascriptInterface
    public void downloadSave(int cbId, String uuid) {
        final int id;

        // trim tolerates surrounding spaces. A null or non-numeric uuid throws inside the try and
        // gets the same failure answer.
        try { id = Integer.parseInt(uuid.trim()); } catch (Exception e) {
            deliver(cbId, false, "存档 ID 非法: " + uuid); return;
        }
        enqueue(cbId, task -> {
            if (!HyKbSession.isLoggedIn()) {
                deliver(cbId, false, "尚未登录好游快爆账号，无法下载");
                task.settle();
                return;
            }
            try {
                HykbV2GameArchives archive = new HykbV2GameArchives();
                archive.setArchivesId(id);
                archive.readArchive(new HykbV2ArchivesListener() {
                    @Override public void onSuccess(HykbV2GameArchives a) {
                        try {
                            byte[] bytes = a == null ? null : a.getArchivesContentBytes();
                            // The early return still passes through finally, so the task settles.
                            if (bytes == null || bytes.length == 0) {
                                deliver(cbId, false, "云端存档为空"); return;
                            }
                            // A tag mismatch or input shorter than 12 bytes throws and is reported
                            // as a decryption failure.
                            String json = new String(decrypt(bytes), StandardCharsets.UTF_8);
                            // If the title has no "pt:" prefix, parsePt returns the cached value,
                            // and the same value is written back.
                            cachePlaytime(parsePt(a.getArchivesTitle()));
                            deliver(cbId, true, json);
                        } catch (Exception e) {
                            deliver(cbId, false, "存档解密失败: " + e.getMessage());
                        } finally { task.settle(); }
                    }
                    @Override public void onFailed(int code, String msg) {
                        deliver(cbId, false, describe(code, msg));
                        task.settle();
                    }
                });
            } catch (Throwable t) {
                Log.e(TAG, "下载异常", t);
                deliver(cbId, false, "下载异常: " + t.getMessage());
                task.settle();
            }
        });
    }

    /**
     * pump does nothing if a loop is already running, and that loop will reach this task.
     */
    private void enqueue(int cbId, Consumer<Task> body) {
        queue.add(new Task(cbId, body));
        pump();
    }

    /**
     * compareAndSet lets only one caller start the loop. The Runnable then reposts itself on the
     * decor view until it finds the queue empty: after 200 ms while a task is in flight, or after
     * the rest of MIN_GAP_MS between requests.
     */
    private void pump() {
        if (!pumping.compareAndSet(false, true)) return;
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {

                if (destroyed) {
                    pumping.set(false);
                    queue.clear(); current = null; return;
                }
                // 1) current 未完成 → 要么超时强制收口，要么等下一个 tick
                Task cur = current;
                if (cur != null && !cur.isSettled()) {
                    // The timed-out task is answered as failed and dropped. lastRequestAt is reset
                    // so the next request waits a full MIN_GAP_MS.
                    if (cur.elapsed() > REQUEST_TIMEOUT_MS) {
                        current = null;
                        Log.w(TAG, "云存档请求超时（" + REQUEST_TIMEOUT_MS + "ms）→ 回失败回执，前端可重试");
                        deliver(cur.cbId, false, "云端响应超时，请重试");
                        lastRequestAt = System.currentTimeMillis();
                        post(this, MIN_GAP_MS);
                    } else {
                        post(this, 200);
                    }
                    return;
                }
                current = null;
                long gap = System.currentTimeMillis() - lastRequestAt;
                // For example, if the last request started at 1 000 ms and it is now 2 500 ms, the
                // gap is 1 500, so the loop retries after 1 600 ms.
                if (gap < MIN_GAP_MS) { post(this, MIN_GAP_MS - gap); return; }
                Task t = queue.poll();
                // A task queued between poll and the reset found pumping set: pump again for it.
                if (t == null) { pumping.set(false); if (!queue.isEmpty()) pump(); return; }
                // The time is stamped before the body runs, so the gap is measured between the
                // starts of requests.
                lastRequestAt = System.currentTimeMillis();
                current = t;
                t.markStarted();
                // The body runs synchronously on the UI thread. If it throws, it is only logged
                // and settled, and no answer for its cbId is sent from here.
                try { t.body.accept(t); }
                catch (Throwable th) {
                    Log.e(TAG, "云存档任务异常", th);
                    t.settle();
                }
                // Checks again after 200 ms whether the started task has settled.
                post(this, 200);
            }
        });
    }

    /**
     * The decor view's handler runs on the main thread, so posted ticks stay on the UI thread.
     */
    private void post(Runnable r, long delay) { activity.getWindow().getDecorView().postDelayed(r, delay); }
    private void invalidateListCache() { listCacheJson = null; listCacheAt = 0L; }

    /**
     * Title is "pt:<seconds>|<summary>", capped at MAX_TITLE_CHARS. For example, 3725 s gives
     * "pt:3725|" (8 chars), leaving 22 chars of summary. Negative playtime is written as 0.
     */
    private String buildTitle(String summary, int playtimeSeconds) {
        String s = summary == null ? "" : summary.replace('\n', ' ').trim();
        String pt = "pt:" + Math.max(0, playtimeSeconds) + "|";
        int budget = (MAX_TITLE_CHARS - pt.length());
        if (budget < 0) budget = 0;
        if (s.length() > budget) s = s.substring(0, budget);
        return pt + s;
    }
    /**
     * The prefix is removed only when the title starts with "pt:" and has a '|' after position 0.
     * Any other title is returned unchanged, and a null title becomes "".
     */
    private String stripPt(String title) {
        int i = title == null ? -1 : title.indexOf('|');
        return (i > 0 && title.startsWith("pt:")) ? title.substring(i + 1) : (title == null ? "" : title);
    }
    /**
     * Needs digits between "pt:" and '|'. Titles such as "pt:|x" (i is 3) or non-numeric digits
     * fall back to the cached playtime, and negative values clamp to 0.
     */
    private int parsePt(String title) {
        try {
            if (title != null && title.startsWith("pt:")) {
                int i = title.indexOf('|');
                if (i > 3) return Math.max(0, Integer.parseInt(title.substring(3, i)));
            }
        } catch (Exception ignore) { }
        return cachedPlaytime();
    }
    /**
     * Tries three patterns in the default time zone. If they fail, a plain number above 10^12 is
     * taken as milliseconds and a smaller one as seconds, so "1000" gives 1 000 000. Empty or
     * unparseable text gives the current time.
     */
    private long parseTime(String s) {
        if (s == null || s.isEmpty()) return System.currentTimeMillis();
        for (String fmt : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            try { Date d = new SimpleDateFormat(fmt, Locale.CHINA).parse(s); if (d != null) return d.getTime(); } catch (Exception ignore) { }
        }
        try { long n = Long.parseLong(s.trim()); return n > 1_000_000_000_000L ? n : n * 1000L; } catch (Exception e) { return System.currentTimeMillis(); }
    }

    private void cachePlaytime(int sec) {
        // Negative seconds are stored as 0. apply writes asynchronously, and any failure is
        // ignored.
        try { activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putInt(KEY_PT, Math.max(0, sec)).apply(); } catch (Throwable ignore) { }
    }
    private int cachedPlaytime() {
        try { return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getInt(KEY_PT, 0); }
        catch (Throwable t) { return 0; }
    }

    /**
     * Known SDK codes get fixed messages. Any other code shows the code and the SDK's own message.
     */
    private String describe(int code, String msg) {
        switch (code) {
            case 2101: return "云存档包体校验失败（包名/签名未在好游后台配置）";
            case 1101: return "账号信息已失效，请重新登录";
            case 20003: return "账号异常（Illegal user）";
            case 2001: return "云存档未开通（需在好游后台配置游戏）";
            case 2002: return "云端还没有存档";
            case 101:  return "存档标题超过 " + MAX_TITLE_CHARS + " 字";
            case 102:  return "网络异常，请稍后重试";
            case 103:  return "操作过于频繁（云存档接口间隔需 ≥3 秒）";
            default:   return "云存档失败(" + code + "): " + msg;
        }
    }

    /**
     * Output is the 12-byte random IV followed by the ciphertext and its 16-byte tag, so 100 plain
     * bytes become 128.
     */
    private static byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plain);
        byte[] out = new byte[12 + ct.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(ct, 0, out, 12, ct.length);
        return out;
    }
    /**
     * Expects the layout written by encrypt, with the first 12 bytes as IV.
     */
    private static byte[] decrypt(byte[] in) throws Exception {
        byte[] iv = new byte[12]; System.arraycopy(in, 0, iv, 0, 12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return c.doFinal(in, 12, in.length - 12);
    }
    // 16 字节密钥：循环重复口令字节填满
    private static SecretKeySpec key() throws Exception {
        byte[] k = new byte[16]; byte[] p = AES_PASSPHRASE.getBytes(StandardCharsets.UTF_8);
        // Passphrase bytes after the 16th are not used.
        for (int i = 0; i < k.length; i++) k[i] = p[i % p.length];
        return new SecretKeySpec(k, "AES");
    }

    private void deliver(int cbId, boolean ok, String payload) {
        // Runs on the UI thread. JSONObject.quote turns any payload into a valid JS string
        // literal, and the && guard makes the call a no-op if the page has no resolver.
        activity.runOnUiThread(() -> {
            if (destroyed) return;
            String js = "window.__tapBridgeResolve&&window.__tapBridgeResolve("
                    + cbId + "," + ok + "," + JSONObject.quote(payload) + ")";
            try { webView.evaluateJavascript(js, null); } catch (Throwable ignore) { }
        });
    }
}
