/* Replacement for the cloud archive service's single-archive listener (see HykbV2GameArchives). */
package com.m3839.sdk.archives.v2.listener;

import com.m3839.sdk.archives.v2.HykbV2GameArchives;

public interface HykbV2ArchivesListener {
    void onSuccess(HykbV2GameArchives archives);

    void onFailed(int code, String msg);
}
