package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.data.EncryptionCipherData;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.request.ApiEncrypt;
import com.zalvono.sylibx.syapi.webapi.vos.response.EncryptionGetInfoResponseVo;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;

/**
 * Work for encryption information API
 * - provide encryption data for crypto and key modulus
 * This class only call and handle results like a normal work.
 */
public class EncryptionGetInfoWork<Result> extends AbstractApiRequestWork<Result, EncryptionGetInfoResponseVo> {

    private EncryptionCipherData mEncryptionCipherData;

    public EncryptionGetInfoWork(WorkEnvironment environment) {
        super(environment);
    }

    @Override
    protected ApiRequestCall<EncryptionGetInfoResponseVo> onPrepareRequestCall() {
        return new ApiEncrypt().setAsGetInfo();
    }

    /**
     * convert for outside of work
     */
    @Override
    protected void onHandleResponse(EncryptionGetInfoResponseVo responseVo) {
        // The cipher data stays null until a response has been handled. Callers must check
        // getCipherData for null before using it.
        mEncryptionCipherData = new EncryptionCipherData(responseVo.getData());
    }

    /**
     * You can use this for checking the response handling progress
     */
    public EncryptionCipherData getCipherData() {
        return mEncryptionCipherData;
    }

    /**
     * This work depends on environment only.
     */
    @Override
    protected boolean dependsOnLogin() {
        // Returning false lets this work run without a login session.
        return false;
    }
}
