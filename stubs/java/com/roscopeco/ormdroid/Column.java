// Stand-in for ORMDroid's com.roscopeco.ormdroid.Column (the library is not served by Maven Central).
package com.roscopeco.ormdroid;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field of an {@link Entity}; {@code primaryKey = true} makes it the autoincrement int key. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    boolean primaryKey() default false;
}
