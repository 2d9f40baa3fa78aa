/* Replacement for the cloud archive service's list listener (see HykbV2GameArchives). */
package com.m3839.sdk.archives.v2.listener;

import com.m3839.sdk.archives.v2.HykbV2GameArchives;

import java.util.List;

public interface HykbV2AllArchivesListener {
    void onSuccess(List<HykbV2GameArchives> list);

    void onFailed(int code, String msg);
}
