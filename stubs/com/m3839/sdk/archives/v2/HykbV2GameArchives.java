/*
 * Small working replacement for the game platform's cloud archive server (com.m3839), which can't
 * be had here. It keeps each signed-in account's archives (see HykbLogin) in memory for the life
 * of the process. Answers come later on the main looper, like a network reply: 1101 with no
 * account signed in, 2002 when the asked-for archive, or any archive, is missing.
 */
package com.m3839.sdk.archives.v2;

import android.os.Handler;
import android.os.Looper;

import com.m3839.sdk.archives.v2.listener.HykbV2AllArchivesListener;
import com.m3839.sdk.archives.v2.listener.HykbV2ArchivesListener;
import com.m3839.sdk.login.HykbLogin;
import com.m3839.sdk.login.bean.HykbUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class HykbV2GameArchives {

    /** account id -> archive id -> stored archive */
    private static final Map<String, Map<Integer, HykbV2GameArchives>> STORE = new ConcurrentHashMap<>();

    private int archivesId;
    private String archivesTitle;
    private byte[] archivesContentBytes;
    private String updateTime;

    public void setArchivesId(int archivesId) {
        this.archivesId = archivesId;
    }

    public void setArchivesTitle(String archivesTitle) {
        this.archivesTitle = archivesTitle;
    }

    public void setArchivesContentBytes(byte[] archivesContentBytes) {
        this.archivesContentBytes = archivesContentBytes;
    }

    public int getArchivesId() {
        return archivesId;
    }

    public String getArchivesTitle() {
        return archivesTitle;
    }

    public byte[] getArchivesContentBytes() {
        return archivesContentBytes;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void saveArchive(HykbV2ArchivesListener listener) {
        HykbUser user = HykbLogin.getUser();
        HykbV2GameArchives stored = new HykbV2GameArchives();
        stored.archivesId = archivesId;
        stored.archivesTitle = archivesTitle;
        stored.archivesContentBytes = archivesContentBytes == null ? new byte[0] : archivesContentBytes.clone();
        post(() -> {
            if (user == null) { listener.onFailed(1101, "not signed in"); return; }
            stored.updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            archivesOf(user).put(stored.archivesId, stored);
            listener.onSuccess(stored);
        });
    }

    public void readArchive(HykbV2ArchivesListener listener) {
        HykbUser user = HykbLogin.getUser();
        post(() -> {
            if (user == null) { listener.onFailed(1101, "not signed in"); return; }
            HykbV2GameArchives found = archivesOf(user).get(archivesId);
            if (found == null) listener.onFailed(2002, "no archive " + archivesId);
            else listener.onSuccess(found);
        });
    }

    public void queryAllArchive(HykbV2AllArchivesListener listener) {
        HykbUser user = HykbLogin.getUser();
        post(() -> {
            if (user == null) { listener.onFailed(1101, "not signed in"); return; }
            Map<Integer, HykbV2GameArchives> all = archivesOf(user);
            if (all.isEmpty()) listener.onFailed(2002, "no archive");
            else listener.onSuccess(new ArrayList<>(all.values()));
        });
    }

    private static Map<Integer, HykbV2GameArchives> archivesOf(HykbUser user) {
        return STORE.computeIfAbsent(user.getUserId(), k -> new TreeMap<>());
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
