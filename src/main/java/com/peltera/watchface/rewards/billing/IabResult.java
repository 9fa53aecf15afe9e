package com.peltera.watchface.rewards.billing;

/**
 * The outcome of a billing operation: the store's response code (or one of IabHelper's own
 * negative codes) and a message that says what happened. The callers match on the message text,
 * so it always ends with the response code's description, e.g. "(response: 7:Item Already Owned)".
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    /**
     * A null or empty message is replaced by the code's description; any other message gets the
     * description appended.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() {
        return mMessage;
    }

    /** Only the store's OK code is a success. */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
