/*
 * Implements a protection hook that reaches its target plugin only through reflection, taking the
 * plugin name and every class and method name from a table the static initializer builds once, so
 * no compile-time reference to that plugin is needed. Build and break checks share one reflective
 * call chain, the owner check uses a second chain of the same shape, and a failure in either
 * normally yields a denial. Chunk lookup returns only the location's own chunk, and every owner
 * lookup returns an empty list.
 */
package com.welvinia.editablesign.protection;

import com.welvinia.editablesign.core.LogSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

class ReflectiveProtectionHook extends ProtectionHook2 {

    /**
     * Twelve slots, filled in order by the static initializer and read only by fixed index in the
     * methods below.
     */
    private static final String[] names;

    // Decodes the name table from its length-prefixed, XOR-masked form.
    static {
        String[] decoded = new String[12];
        int index = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // Only the first chunk's length is given here; each later length is the character at the
        // position just after the previous chunk ends.
        char chunkLength = '\u001f';
        int position = -1;
        outer: while (true) {
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            // A value of -1 sends finished chunks to the default branch, which keeps reading the
            // first source; once decoding moves to the second source it becomes 0.
            int nextMode = -1;
            while (true) {
                int mode = nextMode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                int limit = charCount;
                char[] buffer = chars;
                int ready;
                // A ready value of 1 means the completion check runs before the next character is
                // unmasked, and each pass unmasks exactly one character, so a chunk of n
                // characters takes n passes.
                if (charCount <= 1) {
                    ready = 0;
                } else {
                    ready = 1;
                }
                while (true) {
                    if (ready != 0) {
                        if (limit <= charIndex) {
                            String value = new String(buffer).intern();
                            switch (mode) {
                                case 0:
                                    decoded[index++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    names = decoded;
                                    break outer;
                                default:
                                    decoded[index++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue outer;
                                    }
                                    // When the first source runs out, decoding restarts on a
                                    // second source with its own initial chunk length and
                                    // position, still appending to the same array.
                                    encoded = "";
                                    encodedLength = ""
                                            .length();
                                    chunkLength = '\u0010';
                                    position = -1;
                                    break;
                            }
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            nextMode = 0;
                            break;
                        }
                        ready = 0;
                        continue;
                    }
                    char[] target = buffer;
                    int slot = charIndex;
                    while (true) {
                        char original = target[slot];
                        int key;
                        // The key cycles with period seven over the character's index within its
                        // chunk, and that index restarts at zero for every chunk.
                        switch (charIndex % 7) {
                            case 0:
                                key = 112;
                                break;
                            case 1:
                                key = 127;
                                break;
                            case 2:
                                key = 38;
                                break;
                            case 3:
                                key = 82;
                                break;
                            case 4:
                                key = 36;
                                break;
                            case 5:
                                key = 1;
                                break;
                            default:
                                key = 52;
                                break;
                        }
                        target[slot] = (char) (original ^ key);
                        charIndex++;
                        // limit holds the chunk length, so after one character is unmasked control
                        // returns to the completion check.
                        if (limit != 0) {
                            ready = 1;
                            break;
                        }
                        target = buffer;
                        slot = limit;
                    }
                }
            }
        }
    }

    @Override
    String getPluginName() {
        return ReflectiveProtectionHook.names[6];
    }

    @Override
    boolean isAvailable(final Set<ProtectionHook2> set) {
        // With the shared shortCircuit flag set, only the enabled check runs and the hook is not
        // added to the caller's set.
        if (ProtectionHook2.shortCircuit != 0) {
            return Bukkit.getServer().getPluginManager().isPluginEnabled(ReflectiveProtectionHook.names[3]);
        }
        if (!Bukkit.getServer().getPluginManager().isPluginEnabled(ReflectiveProtectionHook.names[3])) {
            return false;
        }
        // Adds this hook only once, so a second call with the same set leaves the set unchanged.
        if (!set.contains(this)) {
            set.add(this);
        }
        return true;
    }

    /**
     * Breaking uses the same test as building, so the int and byte arguments have no effect either
     * way.
     */
    @Override
    boolean canBreak(final Player player, final Location location, final int n, final byte b) {
        return this.canBuild(player, location, n, b);
    }

    @Override
    boolean canBuild(final Player player, final Location location, final int n, final byte b) {
        final int flag = ProtectionHook2.shortCircuit;
        try {
            // Resolves the class by name on every call, invokes a no-argument method on it with a
            // null receiver (so that method must be static) to get an instance, calls a second
            // accessor on that instance, and uses the result as the receiver of a (Player,
            // Location) method from another class, whose return is unboxed to boolean.
            final Class<?> forName = Class.forName(ReflectiveProtectionHook.names[11]);
            final Method instanceMethod = forName.getMethod(ReflectiveProtectionHook.names[5]);
            final Method accessorMethod = forName.getMethod(ReflectiveProtectionHook.names[10]);
            return (boolean) Class.forName(ReflectiveProtectionHook.names[9]).getMethod(ReflectiveProtectionHook.names[4], Player.class, Location.class).invoke(accessorMethod.invoke(instanceMethod.invoke(null)), player, location);
        } catch (Exception | Error error) {
            // With shortCircuit set, the debug flag itself becomes the result and nothing is
            // printed; otherwise the action is denied and the stack trace is printed only in debug
            // mode.
            if (flag != 0) {
                return LogSettings.debug;
            }
            if (LogSettings.debug) {
                error.printStackTrace();
            }
            return false;
        }
    }

    @Override
    boolean isOwner(final Player player, final Location location) {
        final int flag = ProtectionHook2.shortCircuit;
        try {
            // Follows the same chain as canBuild but uses a separate set of table entries, so
            // ownership can be answered by a different class and method.
            final Class<?> forName = Class.forName(ReflectiveProtectionHook.names[0]);
            final Method instanceMethod = forName.getMethod(ReflectiveProtectionHook.names[8]);
            final Method accessorMethod = forName.getMethod(ReflectiveProtectionHook.names[7]);
            return (boolean) Class.forName(ReflectiveProtectionHook.names[1]).getMethod(ReflectiveProtectionHook.names[2], Player.class, Location.class).invoke(accessorMethod.invoke(instanceMethod.invoke(null)), player, location);
        } catch (Exception | Error error) {
            if (flag != 0) {
                return LogSettings.debug;
            }
            if (LogSettings.debug) {
                error.printStackTrace();
            }
            return false;
        }
    }

    @Override
    List<Chunk> getChunks(final Location location, final boolean b) {
        final ArrayList<Chunk> list = new ArrayList<Chunk>();
        list.add(location.getChunk());
        return list;
    }

    @Override
    List<UUID> getOwners(final Location location) {
        return (List<UUID>)new ArrayList();
    }

    @Override
    List<UUID> getOwnersByName(final String s) {
        return (List<UUID>)new ArrayList();
    }

    @Override
    List<UUID> getOwnersAt(final Location location) {
        return (List<UUID>)new ArrayList();
    }

    @Override
    List<UUID> getOwnersOfPlayerResidences(final Player player) {
        return (List<UUID>)new ArrayList();
    }

    @Override
    List<UUID> getOwnersByResidenceName(final String s) {
        return (List<UUID>)new ArrayList();
    }
}
