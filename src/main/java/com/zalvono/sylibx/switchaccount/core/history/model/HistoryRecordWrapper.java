package com.zalvono.sylibx.switchaccount.core.history.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A row of the all-connections screen: the record, its badge count, whether it is the account in use,
 * its avatar colour, the station's host name and whether the station is online (null: not known yet).
 * Written in Java so that isOnline() is also read and set as the property isOnline.
 */
public class HistoryRecordWrapper {
    @NonNull public final HistoryRecord mHistoryRecord;
    public int mBadgeNumber;
    public final boolean mIsCurrentUsed;
    public final int mAvatarColor;
    @Nullable public String mHostname;
    @Nullable private Boolean mIsOnline;

    public HistoryRecordWrapper(@NonNull HistoryRecord record, int badgeNumber, boolean isCurrentUsed, int avatarColor) {
        this(record, badgeNumber, isCurrentUsed, avatarColor, null, null);
    }

    public HistoryRecordWrapper(@NonNull HistoryRecord record, int badgeNumber, boolean isCurrentUsed, int avatarColor,
                                @Nullable String hostname) {
        this(record, badgeNumber, isCurrentUsed, avatarColor, hostname, null);
    }

    public HistoryRecordWrapper(@NonNull HistoryRecord record, int badgeNumber, boolean isCurrentUsed, int avatarColor,
                                @Nullable String hostname, @Nullable Boolean isOnline) {
        mHistoryRecord = record;
        mBadgeNumber = badgeNumber;
        mIsCurrentUsed = isCurrentUsed;
        mAvatarColor = avatarColor;
        mHostname = hostname;
        mIsOnline = isOnline;
    }

    @Nullable
    public Boolean isOnline() {
        return mIsOnline;
    }

    public void setOnline(@Nullable Boolean isOnline) {
        mIsOnline = isOnline;
    }
}
