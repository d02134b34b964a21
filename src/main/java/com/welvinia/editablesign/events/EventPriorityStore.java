/*
 * Declares a store of event priorities by string key, the same map form that registerListener
 * accepts for overriding priorities.
 */
package com.welvinia.editablesign.events;

import java.util.Map;

import org.bukkit.event.EventPriority;

public interface EventPriorityStore {
	Map<String, EventPriority> getEventPriorityMap();

	Map<String, EventPriority> set(String key, EventPriority priority);

	Map<String, EventPriority> remove(String key);
}
