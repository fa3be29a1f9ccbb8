package com.zalvono.sylibx.login.ui.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResultLauncher;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelKt;

import com.zalvono.sylibx.apivo.vo.ApiInfoVo;
import com.zalvono.sylibx.login.LoginManager;
import com.zalvono.sylibx.login.interfaces.LoginHandler;
import com.zalvono.sylibx.login.interfaces.WebLoginHandler;
import com.zalvono.sylibx.login.model.AuthVo;
import com.zalvono.sylibx.login.model.LoginData;
import com.zalvono.sylibx.login.ui.R;
import com.zalvono.sylibx.login.ui.SingleLiveEvent;
import com.zalvono.sylibx.webapi.ConnectionManager;
import com.zalvono.sylibx.webapi.throwable.WebApiException;

import java.util.Map;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * The login form's state, shared by the activity and its two steps: the address step (address,
 * HTTPS) and the account step (account, password); it runs the login through a LoginManager and
 * hands its outcome on as LiveData. Written in Java so that isProcessing() is also read as the
 * property isProcessing.
 */
public class BaseLoginViewModel extends AndroidViewModel implements LoginHandler, WebLoginHandler {

    /** A login the server answered with a 2-step (OTP) error; log in again with loginData.otpCode. */
    public static class OtpException {
        public final WebApiException exception;
        public final boolean isSupportTrustDevice;
        public final LoginData loginData;

        public OtpException(WebApiException exception, boolean isSupportTrustDevice, LoginData loginData) {
            this.exception = exception;
            this.isSupportTrustDevice = isSupportTrustDevice;
            this.loginData = loginData;
        }
    }

    /** A failed login and the login data it failed with. */
    public static class LoginFail {
        public final Exception exception;
        @Nullable public final LoginData loginData;

        public LoginFail(Exception exception, @Nullable LoginData loginData) {
            this.exception = exception;
            this.loginData = loginData;
        }
    }

    public final ObservableField<String> address = new ObservableField<>("");
    public final ObservableBoolean isHttps = new ObservableBoolean(false);
    public final ObservableField<String> account = new ObservableField<>("");
    public final ObservableField<String> password = new ObservableField<>("");
    /** Whether searching the local network for stations is offered; this login offers none. */
    public final MutableLiveData<Boolean> isSupportSearchLan = new MutableLiveData<>(false);
    /** The station serves only HTTPS: the address step switches HTTPS on and checks again. */
    public final MutableLiveData<Boolean> forceRedirectToHttps = new MutableLiveData<>(false);
    public final MutableLiveData<OtpException> otpException = new MutableLiveData<>(null);
    /** The address step was checked; its value tells whether the station offers web login. */
    public final SingleLiveEvent<Boolean> webLoginChecked = new SingleLiveEvent<>(null);
    public final SingleLiveEvent<Pair<AuthVo, LoginData>> authResult = new SingleLiveEvent<>(null);
    public final SingleLiveEvent<LoginFail> loginException = new SingleLiveEvent<>(null);
    /** The station suggests another address (the url); the user answers with acceptSuggestConn or denySuggestConn. */
    public final SingleLiveEvent<Triple<AuthVo, LoginData, String>> suggestConn = new SingleLiveEvent<>(null);
    /** The address was filled in for the user (from a saved account), not typed. */
    public boolean isAutoInputAddress = false;
    public boolean isAutoWebLoginCheckStarted = false;

    private static final String PREF_WEB_LOGIN = "login_web_login";
    private static final String KEY_SAVED_STATE = "saved_state";

    private final ObservableField<Boolean> processing = new ObservableField<>(false);
    private final MutableLiveData<Integer> checkResultCode = new MutableLiveData<>();
    private LoginManager loginManager;

    public BaseLoginViewModel(@NonNull Application application) {
        super(application);
    }

    /** True while a check or login runs. */
    public ObservableField<Boolean> isProcessing() {
        return processing;
    }

    public LiveData<Integer> getCheckResultCode() {
        return checkResultCode;
    }

    protected LoginManager getLoginManager() {
        if (loginManager == null) loginManager = createLoginManager();
        return loginManager;
    }

    protected LoginManager createLoginManager() {
        return new LoginManager(getApplication(), ViewModelKt.getViewModelScope(this), this, null, this);
    }

    @Nullable
    public String validateAddressAndGetMessage() {
        return text(address).isEmpty() ? getApplication().getString(R.string.login_error_empty_address) : null;
    }

