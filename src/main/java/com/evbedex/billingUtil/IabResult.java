/*
 * Wraps one response code. Success means exactly code 0, so every other value, whether from the
 * service or the helper, is a failure.
 */
package com.evbedex.billingUtil;

/**
 * The outcome of a billing operation: a response code of the billing service, or one of IabHelper's own.
 */
public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
