/*
 * Keeps a table of known APIs, keyed by API name, together with the server meta data, and looks
 * APIs up by name for request code. setKnownApiVosAndMeta converts each server ApiInfoVo to an Api
 * and hands the map to setKnownAPIsAndMeta. That method replaces the table, rebuilds the meta and
 * notifies the single registered listener. resetKnownAPIsAndMeta brings the table back to one
 * query entry and drops the meta. A new manager starts with an empty table, not the reset state,
 * until reset is called.
 */
package com.zalvono.sylibx.syapi.webapi.net;

import com.google.gson.annotations.SerializedName;
import com.zalvono.sylibx.apivo.vo.ApiInfoVo;
import com.zalvono.sylibx.apivo.vo.MetaVo;
import com.zalvono.sylibx.syapi.webapi.data.DsmMeta;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.NoApiException;

import java.util.HashMap;
import java.util.Map;

/**
 * To store all the DSM's APIs and meta information.
 */
public class ApiManager implements ApiRetriever {
    public static final String API_NAME = "SYNO.API.Info";
    private static final String QUERY_PATH = "query.cgi";

    private WebApiData mWebApiData = new WebApiData();
    private DsmMeta mDsmMeta = null;
    private OnApiChangedListener mOnApiChangedListener;

    public void setOnApiChangedListener(OnApiChangedListener listener) {
        mOnApiChangedListener = listener;
    }

    private void notifyOnApiChanged() {
        if (mOnApiChangedListener != null) {
            mOnApiChangedListener.onApiChanged();
        }
    }

    private Api getKnownAPI(String name) {
        if (mWebApiData.getKnownAPIs() == null) {
            return null;
        }
        return mWebApiData.getApi(name);
    }

    public Map<String, Api> getKnownAPIs() {
        return mWebApiData.getKnownAPIs();
    }

    public DsmMeta getDsmMeta() {
        return mDsmMeta;
    }

    /**
     * Get API ready info from server then set All APIs.
     *
     * @param apiInfoVos The API info from the server.
     */
    public void setKnownApiVosAndMeta(Map<String, ApiInfoVo> apiInfoVos, MetaVo metaVo) {
        Map<String, Api> ret = new HashMap<>();
        for (String key : apiInfoVos.keySet()) {
            Api api = new Api(apiInfoVos.get(key));
            ret.put(key, api);
        }
        setKnownAPIsAndMeta(ret, metaVo);
    }

    /**
     * Set All APIs
     *
     * @param apis The API objects.
     */
    public void setKnownAPIsAndMeta(Map<String, Api> apis, MetaVo metaVo) {
        // A null map is ignored entirely: the old table and meta stay, and the listener is not
        // called.
        if (apis == null) return;
        mDsmMeta = new DsmMeta(metaVo);
        mWebApiData.setKnownAPIs(apis);
        if (mWebApiData.getKnownAPIs() == null) {
            resetKnownAPIsAndMeta();
        }
        notifyOnApiChanged();
    }

    /**
     * Reset the API authority info.
     */
    public void resetKnownAPIsAndMeta() {
        mWebApiData = new WebApiData();
        // After a reset the table holds only this entry, so looking up API_NAME still gives a
        // version-1 API at query.cgi, while every other name gives null.
        Api api = new Api(1, 1, QUERY_PATH);
        mWebApiData.getKnownAPIs().put(API_NAME, api);
        mDsmMeta = null;
    }

    @Override
    public Api retrieve(String name) {
        return getKnownAPI(name);
    }

    /**
     * Unlike retrieve, which returns null for an unknown name, this throws NoApiException with
     * NO_SUCH_API and the name.
     */
    public Api fetchAPI(String name) throws NoApiException {
        Api api = getKnownAPI(name);
        if (api == null)
            throw new NoApiException(NoApiException.NoApiErrType.NO_SUCH_API, name);
        return api;
    }

    public interface OnApiChangedListener {
        void onApiChanged();
    }

    /**
     * Wraps the map so Gson serializes it under the key apis; getApi tolerates a null map by
     * returning null.
     */
    protected static class WebApiData {

        @SerializedName("apis")
        private Map<String, Api> mKnownAPIs;

        public WebApiData() {
            mKnownAPIs = new HashMap<>();
        }

        public Map<String, Api> getKnownAPIs() {
            return mKnownAPIs;
        }

        public void setKnownAPIs(Map<String, Api> apis) {
            this.mKnownAPIs = apis;
        }

        public Api getApi(String name) {
            if (mKnownAPIs == null) return null;
            return mKnownAPIs.get(name);
        }
    }
}