    @Nullable
    public String validateAccountAndGetMessage() {
        return text(account).isEmpty() ? getApplication().getString(R.string.login_error_empty_account) : null;
    }

    /** Probes the typed address; webLoginChecked (or a login failure) follows. */
    public void startCheckSupportWebLogin() {
        processing.set(true);
        getLoginManager().checkSupportWebLogin(formLoginData());
    }

    public void startLogin() {
        startLogin(formLoginData());
    }

    public void startLogin(LoginData loginData) {
        processing.set(true);
        getLoginManager().createNewConnection(loginData);
    }

    /**
     * Opens the station's login page. The web login's state is kept, so that its redirect finishes it
     * also in another screen or process (finishWebLogin).
     */
    public void launchWebLogin(ActivityResultLauncher<Intent> launcher) {
        getLoginManager().launchWebLogin(launcher);
        webLoginPrefs().edit().putString(KEY_SAVED_STATE, getLoginManager().getSavedState()).apply();
    }

    /** Finishes the web login that the redirect (with its code) belongs to; authResult (or a failure) follows. */
    public void finishWebLogin(@NonNull Uri redirect) {
        processing.set(true);
        SharedPreferences prefs = webLoginPrefs();
        getLoginManager().restoreSavedState(prefs.getString(KEY_SAVED_STATE, null));
        prefs.edit().remove(KEY_SAVED_STATE).apply();
        try {
            getLoginManager().doCodeAuth(redirect);
        } catch (Exception e) {
            onLoginFail(e, null);
        }
    }

    public void acceptSuggestConn(Triple<AuthVo, LoginData, String> suggestion) {
        processing.set(true);
        getLoginManager().acceptSuggestConn(suggestion.getFirst(), suggestion.getSecond(), suggestion.getThird());
    }

    public void denySuggestConn(Triple<AuthVo, LoginData, String> suggestion) {
        processing.set(true);
        getLoginManager().denySuggestConn(suggestion.getFirst(), suggestion.getSecond());
    }

    private SharedPreferences webLoginPrefs() {
        return getApplication().getSharedPreferences(PREF_WEB_LOGIN, Context.MODE_PRIVATE);
    }

    public void cancelLogin() {
        getLoginManager().cancelLogin();
    }

    private LoginData formLoginData() {
        String pass = password.get();
        return new LoginData(text(address), text(account), isHttps.get(), false,
                pass == null || pass.isEmpty() ? null : pass, null, null, null);
    }

    private static String text(ObservableField<String> field) {
        String value = field.get();
        return value == null ? "" : value.trim();
    }

    @Override
    public void validateQueryAll(@NonNull Map<String, ApiInfoVo> allAPIs, @NonNull LoginData loginData) {
    }

    @Override
    public Object validateAfterAuthenticated(@NonNull ConnectionManager conn, @NonNull LoginData loginData,
                                             @NonNull Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }

    @Override
    public void onOtpError(@NonNull WebApiException exception, @NonNull LoginData loginData, boolean supportTrustDevice) {
        processing.set(false);
        otpException.postValue(new OtpException(exception, supportTrustDevice, loginData));
    }

    @Override
    public void onLoginSuccess(@NonNull AuthVo authVo, @NonNull LoginData loginData) {
        processing.set(false);
        authResult.postValue(new Pair<>(authVo, loginData));
    }

    /** The user chooses: the screens show the suggested address (suggestConn). */
    @Override
    public void onSuggestConn(@NonNull AuthVo authVo, @NonNull LoginData loginData, @NonNull String url) {
        processing.set(false);
        suggestConn.postValue(new Triple<>(authVo, loginData, url));
    }

    @Override
    public void onLoginFail(@NonNull Exception e, @Nullable LoginData loginData) {
        processing.set(false);
        if (e instanceof LoginManager.ForceRedirectToHttpsException) {
            forceRedirectToHttps.postValue(true);
        } else {
            loginException.postValue(new LoginFail(e, loginData));
        }
    }

    @Override
    public void onLoginCancel() {
        processing.set(false);
    }

    /** The station decides: LoginManager asks its auth types and whether it takes the app's redirect URI. */
    @Override
    public Object isSupportWebLogin(@NonNull ConnectionManager conn, @NonNull Continuation<? super Boolean> continuation) {
        return true;
    }

    @Override
    public void onCheckWebLoginSuccess(boolean isSupport, boolean urlForAmfa) {
        processing.set(false);
        webLoginChecked.postValue(isSupport);
    }
}
