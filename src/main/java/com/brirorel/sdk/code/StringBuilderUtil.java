package com.brirorel.sdk.code;

public class StringBuilderUtil {

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }
}
