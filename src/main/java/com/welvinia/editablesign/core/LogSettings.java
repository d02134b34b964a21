package com.welvinia.editablesign.core;

import com.welvinia.editablesign.logging.LogSupport;

import java.util.logging.Logger;

public class LogSettings {

    public static boolean debug;
    public static Logger logger;
    public static int count;

    static {
        debug = false;
        logger = LogSupport.getLogger(decode("j@9H\u0000::Jw9[\u000f\u0014?M"));
    }

    // Reverses the XOR obfuscation of a string literal
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 60;
                    break;
                case 4:
                    mask = 97;
                    break;
                case 5:
                    mask = 88;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public static void setDebug(boolean debug) {
        LogSettings.debug = debug;
    }
}
