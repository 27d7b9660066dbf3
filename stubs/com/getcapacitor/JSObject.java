/*
 * Stand-in for Capacitor's JSObject (see annotation/CapacitorPlugin): a JSONObject whose put throws
 * no checked exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rethrows put's checked JSONException as an unchecked IllegalArgumentException and returns this
 * for chaining.
 */
public class JSObject extends JSONObject {

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }
}
