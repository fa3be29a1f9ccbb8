package com.zalvono.sylibx.switchaccount.core.ui.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelKt;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.zalvono.sylibx.login.LoginManager;
import com.zalvono.sylibx.login.interfaces.LogoutHandler;
import com.zalvono.sylibx.login.model.LoginData;
import com.zalvono.sylibx.login.ui.SingleLiveEvent;
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel;
import com.zalvono.sylibx.switchaccount.core.manager.CookieManager;
import com.zalvono.sylibx.switchaccount.core.manager.SwitchAccountManager;
import com.zalvono.sylibx.switchaccount.core.manager.other.interfaces.SwitchHandler;
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor;
import com.zalvono.sylibx.webapi.util.CookieUtil;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okhttp3.HttpUrl;

/**
 * The login view model of an app with several saved accounts: logins go through a
 * SwitchAccountManager, which saves each account (history, session) and leaves the account in use
 * before another is used. Logging out keeps the saved account but ends its session. Written in Java
 * so that getActivityCallBack(), getCheckResultCode() and isCurrentLeaved() are also read as
 * properties.
 */
public abstract class SwitchLoginViewModel extends BaseLoginViewModel implements LogoutHandler, SwitchHandler {
    /** A logout ended: the account and whether the station took it. */
    public final SingleLiveEvent<Pair<LoginData, Boolean>> logoutResult = new SingleLiveEvent<>(null);
    private final MutableLiveData<Boolean> currentLeaved = new MutableLiveData<>(false);

    public SwitchLoginViewModel(@NonNull Application application) {
        super(application);
    }

    public abstract ActivityCallBack getActivityCallBack();

    /** The account in use, or null. */
    @Nullable
    @Override
    public abstract LoginData getCurrentLoginData();

    /** True when the account in use was left for another whose login then failed. */
    public LiveData<Boolean> isCurrentLeaved() {
        return currentLeaved;
    }

    @Override
    protected LoginManager createLoginManager() {
        Application context = getApplication();
        return new SwitchAccountManager(context, ViewModelKt.getViewModelScope(this),
                new PersistentCookieJar(new SetCookieCache(), new EncryptedSharedPrefsCookiePersistor(context)),
                this, this, this, this);
    }

    /** Logs in to a saved account: with its session if that still holds, else with its password or Noise keys. */
    public void recoverConnection(LoginData loginData) {
        isProcessing().set(true);
        ((SwitchAccountManager) getLoginManager()).recoverConnection(loginData);
    }

    /** Ends the session of the account (with the cookies kept for it); logoutResult follows. */
    public void logout(LoginData loginData) {
        HttpUrl baseUrl = loginData.getBaseUrl();
        if (baseUrl == null) return;
        Application context = getApplication();
        getLoginManager().logout(loginData, new PersistentCookieJar(new SetCookieCache(),
                new EncryptedSharedPrefsCookiePersistor(context, CookieUtil.INSTANCE.getCookieName(baseUrl, loginData.getAccount(), context))));
    }

    @Override
    public void onLoginFail(@NonNull Exception e, @Nullable LoginData loginData) {
        super.onLoginFail(e, loginData);
        if (((SwitchAccountManager) getLoginManager()).isCurrentLeaved()) currentLeaved.postValue(true);
    }

    @Override
    public void onLogoutSuccess(@NonNull LoginData loginData) {
        CookieManager.getInstance(getApplication()).removeCookieData(loginData);
        logoutResult.postValue(new Pair<>(loginData, true));
    }

    @Override
    public void onLogoutFail(@NonNull Exception exception, @NonNull LoginData loginData) {
        logoutResult.postValue(new Pair<>(loginData, false));
    }

    /** Leaving the account in use needs nothing here; an app that keeps it elsewhere overrides this. */
    @Override
    public void onBeforeSwitchAccount(@NonNull Function0<Unit> onFinish) {
        onFinish.invoke();
    }

    @Override
    public void onSwitchAccountFinish(@NonNull LoginData loginData) {
    }
}
