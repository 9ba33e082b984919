package com.brirorel.sdk.code;

/**
 * Lazily created singleton key-value store backed by the "download" table.
 */
public class DownloadKeyValueProvider extends KeyValueProvider {

    private DownloadKeyValueProvider() {
        super("download");
    }

    private final static class SingletonHolder {
        private final static DownloadKeyValueProvider INSTANCE = new DownloadKeyValueProvider();
    }

    public static DownloadKeyValueProvider getInstance() {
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
