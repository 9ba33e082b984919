package com.brirorel.sdk.code;

/**
 * Lazily created singleton key-value store backed by the "download" table.
 */
public class DownloadManager2 extends KeyValueProvider {

    private DownloadManager2() {
        super("download");
    }

    private final static class SingletonHolder {
        private final static DownloadManager2 INSTANCE = new DownloadManager2();
    }

    public static DownloadManager2 getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Must match the name passed to super in the constructor.
     */
    @Override
    protected String getTableName() {
        return "download";
    }
}
