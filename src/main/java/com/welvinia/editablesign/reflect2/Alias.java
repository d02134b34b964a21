package com.welvinia.editablesign.reflect2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method whose name value is collected by {@link AnnotationRegistry}.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Alias
{
   /**
    * The name to collect; empty by default.
    */
   String value() default "";
}
