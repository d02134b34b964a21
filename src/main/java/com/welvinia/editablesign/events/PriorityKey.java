/*
 * Tags a handler method with a key that registerListener looks up in its priority map, overriding
 * the EventHandler priority.
 */
package com.welvinia.editablesign.events;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention is needed because registerListener reads this annotation through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PriorityKey {
    String key() default "";
}
