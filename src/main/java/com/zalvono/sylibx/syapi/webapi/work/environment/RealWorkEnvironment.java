/*
 * Holds the state of one server connection for web API work: the connection manager, the API
 * manager, the cookie store and the login info. It also saves that state to files located by a
 * connection data store. On construction, if the store already names an object file, it restores
 * the connection data, the decrypted login info and cookies, then the known API map and meta, and
 * marks itself connected. Later changes to the API map or cookies, login responses and password
 * updates are written back to disk only while mIsWithConnection is true. Subclasses supply the
 * fetch and logout works and the cache and files directories, and may override the factory methods
 * the constructor calls.
 */
package com.zalvono.sylibx.syapi.webapi.work.environment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalvono.sylib.trustdevice.TrustDeviceManager;
import com.zalvono.sylib.util.ObjectFileUtilities;
import com.zalvono.sylibx.apivo.vo.MetaVo;
import com.zalvono.sylibx.syapi.net.ProgressObserver;
import com.zalvono.sylibx.syapi.webapi.data.ConnectData;
import com.zalvono.sylibx.syapi.webapi.data.DsmMeta;
import com.zalvono.sylibx.syapi.webapi.data.EncryptionCipherData;
import com.zalvono.sylibx.syapi.webapi.data.LoginData;
import com.zalvono.sylibx.syapi.webapi.data.LoginResponseData;
import com.zalvono.sylibx.syapi.webapi.data.NoiseData;
import com.zalvono.sylibx.syapi.webapi.net.Api;
import com.zalvono.sylibx.syapi.webapi.net.ApiManager;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.net.ConnectInfo;
import com.zalvono.sylibx.syapi.webapi.net.ConnectionData;
import com.zalvono.sylibx.syapi.webapi.net.ConnectionDataStore;
import com.zalvono.sylibx.syapi.webapi.net.ConnectionManager;
import com.zalvono.sylibx.syapi.webapi.net.LoginInfo;
import com.zalvono.sylibx.syapi.webapi.net.NetUtils;
import com.zalvono.sylibx.syapi.webapi.net.PersistentCookieStore;
import com.zalvono.sylibx.syapi.webapi.net.SensitiveLoginInfo;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.ConnectionDataNotFoundException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.interpreters.WebApiErrorInterpreter;
import com.zalvono.sylibx.syapi.webapi.request.ApiAuth;
import com.zalvono.sylibx.syapi.webapi.request.ApiRequest;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylibx.syapi.webapi.work.AbstractWork;
import com.zalvono.sylibx.syapi.webapi.work.EncryptionGetInfoWork;
import com.zalvono.sylibx.syhttp3.SyHttpClient;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public abstract class RealWorkEnvironment implements WorkEnvironment {
  private static String TAG = "RealWorkEnvironment";

  private Context mContext;
  private ConnectionDataStore mConnectionDataStore;
  private ApiManager mApiManager;
  private ConnectionManager mConnectionManager;
  /**
   * Null until setConnection or a restore sets it; the getters below then return null, and
   * updateLoginData logs and does nothing.
   */
  private LoginInfo mLoginInfo; // maybe null
  /**
   * Gates every write to disk. It is set true by a restore or by setLoginSuccess(true), and set
   * false by setLoginSuccess(false).
   */
  private boolean mIsWithConnection = false;
  private PersistentCookieStore mCookieStore;
  private ConnectionFileEncryptHelper mEncryptHelper;
  /**
   * Null until cipher data is set or fetched, and nulled again by clearCipherData.
   */
  private ReusingCipherHelper mReusingCipherHelper;

  /**
   * A null connectionDataStore is replaced by generateConnectionDataStore. Throws
   * ConnectionDataNotFoundException when a stored connection file is missing, has no encrypted
   * fields, or cannot be decrypted.
   */
  protected RealWorkEnvironment(Context context, ConnectionDataStore connectionDataStore) throws ConnectionDataNotFoundException {
    mContext = context;
    // These factory methods run inside the superclass constructor, so a subclass override runs
    // before the subclass's own fields are initialised.
    mApiManager = generateApiManager();
    mCookieStore = generateCookieStore();
    mConnectionManager = new ConnectionManager(mContext, mCookieStore);
    mEncryptHelper = new ConnectionFileEncryptHelper(context);

    if (connectionDataStore != null) {
      mConnectionDataStore = connectionDataStore;
    } else {
      mConnectionDataStore = generateConnectionDataStore(mContext);
    }

    // A non-empty object file name means a connection was stored. The connection is loaded first;
    // if it throws, the API map is never loaded and construction fails.
    if (!TextUtils.isEmpty(mConnectionDataStore.getObjectFileName())) {
      loadConnectionFromPersistent();
      loadApiMapAndMetaFromPersistent();
      mIsWithConnection = true;
    }

    // Both listeners are registered only after the restore, so changes made while loading do not
    // reach them.
    mApiManager.setOnApiChangedListener(new ApiManager.OnApiChangedListener() {
      @Override
      public void onApiChanged() {
        triggerToSaveApiMapToPersistent();
      }
    });
    mCookieStore.setOnCookieChangedListener(new PersistentCookieStore.OnCookieChangedListener() {
      @Override
      public void onCookieChanged() {
        triggerToSaveConnectionToPersistent();
      }
    });
  }

  protected RealWorkEnvironment(Context context) {
    this(context, null);
  }

  @Override
  public final Context getContext() {
    return mContext;
  }

  protected ApiManager generateApiManager() {
    return new ApiManager();
  }

  protected PersistentCookieStore generateCookieStore() {
    return new PersistentCookieStore();
  }

  protected ConnectionDataStore generateConnectionDataStore(Context context) {
    return new ConnectionDataStore(context);
  }

  @Override
  public final ConnectionManager getConnectionManager() {
    return mConnectionManager;
  }

  @Override
  public ApiManager getApiManager() {
    return mApiManager;
  }

  /**
   * Returns a new inner config on each call; it reads the API manager at the time it is asked.
   */
  @Override
  public ConnectionConfig getConnectionConfig() {
    return new ConnectionConfig();
  }

  @Override
  public ConnectionDataStore getConnectionDataStore() {
    return mConnectionDataStore;
  }

  @Override
  public WebApiErrorInterpreter generateWebApiErrorInterpreter(ApiRequest apiRequest) {
    return new WebApiErrorInterpreter(getContext(), apiRequest);
  }

  @Override
  public <ResultVo extends BasicResponseVo> ResultVo doRequest(ApiRequestCall<ResultVo> apiRequestCall, ProgressObserver progressObserver) throws NoApiException, IOException {
    return mConnectionManager.doRequest(this, apiRequestCall, progressObserver);
  }

  @Override
  public SyHttpClient getHttpClient() {
    return mConnectionManager.getHttpClient();
  }

  @Override
  public String computeUrl(ApiRequestCall apiRequestCall) {
    return computeUrl(apiRequestCall, false);
  }

  @Override
  public String computeUrl(ApiRequestCall apiRequestCall, boolean enableRelay) {
    // Relay and session id are coupled here: a relay URL always gets the session id, and a direct
    // URL never does.
    boolean isWithSessionId = enableRelay;
    return computeUrl(apiRequestCall, enableRelay, isWithSessionId);
  }

  @Override
  public String computeUrl(ApiRequestCall apiRequestCall, boolean enableRelay, boolean isWithSessionIdParam) {
    // The base URL is built first, then rewritten for relay using the https flag, and only then is
    // the session id appended to the result.
    String url = mConnectionManager.computeUrl(this, apiRequestCall);
    boolean isUseHttps = mConnectionManager.useHttps();
    if (enableRelay) {
      url = RelayUtil.getRealURL(url, isUseHttps);
    }
    if (isWithSessionIdParam) {
      url = NetUtils.appendSessionId(this, url);
    }
    return url;
  }

  @Override
  public void setConnection(ConnectData connectData) {
    // Starts a new connection: a new object file name, an empty LoginInfo, cleared APIs and meta,
    // and a fresh HTTP client set up before the connect data. mIsWithConnection is left unchanged.
    mConnectionDataStore.setupObjectFileName();
    mLoginInfo = new LoginInfo();

    getApiManager().resetKnownAPIsAndMeta();

    ConnectionManager connectionManager = getConnectionManager();
    connectionManager.resetHttpClient();
    connectionManager.setConnectData(connectData);
  }

  @Override
  public void updateLoginData(LoginData loginData) {
    if (mLoginInfo == null) {
      Log.e(TAG, "mLoginInfo is null");
      return;
    }
    mLoginInfo.setAccount(loginData.getAccount());
    mLoginInfo.setPassword(loginData.getPassword());
    mLoginInfo.setNoiseData(loginData.getNoise());
  }
  /**
   * Triggers a save even when there is no LoginInfo; the save is still gated by mIsWithConnection.
   */
  public void updatePassword(String password){
    if (mLoginInfo == null) {
      Log.e(TAG, "mLoginInfo is null");
    }else{
      mLoginInfo.setPassword(password);
    }
    triggerToSaveConnectionToPersistent();
  }
  @Override
  public void updateLoginResponseData(LoginResponseData loginResponseData) {
    // A null or empty device id leaves the token unchanged and skips the trust-device record.
    // Otherwise mLoginInfo must already exist, and the record is keyed by the current address and
    // account.
    String deviceId = loginResponseData.getDid();
    if (!TextUtils.isEmpty(deviceId)) {
      mLoginInfo.setDeviceToken(loginResponseData.getDid());
      TrustDeviceManager.getInstance(getContext()).addDeviceId(getAddress(), getAccount(), deviceId);
    }

    triggerToSaveConnectionToPersistent();
  }

  private void triggerToSaveConnectionToPersistent() {
    if (mIsWithConnection) {
      saveConnectionToPersistent();
    }
  }

  private void triggerToSaveApiMapToPersistent() {
    if (mIsWithConnection) {
      saveApiMapAndMetaToPersistent();
    }
  }

  @Override
  public void setLoginSuccess(boolean isSuccess) {
    // Setting false first makes both triggers no-ops. Setting true writes the connection and the
    // API map at once.
    mIsWithConnection = isSuccess;
    triggerToSaveConnectionToPersistent();
    triggerToSaveApiMapToPersistent();
  }

  private void saveConnectionToPersistent() {
    // Without connect data nothing is written.
    ConnectData connectData = getConnectionManager().getConnectData();
    if (connectData == null) {
      return;
    }

    LoginInfo loginInfo = mLoginInfo;
    Map<URI, Set<HttpCookie>> cookieStore = mCookieStore.getAllCookies();

    // The login info and all cookies are encrypted together into one string. If encryption returns
    // null, the file is saved without encrypted fields, and a later load rejects it.
    SensitiveLoginInfo sensitiveLoginInfo = new SensitiveLoginInfo(loginInfo, cookieStore);
    String encryptedFields = mEncryptHelper.getEncryptedSensitiveFields(sensitiveLoginInfo);

    ConnectionData connectionData = new ConnectionData(connectData);
    if (encryptedFields != null) {
      connectionData.setEncryptedFields(encryptedFields);
    }

    ObjectFileUtilities.saveObjectToJsonFile(mConnectionDataStore.getConnectionFile(), connectionData, ConnectionData.class);
  }

  /**
   * Writes two separate JSON files: the API map, and the meta converted to MetaVo (null when there
   * is no meta).
   */
  private void saveApiMapAndMetaToPersistent() {
    ApiManager apiManager = getApiManager();
    Map<String, Api> apiMap = apiManager.getKnownAPIs();
    DsmMeta dsmMeta = apiManager.getDsmMeta();

    // The anonymous TypeToken subclass keeps the generic Map<String, Api> type for Gson.
    ObjectFileUtilities.saveObjectToJsonFile(mConnectionDataStore.getApiMapFile(), apiMap, new TypeToken<Map<String, Api>>() {
    }.getType());
    ObjectFileUtilities.saveObjectToJsonFile(mConnectionDataStore.getDsmMetaFile(), dsmMeta != null ? dsmMeta.toMetaVo() : null, MetaVo.class);

  }

  /**
   * Each of the three null checks throws the same exception, so callers cannot tell the causes
   * apart.
   */
  private void loadConnectionFromPersistent() throws ConnectionDataNotFoundException {
    File connectionFile = mConnectionDataStore.getConnectionFile();
    ConnectionData connectionData = ObjectFileUtilities.loadObjectByJsonFile(connectionFile, ConnectionData.class);

    if (connectionData == null) {
      throw new ConnectionDataNotFoundException();
    }


    // When the helper reports that the file needs migration, the migrated data replaces what was
    // read, before its fields are used.
    if (mEncryptHelper.isNeedMigrate(connectionFile)) {
      connectionData = mEncryptHelper.doMigrate(connectionFile, connectionData);
    }

    String encryptedFields = connectionData.getEncryptedFields();
    if (encryptedFields == null) {
      throw new ConnectionDataNotFoundException();
    }

    SensitiveLoginInfo sensitiveLoginInfo = mEncryptHelper.getDecryptedSensitiveFields(encryptedFields);
    if (sensitiveLoginInfo == null) {
      throw new ConnectionDataNotFoundException();
    }

    // LoginInfo is replaced as a whole, then the connect data and then the cookies are restored
    // from the same decrypted record.
    mLoginInfo = sensitiveLoginInfo.getLoginInfo();

    ConnectInfo connectInfo = connectionData.getConnectInfo();
    getConnectionManager().setConnectData(connectInfo.convertToConnectData());

    mCookieStore.setAllCookies(sensitiveLoginInfo.getCookies());
  }

  private void loadApiMapAndMetaFromPersistent() {
    File apiMapFile = mConnectionDataStore.getApiMapFile();
    Type apiMapType = new TypeToken<Map<String, Api>>() {
    }.getType();
    Map<String, Api> apiMap = ObjectFileUtilities.loadObjectByJsonFile(apiMapFile, apiMapType);
    // When the separate map file yields null, the "apis" member of the connection file's JSON is
    // used instead.
    if (apiMap == null) {
      JsonObject jsonObject = ObjectFileUtilities.loadObjectByJsonFile(mConnectionDataStore.getConnectionFile(), JsonObject.class);
      apiMap = new Gson().fromJson(jsonObject.get("apis"), apiMapType);
    }
    MetaVo dsmMetaVo = ObjectFileUtilities.loadObjectByJsonFile(mConnectionDataStore.getDsmMetaFile(), MetaVo.class);

    ApiManager apiManager = getApiManager();
    // The meta may be null and is passed as it is; only a missing map resets both.
    if (apiMap != null) {
      apiManager.setKnownAPIsAndMeta(apiMap, dsmMetaVo);
    } else {
      // got nothing
      apiManager.resetKnownAPIsAndMeta();
    }
  }

  @Override
  public void clearAllConnectionInfo() {
    // Disabling saves first keeps the resets below from writing anything back to disk before the
    // connection directory is cleared.
    setLoginSuccess(false);
    mLoginInfo = null;

    mConnectionDataStore.clearConnectionDir();

    getConnectionManager().resetHttpClient();
    getApiManager().resetKnownAPIsAndMeta();

  }

  @Override
  public boolean isLogin() {
    return mIsWithConnection;
  }

  @Override
  public final URL getUrl() {
    return getConnectionManager().getURL();
  }

  @Override
  public final boolean useHttps() {
    return getConnectionManager().useHttps();
  }

  @Override
  public final String getAddress() {
    return getConnectionManager().getAddress();
  }

  @Override
  public final String getAccount() {
    if (mLoginInfo != null) {
      return mLoginInfo.getAccount();
    }
    return null;
  }

  @Override
  public final String getPassword() {
    if (mLoginInfo != null) {
      return mLoginInfo.getPassword();
    }
    return null;
  }

  public final String getDeviceToken() {
    if (mLoginInfo != null) {
      return mLoginInfo.getDeviceToken();
    }
    return null;
  }

  public final NoiseData getNoiseData() {
    if (mLoginInfo != null) {
      return mLoginInfo.getNoiseData();
    }
    return null;
  }

  @Override
  public final Boolean hasLoginInfo() {
    return mLoginInfo != null;
  }

  @Override
  public void setEncryptionCipherData(EncryptionCipherData encryptionCipherData) {
    mReusingCipherHelper = new ReusingCipherHelper(encryptionCipherData);
  }

  @Override
  public EncryptionCipherData getEncryptionCipherData() {
    // mReusingCipherHelper must have been set first. The data is returned even when its 300-second
    // window has passed.
    return mReusingCipherHelper.getEncryptionCipherData();
  }

  @Override
  public boolean hasValidEncryptionCipherData() {
    if (mReusingCipherHelper != null) {
      return mReusingCipherHelper.isValidNow();
    }
    return false;
  }

  /**
   * Reuses cached data inside its window; otherwise it runs EncryptionGetInfoWork synchronously
   * and caches the result with a new timestamp. Example: data fetched at second 1000 is reused at
   * 1299, but refetched at 1300 because 300 is not less than 300. If the work fails, its exception
   * is rethrown and the old helper is kept.
   */
  public EncryptionCipherData getOrNewValidCipherData() throws Exception {
    if (mReusingCipherHelper == null || !mReusingCipherHelper.isValidNow()) {
      EncryptionGetInfoWork getCipherDataWork = new EncryptionGetInfoWork(this);
      getCipherDataWork.doWork();
      if (getCipherDataWork.isWithException()) {
        getCipherDataWork.getException().printStackTrace();
        throw getCipherDataWork.getException();
      } else {
        EncryptionCipherData newEncryptionCipherData = getCipherDataWork.getCipherData();
        mReusingCipherHelper = new ReusingCipherHelper(newEncryptionCipherData);
      }
    }
    return mReusingCipherHelper.getEncryptionCipherData();
  }

  public void clearCipherData() {
    mReusingCipherHelper = null;
  }

  @Override
  public final LoginData generateReLoginData() {
    String address = "";
    String account = "";
    String password;
    String deviceToken;

    if (getAddress() != null) {
      address = getAddress();
    }

    if (getAccount() != null) {
      account = getAccount();
    }

    password = getPassword();
    deviceToken = getDeviceToken();

    boolean isUseHttps = useHttps();
    NoiseData noiseData = getNoiseData();

    return new LoginData(address, account, isUseHttps, false, password, null, null, noiseData, deviceToken);
  }

  @Override
  abstract public AbstractWork generateFetchWebApiWork();

  @Override
  abstract public AbstractWork generateLogoutWork();

  @Override
  abstract public File getCacheDir();

  @Override
  abstract public File getFilesDir();

  /**
   * No-op by default; subclasses may override it to adjust a prepared call.
   */
  @Override
  public <ResultVo> void onAfterPrepareRequest(ApiRequestCall<ResultVo> call) {

  }

  /**
   * Non-static, so it reads the enclosing environment's API manager.
   */
  private class ConnectionConfig implements WorkEnvironment.ConnectionConfig {
    @Override
    public boolean isSupportTrustDevice() {
      ApiManager apiManager = getApiManager();
      String apiName = new ApiAuth().getApiName();

      try {
        Api api = apiManager.fetchAPI(apiName);
        if (api != null && api.getMaxVersion() >= ApiAuth.API_VERSION_OTP_REMEMBER_DEVICE) {
          return true;
        } else {
          return false;
        }
      } catch (NoApiException e) {
        e.printStackTrace();
      }
      return false;
    }
  }

  /**
   * Pairs cipher data with the whole second it was obtained.
   */
  private static class ReusingCipherHelper {
    private EncryptionCipherData mEncryptionCipherData;
    private long mGotTimeInSecond;

    ReusingCipherHelper(EncryptionCipherData encryptionCipherData) {
      mEncryptionCipherData = encryptionCipherData;
      mGotTimeInSecond = System.currentTimeMillis() / 1000;
    }

    EncryptionCipherData getEncryptionCipherData() {
      return mEncryptionCipherData;
    }

    // cipher data is reused for 300 seconds after it was fetched
    boolean isValidNow() {
      // Both times are truncated to whole seconds, so the age is compared in integer seconds.
      return (System.currentTimeMillis() / 1000 - mGotTimeInSecond) < 300L;
    }
  }
}
