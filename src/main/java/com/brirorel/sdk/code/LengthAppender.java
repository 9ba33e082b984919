package com.brirorel.sdk.code;

public final class LengthAppender {
    public static StringBuilder appendLengthRemainder(String input, int length, StringBuilder buffer) {
        buffer.append(input.length() % length);
        return buffer;
    }
}
