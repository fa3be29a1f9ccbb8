/*
 * Contract the work code uses to reach one server connection. It covers the Android context, the
 * connection and API managers, request execution and URL building, login state and credentials,
 * cached encryption cipher data, and the works and directories each environment supplies.
 */
package com.zalvono.sylibx.syapi.webapi.work.environment;

import android.content.Context;

import com.zalvono.sylibx.syapi.net.ProgressObserver;
import com.zalvono.sylibx.syapi.webapi.data.ConnectData;
import com.zalvono.sylibx.syapi.webapi.data.EncryptionCipherData;
import com.zalvono.sylibx.syapi.webapi.data.LoginData;
import com.zalvono.sylibx.syapi.webapi.data.LoginResponseData;
import com.zalvono.sylibx.syapi.webapi.net.ApiManager;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.net.ConnectionDataStore;
import com.zalvono.sylibx.syapi.webapi.net.ConnectionManager;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.interpreters.WebApiErrorInterpreter;
import com.zalvono.sylibx.syapi.webapi.request.ApiRequest;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylibx.syapi.webapi.work.AbstractWork;
import com.zalvono.sylibx.syhttp3.SyHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface WorkEnvironment {
  Context getContext();

  ConnectionManager getConnectionManager();

  ApiManager getApiManager();

  ConnectionConfig getConnectionConfig();

  ConnectionDataStore getConnectionDataStore();

  WebApiErrorInterpreter generateWebApiErrorInterpreter(ApiRequest apiRequest);

  <ResultVo extends BasicResponseVo> ResultVo doRequest(ApiRequestCall<ResultVo> apiRequestCall, ProgressObserver progressObserver) throws NoApiException, IOException;

  SyHttpClient getHttpClient();

  /**
   * Begins a new connection and clears what was known from the previous one.
   */
  void setConnection(ConnectData connectData);

  void updateLoginData(LoginData loginData);

  void updateLoginResponseData(LoginResponseData loginResponseData);

  void clearAllConnectionInfo();

  /**
   * Decides whether connection state is kept on disk from now on.
   */
  void setLoginSuccess(boolean isSuccess);

  boolean isLogin();

  URL getUrl();

  boolean useHttps();

  String getAddress();

  String getAccount();

  String getPassword();

  /**
   * Boxed Boolean, but implementations return a non-null value.
   */
  Boolean hasLoginInfo();

  void setEncryptionCipherData(EncryptionCipherData encryptionCipherData);

  EncryptionCipherData getEncryptionCipherData();

  /**
   * False when no cipher data is held or it has expired.
   */
  boolean hasValidEncryptionCipherData();

  /**
   * Builds login data from the stored address, account, password and token.
   */
  LoginData generateReLoginData();

  AbstractWork generateLogoutWork();

  AbstractWork generateFetchWebApiWork();

  String computeUrl(ApiRequestCall apiRequestCall);

  File getCacheDir();

  File getFilesDir();

  <ResultVo> void onAfterPrepareRequest(ApiRequestCall<ResultVo> apiRequestCall);

  /**
   * Overloads that may rewrite the URL for relay and may add a session id.
   */
  String computeUrl(ApiRequestCall apiRequestCall, boolean isRelay);

  String computeUrl(ApiRequestCall apiRequestCall, boolean isRelay, boolean isWithSessionId);

  /**
   * Capability questions answered from what is known of the server's APIs.
   */
  interface ConnectionConfig {

    boolean isSupportTrustDevice();
  }
}
