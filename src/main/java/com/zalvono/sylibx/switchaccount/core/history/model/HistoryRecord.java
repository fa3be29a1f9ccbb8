package com.zalvono.sylibx.switchaccount.core.history.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvono.sylibx.login.model.ConnectionInfoProvider;
import com.zalvono.sylibx.login.model.LoginData;
import com.zalvono.sylibx.switchaccount.core.history.LoginCommon;
import com.zalvono.sylibx.syapi.webapi.data.NoiseData;

import java.util.Objects;

/**
 * A saved account: what was typed (address, account, HTTPS), what logs in to it again (password or
 * the Noise keys of a web login) and the service it belongs to. Two records are the same account when
 * address, account and HTTPS match; the hash of those three is also the account's key in stores, so
 * it is the same in every process. Written in Java so that getService() is also read as service.
 */
public class HistoryRecord implements ConnectionInfoProvider {
    @NonNull private final String userInputAddress;
    @NonNull private final String account;
    @Nullable private final String password;
    private final boolean isHttps;
    @Nullable private final LoginCommon.SynoService service;
    @Nullable private final NoiseData noise;

    public HistoryRecord(@NonNull LoginData loginData, @Nullable LoginCommon.SynoService service) {
        this(loginData.getUserInputAddress(), loginData.getAccount(), loginData.getPassword(), loginData.isHttps(),
                service, loginData.getNoise());
    }

    public HistoryRecord(@NonNull String userInputAddress, @NonNull String account, @Nullable String password,
                         boolean isHttps, @Nullable LoginCommon.SynoService service, @Nullable NoiseData noise) {
        this.userInputAddress = userInputAddress;
        this.account = account;
        this.password = password;
        this.isHttps = isHttps;
        this.service = service;
        this.noise = noise;
    }

    @NonNull
    @Override
    public String getUserInputAddress() {
        return userInputAddress;
    }

    @NonNull
    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public boolean isHttps() {
        return isHttps;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @Nullable
    public LoginCommon.SynoService getService() {
        return service;
    }

    @Nullable
    public NoiseData getNoise() {
        return noise;
    }

    @NonNull
    public LoginData toLoginData() {
        return new LoginData(userInputAddress, account, isHttps, false, password, null, null, noise);
    }

    /** Null when the record lacks an address or an account. */
    @Nullable
    public LoginData toLoginDataOrNull() {
        return userInputAddress.isEmpty() || account.isEmpty() ? null : toLoginData();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HistoryRecord)) return false;
        HistoryRecord that = (HistoryRecord) o;
        return isHttps == that.isHttps && userInputAddress.equals(that.userInputAddress) && account.equals(that.account);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userInputAddress, account, isHttps);
    }
}
