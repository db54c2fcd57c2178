package com.pelverel.tv.utils;

/**
 * App-wide values.
 */
public class SingleTon {
    /**
     * Created when the class loads, so every caller shares this one object.
     */
    private static final SingleTon instance = new SingleTon();

    /**
     * The push token sent as device_token. Nothing here registers for pushes, so it stays "".
     */
    public String GCMKey = "";

    public static SingleTon getInstance() {
        return instance;
    }
}
