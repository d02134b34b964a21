package com.welvinia.editablesign.core2;

/**
 * Switches that many classes read. They are all off; where one is on, those classes change their own state.
 */
public class Tag {
    public static boolean enabled;
    public static boolean active;
    public static boolean flag;
    public static boolean state;
    public static boolean toggled;
}
