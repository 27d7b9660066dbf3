/*
 * Stand-in for Capacitor's PluginCall (see annotation/CapacitorPlugin): the data of one call from
 * the page, and its answer, a resolved object or a rejection message.
 */
package com.getcapacitor;

public class PluginCall {

  private final JSObject data;
  private JSObject result;
  private String error;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  /** The string under name, or null when the page left it out or passed null. */
  public String getString(String name) {
    return data.isNull(name) ? null : data.optString(name);
  }

  public void resolve(JSObject value) {
    result = value;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void reject(String message) {
    error = message;
  }

  /** What the page gets back when the call resolved, else null. */
  public JSObject getResult() {
    return result;
  }

  /** The rejection message the page gets, else null. */
  public String getError() {
    return error;
  }
}
