package com.welvinia.editablesign.events;

import com.welvinia.editablesign.core2.Tag;
import com.welvinia.editablesign.reflect.ReflectionHelper;
import com.welvinia.editablesign.lib.validate.ArgumentChecks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;

public class ListenerRegistrar {
    public static boolean disabled;
	private static final String[] messages;

	// Decodes the message table: two blocks of length-prefixed segments, each XOR-ed with a 7-entry key.
	static {
		String[] decoded = new String[9];
		int count = 0;
		String data = "`\r\u0011KC2JS\u0000\nBE(JR\u0004DB_0\u0006\u001e\u0018|\u0008\u0017XO2\u000fBA\u0007MD2\u0005DA\u0006I\n2\u001f\\\rJ\u0010\u0010\u0005\u000bIY|\u0004_\u0015DIR5\u0019DOA\u0010\u0000\u0010XO1\u001aD\u0004\u0000\u000c^3JB\u0004\u0003EY(\u000fBA\u0005B\n5\u0004F\u0000\u0008EN|/F\u0004\nXb=\u0004T\r\u0001^\n1\u000fD\u0009\u000bH\n/\u0003W\u000f\u0005X_.\u000f\u0010C\u001f\u0010\u0007\u0005EF9\u000e\u0010\u0015\u000b\u000cX9\rY\u0012\u0010IX|\u000fF\u0004\nXY|\u000c_\u0013D\u0005\u0012A\rB\n\u0009\u0010\u0003\u0001OK)\u0019UA\u0007`\r\u0011KC2J";
		int length = data.length();
		int segmentLength = 22;
		int position = -1;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
					case 0:
						key = 48;
						break;
					case 1:
						key = 97;
						break;
					case 2:
						key = 100;
						break;
					case 3:
						key = 44;
						break;
					case 4:
						key = 42;
						break;
					case 5:
						key = 92;
						break;
					default:
						key = 106;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
			} while (++index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((position += segmentLength) < length) {
				segmentLength = data.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			data = "D\u0008\u0009ED;\u0019";
			length = data.length();
			segmentLength = 7;
			position = -1;
			lastBlock = true;
		}
		messages = decoded;
	}

	@SuppressWarnings("rawtypes")
	public static List<Class<?>> getEventParameterTypes(Class<?> clazz) {
		boolean disable = disabled;
		final List<Class<?>> types = new ArrayList<>();
        final Method[] methods = clazz.getDeclaredMethods();
        for (final Method method : methods) {
            for (final Class c : method.getParameterTypes()) {
                if (!disable && Event.class.isAssignableFrom(c)){
                    types.add(c);
                }
            }
        }
        if (Tag.state) {
            disabled = !disable;
        }
        return types;
	}

	public static void unregister(Listener listener) {
		HandlerList.unregisterAll(listener);
	}

	/**
	 * More advanced listener registration that does a bit deeper scanning on
	 * method signatures.
	 * 
	 * @param listener         the listener to register.
	 * @param plugin           the plugin to register it under.
	 * @param eventPriorityMap priorities by {@link PriorityKey} key, may be null.
	 * 
	 * @return true if the registration did not go sideways.
	 */
	public static boolean registerListener(Listener listener, Plugin plugin, Map<String, EventPriority> eventPriorityMap) {
		boolean disable = disabled;
		ArgumentChecks.notNull(plugin, messages[0]);
		ArgumentChecks.notNull(listener, messages[1]);

		final PluginManager pm = Bukkit.getPluginManager();

		// public methods include inherited ones, declared methods include non-public ones
		Set<Method> methods;
		try {
			final Method[] publicMethods = listener.getClass().getMethods();
			final Method[] privateMethods = listener.getClass().getDeclaredMethods();
			methods = new HashSet<>(publicMethods.length + privateMethods.length, 1.0f);
			methods.addAll(Arrays.asList(publicMethods));
			methods.addAll(Arrays.asList(privateMethods));
		} catch (final NoClassDefFoundError e) {
			plugin.getLogger().severe(messages[7] + plugin.getDescription().getFullName() + messages[4]
					+ listener.getClass() + messages[6] + e.getMessage() + messages[2]);
			return false;
		}

		for (final Method m : methods) {
			final boolean bridge = m.isBridge();
			if (disable)
				return bridge;
			if (bridge)
				continue;
			if (m.isSynthetic())
				continue;

			final EventHandler eh = m.getAnnotation(EventHandler.class);
			if (eh != null) {
				EventPriority priority = eh.priority();
				PriorityKey pk = m.getAnnotation(PriorityKey.class);
				if (pk != null &&
						eventPriorityMap != null && 
						eventPriorityMap.containsKey(pk.key())) {
					try {
						priority = eventPriorityMap.get(pk.key());
					} catch (Throwable ignored) {
						// keep the priority from the EventHandler annotation
					}
				}

				if (m.getParameterTypes().length == 1) {
					final Class<?> eventClass = m.getParameterTypes()[0];
					if (Event.class.isAssignableFrom(eventClass)) {
						final Class<? extends Event> eventType = eventClass.asSubclass(Event.class);
						ReflectionHelper.setField(JavaPluginLoader.class, messages[8], true);

						m.setAccessible(true);
						pm.registerEvent(eventType, listener, priority, (eventListener, event) -> {
							if (disabled) {
								return;
							}
							if (eventType.isAssignableFrom(event.getClass())) {
								try {
									m.invoke(eventListener, event);
								} catch (final Throwable throwable) {
									throw new EventException(throwable.getCause());
								}
							}
						}, plugin, eh.ignoreCancelled());
						continue;
					}
				}
				plugin.getLogger()
						.severe(plugin.getDescription().getFullName() + messages[3] + m.toGenericString()
								+ messages[5] + listener.getClass());
			}
		}
		return true;
	}
}
