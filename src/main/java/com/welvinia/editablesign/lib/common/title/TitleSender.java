/*
 * Sends chat components, action-bar text and titles to a Bukkit player by finding server internals
 * through reflection once, then building and sending packets. A lazy initReflection call, guarded
 * by the shared initialized flag, fills the static Method, Constructor, Field and Class slots, and
 * every public entry point except sendTitle calls it first. The packet constructor is found by
 * trying several signatures in turn. secondParamType records which signature matched, so the send
 * methods can pick the matching argument list. Class and member names come from the strings table
 * built in the static initializer and pass through ReflectionRemapper, and failures are printed
 * and swallowed rather than thrown.
 */
package com.welvinia.editablesign.lib.common.title;

import com.welvinia.editablesign.lib.common.version.VersionChecker;
import com.welvinia.editablesign.core2.ReflectionRemapper;
import com.welvinia.editablesign.reflect.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;

public class TitleSender {

    /**
     * Reflection handles filled by initReflection and shared by every send method; the static
     * initializer sets them to null, so they are usable only after initReflection has run.
     */
    private static Method chatFromJsonMethod;
    private static Constructor<?> packetConstructor;
    private static Method getHandleMethod;
    private static Field connectionField;
    private static Method sendPacketMethod;
    /**
     * Records which packet constructor signature matched. The static initializer presets it to
     * byte.class, and initReflection overwrites it only when a constructor lookup succeeds.
     */
    private static Class<?> secondParamType;
    private static Class<?> enumClass;
    private static Method enumConstantMethod;
    private static Class<?> packetClass;
    private static Class<?> chatComponentClass;
    /**
     * Set at the end of initReflection even when lookups failed, because every stage catches its
     * own exceptions; a failed lookup is therefore never retried.
     */
    private static boolean initialized;
    /**
     * Class and member names built by the static initializer; initReflection and the send methods
     * read them by fixed index.
     */
    private static final String[] strings;

