package jp.co.melvono.ads;

/**
 * Receives the outcome of one request to the ad server, on the SDK's worker thread.
 */
public interface DataSenderListener {

    /** The server's answer to the request. */
    void onResponse(String response);

    /** The request failed; errorCode is the ordinal of the ErrorCode that tells why. */
    void onFailed(int errorCode);
}
