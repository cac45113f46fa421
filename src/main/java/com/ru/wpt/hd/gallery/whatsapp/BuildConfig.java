package com.ru.wpt.hd.gallery.whatsapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
