package com.pelverel.tv.utils;

/**
 * The server's addresses. base points at the server stand-in in stubs/, on this machine.
 */
public class URLUtils {
    /**
     * Every endpoint below is built from base, so it must end with a slash. Changing it moves all
     * of them.
     */
    public static final String base = "http://localhost:8917/";
    public static final String login = base + "userApi/login";
    public static final String searchVideo = base + "userApi/searchVideo";
    public static final String liveVideos = base + "userApi/liveVideos";
    public static final String profile_update = base + "userApi/updateProfile";
    public static final String settings = base + "userApi/settings";
    public static final String deleteAccount = base + "userApi/deleteAccount";
}
