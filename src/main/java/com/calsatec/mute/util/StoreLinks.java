/*
 * Holds the app's store listing address in one public static field.
 */
package com.calsatec.mute.util;

public class StoreLinks {

    public static String PLAY_STORE_URL =
            "https://play.google.com/store/apps/details?id=com.exampledev.mute";
}
