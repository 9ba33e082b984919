package com.brirorel.sdk.code;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's own settings store: stored values in the "config" table, plus objects kept in memory
 * under their own keys.
 */
public class SpinKeyValueProvider extends KeyValueProvider {

    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    private SpinKeyValueProvider() {
        super("config");
    }

    private static final class SingletonHolder {
        private static final SpinKeyValueProvider INSTANCE = new SpinKeyValueProvider();
    }

    public static SpinKeyValueProvider getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Object getValue(String key) {
        return cache.get(key);
    }

    public void cacheValue(String key, Object value) {
        cache.put(key, value);
    }

    @Override
    public void removeValue(String key) {
        cache.remove(key);
        super.removeValue(key);
    }
}
