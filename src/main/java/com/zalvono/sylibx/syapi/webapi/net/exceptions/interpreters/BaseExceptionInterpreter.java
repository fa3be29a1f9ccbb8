/*
 * Abstract base for exception interpreters: it keeps the Android Context given at construction and
 * lets subclasses use it, or look up resource strings through it, when they build messages.
 */
package com.zalvono.sylibx.syapi.webapi.net.exceptions.interpreters;

import android.content.Context;

public abstract class BaseExceptionInterpreter implements ExceptionInterpreter {

    private Context mContext;

    public BaseExceptionInterpreter(Context context) {
        mContext = context;
    }

    protected final Context getContext() {
        return mContext;
    }

    protected final String getString(int resid) {
        return mContext.getString(resid);
    }

    public final String getString(int resid, Object... formatArgs) {
        return mContext.getString(resid, formatArgs);
    }
}
