/*
 * Stand-in for Capacitor's @CapacitorPlugin. No registry reached here serves the Capacitor Android
 * library in a form Maven can use, so stubs/com/getcapacitor holds a plain bridge with only the
 * members this app calls. The page side calls a plugin by this name.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  String name();
}
