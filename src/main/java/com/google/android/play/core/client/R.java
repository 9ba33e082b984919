package com.google.android.play.core.client;

public final class R {

  private R() {
    // prevent instantiation of this class
  }

  public static final class style {
    private style() {
      // prevent instantiation of this class
    }

    public static final int Theme_PlayCore_Transparent = 0x7f1101cc;
  }
}
