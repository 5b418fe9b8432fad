/*
 * Pairs the content to send with a listener for the outcome; the listener stays null until
 * assigned after construction.
 */
package jp.co.melvono.ads;

final class SenderRequest {
    DataSenderListener listener;
    String content;

    public SenderRequest(String content) {
        this.content = content;
    }
}
