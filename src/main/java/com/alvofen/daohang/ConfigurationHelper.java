package com.alvofen.daohang;

import android.content.res.Configuration;

/**
 * 设置 Configuration 的 colorMode（该字段自 API 26 起提供）。
 */
public abstract class ConfigurationHelper {
  public static void setColorMode(Configuration config, int mode) {
    config.colorMode = mode;
  }
}