    /**
     * Runs in three stages: the String-to-component factory, then the packet constructor, then the
     * player handle, connection field and send method. Each stage catches its own exceptions, so a
     * failure in one does not stop the later ones. It is not synchronized, so concurrent first
     * calls may both run the lookups.
     */
    private static void initReflection() {
        if (TitleSender.initialized) {
            return;
        }
        Class chatBaseClass;
        try {
            // Tries a two-name class lookup first and falls back to a single class name; either
            // way the factory takes one String parameter.
            chatBaseClass = ReflectionHelper.findClassByName(strings[21], strings[26]);
            Class[] paramTypes = {String.class};
            chatFromJsonMethod = chatBaseClass.getMethod(ReflectionRemapper.remapMethodName("", chatBaseClass,
                    paramTypes), paramTypes);
        } catch (Exception e) {
            try {
                chatBaseClass = ReflectionHelper.findClass(strings[17]);
                Class[] paramTypes = {String.class};
                chatFromJsonMethod = chatBaseClass.getMethod(ReflectionRemapper.remapMethodName("", chatBaseClass,
                        paramTypes), paramTypes);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Left null if any of the three lookups fails. Every constructor attempt below then throws
        // and is caught, and packetConstructor stays unset.
        Class playerConnectionClass;
        try {
            chatComponentClass = ReflectionHelper.findClass(strings[14]);
            packetClass = ReflectionHelper.findClassByName(strings[27], strings[9]);
            playerConnectionClass = ReflectionHelper.findClassByName(strings[3], strings[6]);
        } catch (Exception packetConstructor) {
            playerConnectionClass = null;
        }
        // Tries constructor shapes in this order: (component, enum, UUID), then byte, int or
        // boolean as the second argument, and finally a second enum type. The first success fixes
        // secondParamType.
        try {
            enumClass = ReflectionHelper.findClassByName(strings[15], strings[16]);
            Class[] byteParam = {byte.class};
            enumConstantMethod = TitleSender.enumClass.getMethod(ReflectionRemapper.remapMethodName("",
                    TitleSender.enumClass, byteParam), byteParam);
            // The enum selector method is resolved before the constructor, so the first shape
            // needs both to succeed.
            packetConstructor = playerConnectionClass.getConstructor(packetClass, enumClass, UUID.class);
            secondParamType = UUID.class;
        } catch (Exception title) {
            try {
                packetConstructor = playerConnectionClass.getConstructor(packetClass, byte.class);
                secondParamType = byte.class;
            } catch (Exception e) {
                try {
                    packetConstructor = playerConnectionClass.getConstructor(packetClass, int.class);
                    secondParamType = int.class;
                } catch (Exception e2) {
                    try {
                        packetConstructor = playerConnectionClass.getConstructor(packetClass, boolean.class);
                        secondParamType = boolean.class;
                    } catch (Exception e3) {
                        try {
                            enumClass = ReflectionHelper.findClassByName(strings[7], strings[1]);
                            Class[] byteParam = {byte.class};
                            enumConstantMethod = enumClass.getMethod(ReflectionRemapper.remapMethodName("",
                                    enumClass, byteParam), byteParam);
                            packetConstructor = playerConnectionClass.getConstructor(packetClass, enumClass);
                            secondParamType = enumClass;
                        } catch (Exception e4) {
                        }
                    }
                }
            }
        }

        try {
            // Resolves the method that gets a player handle, the connection field on that handle
            // and the packet-send method. The field name source changes at 1.17, and the send
            // method's parameter class and name change at 1.18.
            Class entityPlayerClass = ReflectionHelper.getNmsClass(strings[4]);
            Class[] noParams = new Class[0];
            getHandleMethod = entityPlayerClass.getMethod(
                    ReflectionRemapper.remapMethodName(strings[18], entityPlayerClass, noParams),
                    noParams);
            Class craftPlayerClass = ReflectionHelper.findClassByName(strings[2], strings[25]);
            Class playerConnection = ReflectionHelper.findClassByName(strings[11], strings[12]);
            if (VersionChecker.isAtLeast(1, 17)) {
                connectionField = playerConnection
                        .getField(ReflectionRemapper.remapFieldName(playerConnection, ""));
            } else {
                connectionField = playerConnection
                        .getField(ReflectionRemapper.remapFieldName(playerConnection, strings[13]));
            }
            if (VersionChecker.isAtLeast(1, 18)) {
                Class[] packetParams = {ReflectionHelper.findClassByName(strings[8], strings[19])};
                sendPacketMethod = craftPlayerClass.getMethod(
                        ReflectionRemapper.remapMethodName("", craftPlayerClass, packetParams),
                        packetParams);
            } else {
                Class[] packetParams = {ReflectionHelper.findClassByName(strings[5], strings[24])};
                sendPacketMethod = craftPlayerClass.getMethod(
                        ReflectionRemapper.remapMethodName(strings[0], craftPlayerClass, packetParams),
                        packetParams);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        TitleSender.initialized = true;
    }

    public static void sendText(Player receiver, String text) {
        initReflection();
        sendJsonText(receiver, text);
    }

    /**
     * Wraps rawJSON between two table strings, turns the result into a component, and builds a
     * packet with selector value 2 in the form that secondParamType names. For the boolean form
     * the selector is dropped and true is passed instead.
     */
    private static void sendJsonText(Player receiver, String rawJSON) {
        try {
            Object titleIComponent = chatFromJsonMethod.invoke(null, new StringBuilder().append(strings[22])
                    .append(rawJSON).append(strings[10]).toString());
            Object rawJSONPacket = null;
            if (secondParamType == UUID.class) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent,
                        enumConstantMethod.invoke(null, (byte) 2), receiver.getUniqueId());
            } else if (secondParamType == byte.class) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent, (byte) 2);
            } else if (secondParamType == int.class) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent, 2);
            } else if (secondParamType == boolean.class) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent, true);
            } else if (secondParamType == TitleSender.enumClass) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent,

                        enumConstantMethod.invoke(null, (byte) 2));
            }
            // Null only when secondParamType matched no branch; the packet is then skipped without
            // any message.
            if (rawJSONPacket != null) {
                sendPacket(receiver, rawJSONPacket);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Uses no reflection: it forwards to the Bukkit title API and reorders the arguments so the
     * timings come before title and subtitle.
     */
    public static void sendTitle(Player player,

            String title,

            String subtitle, int fadeIn,

            int stay,

            int fadeOut) {
        sendTitleRaw(player, fadeIn, stay, fadeOut, title, subtitle);
    }

    /**
     * The Integer parameters are autoboxed from sendTitle's ints, so unboxing here never meets
     * null.
     */
    private static void sendTitleRaw(Player receiver, Integer fadeIn, Integer stay, Integer fadeOut, String title,
            String subtitle) {
        try {

            // The catch takes Throwable, so a NoSuchMethodError on servers without the
            // five-argument method is caught too. It then falls back to the two-argument form,
            // which loses the fade timings.
            receiver.sendTitle(title, subtitle, fadeIn.intValue(), stay.intValue(), fadeOut.intValue());
        } catch (Throwable ignored) {

            receiver.sendTitle(title, subtitle);
        }
    }

    /**
     * Turns the Bukkit player into its server handle, reads the connection object from it and
     * invokes the send method on that connection. If initialization left any handle null, the
     * resulting exception is printed and the packet is dropped.
     */
    public static void sendPacket(Player player, Object packet) {
        initReflection();
        try {
            Object CP = TitleSender.getHandleMethod.invoke(player);
            Object PC = TitleSender.connectionField.get(CP);
            TitleSender.sendPacketMethod.invoke(PC, packet);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds its packet like sendJsonText but uses different wrapping strings and selector value
     * 1.
     */
    public static void sendJsonActionBar(Player receiver, String rawJSON) {
        initReflection();
        try {
            Object titleIComponent = chatFromJsonMethod.invoke(null, new StringBuilder().append(strings[20])
                    .append(rawJSON).append(strings[23]).toString());
            Object rawJSONPacket = null;
            if (secondParamType == UUID.class) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent,
                        enumConstantMethod.invoke(null, (byte) 1), receiver.getUniqueId());
            } else if (secondParamType == byte.class) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent, (byte) 1);
            } else if (secondParamType == int.class) {

                rawJSONPacket = packetConstructor.newInstance(titleIComponent, 1);
            } else if (secondParamType == boolean.class) {

                rawJSONPacket = packetConstructor.newInstance(titleIComponent, true);
            } else if (secondParamType == TitleSender.enumClass) {

                rawJSONPacket = packetConstructor.newInstance(titleIComponent,

                        enumConstantMethod.invoke(null, (byte) 1));
            }
            if (rawJSONPacket != null) {

                sendPacket(receiver, rawJSONPacket);
            }
        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    /**
     * Hands messageText to the component factory as it is, with no wrapping, unlike
     * sendJsonActionBar; it otherwise uses the same selector value 1 and the same constructor
     * forms.
     */
    public static void sendActionBar(Player receiver, String messageText) {
        initReflection();
        try {
            Object titleIComponent = chatFromJsonMethod.invoke(null, messageText);
            Object rawJSONPacket = null;
            if (secondParamType == UUID.class) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent,
                        enumConstantMethod.invoke(null, (byte) 1), receiver.getUniqueId());
            } else if (secondParamType == byte.class) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent, (byte) 1);
            } else if (secondParamType == int.class) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent, 1);
            } else if (secondParamType == boolean.class) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent, true);
            } else if (secondParamType == enumClass) {
                rawJSONPacket = packetConstructor.newInstance(titleIComponent,
                        enumConstantMethod.invoke(null, (byte) 1));
            }
            if (rawJSONPacket != null) {
                sendPacket(receiver, rawJSONPacket);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static {
        // Decodes the string table: length-prefixed chunks, each XOR-masked by position
        String[] decoded = new String[28];
        // Slot in decoded that the next chunk fills; it rises by one for each chunk.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Length of the first chunk. After each chunk, the char just past it gives the length of
        // the next one.
        char chunkLength = '\n';
        // Starts at -1 because the loop increments first, so each pass steps past the length char
        // onto the chunk.
        int pos = -1;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles with period 7 over the char index within a chunk and restarts at
                // index 0 for every chunk.
                switch (index % 7) {
                    case 0:
                        mask = 89;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 27;
                        break;
                    case 3:
                        mask = 15;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 116;
                        break;
                    default:
                        mask = 107;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
            }
            decoded[count++] = new String(chars).intern();
            // Moves pos onto the next length char. When the data runs out, a second data block
            // with its own first length is loaded exactly once, and lastBlock ends the loop after
            // that block.
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '.';
            pos = -1;
            lastBlock = true;
        }
        strings = decoded;
        // Resets all handles and the initialized flag so that initReflection does the real lookups
        // on first use.
        TitleSender.chatFromJsonMethod = null;
        TitleSender.packetConstructor = null;
        TitleSender.getHandleMethod = null;
        TitleSender.connectionField = null;
        sendPacketMethod = null;
        secondParamType = byte.class;

        initialized = false;
    }

    public static int state;
}
