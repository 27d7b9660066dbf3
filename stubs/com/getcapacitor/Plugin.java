/*
 * Stand-in for Capacitor's Plugin (see annotation/CapacitorPlugin). BridgeActivity creates each
 * registered plugin, hands it the activity and calls load; notifyListeners reaches the listeners
 * the page side added for that event.
 */
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {

  BridgeActivity activity;
  private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

  public Context getContext() {
    return activity;
  }

  /** Called once, after the bridge has created the plugin. */
  public void load() {
  }

  protected void notifyListeners(String eventName, JSObject data) {
    List<Consumer<JSObject>> forEvent = listeners.get(eventName);
    if (forEvent == null) return;
    for (Consumer<JSObject> listener : forEvent) listener.accept(data);
  }

  void addListener(String eventName, Consumer<JSObject> listener) {
    listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
  }
}
