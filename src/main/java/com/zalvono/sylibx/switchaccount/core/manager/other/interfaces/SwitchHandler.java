package com.zalvono.sylibx.switchaccount.core.manager.other.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvono.sylibx.login.model.LoginData;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The app's side of changing the account in use. Written in Java so that getCurrentLoginData() is
 * also read as the property currentLoginData.
 */
public interface SwitchHandler {
    /** The account in use, or null when none is. */
    @Nullable
    LoginData getCurrentLoginData();

    /** Another account is about to be used: leave the current one, then call onFinish. */
    void onBeforeSwitchAccount(@NonNull Function0<Unit> onFinish);

    void onSwitchAccountFinish(@NonNull LoginData loginData);
}
