package jp.co.melvono.ads;

final class SenderRequest {
    DataSenderListener listener;
    String content;

    public SenderRequest(String content) {
        this.listener = null;
        this.content = "";
        this.content = content;
    }
}
