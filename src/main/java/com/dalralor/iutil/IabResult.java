package com.dalralor.iutil;

/**
 * The outcome of an in-app billing operation: the billing service's response code (0 is success)
 * or one of IabHelper's own negative codes, with a message.
 */
public class IabResult {
    private static final String[] SERVICE_CODES = {"OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item unavailable", "Developer Error", "Error", "Item Already Owned",
            "Item not owned"};

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    /**
     * Only code 0 counts as success.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Codes 0 to 8 index SERVICE_CODES; for example, 7 gives "Item Already Owned". Negative or
        // unknown codes show "IabHelper error".
        String description = mResponse >= 0 && mResponse < SERVICE_CODES.length ? SERVICE_CODES[mResponse] : "IabHelper error";
        return "IabResult: " + mMessage + " (response: " + mResponse + ":" + description + ")";
    }
}
