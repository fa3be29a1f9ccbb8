package com.zalvono.sylib.history;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The former history of saved accounts, a JSON list in the private preferences "history_<package>";
 * read once by the switch-account history to take its records over.
 */
public class ShareHistoryManager {
    private static final String KEY = "all_history";
    private final Context mContext;
    private final String mPackageName;

    private ShareHistoryManager(Context context, String packageName) {
        mContext = context.getApplicationContext();
        mPackageName = packageName;
    }

    public static ShareHistoryManager getInstance(Context context, String packageName) {
        return new ShareHistoryManager(context, packageName);
    }

    /** The saved accounts; without their passwords unless withPassword. */
    public List<HistoryRecord> getAllHistory(boolean withPassword) {
        String json = mContext.getSharedPreferences("history_" + mPackageName, Context.MODE_PRIVATE).getString(KEY, null);
        List<HistoryRecord> records = null;
        try {
            records = new Gson().fromJson(json, new TypeToken<List<HistoryRecord>>() {}.getType());
        } catch (RuntimeException ignored) {
            // an unreadable list counts as none
        }
        if (records == null) return new ArrayList<>();
        if (!withPassword) for (HistoryRecord record : records) if (record != null) record.password = null;
        return records;
    }
}
