/*
 * Stand-in for Capacitor's BridgeActivity (see annotation/CapacitorPlugin). It keeps the plugins
 * registered before onCreate, creates and loads them in onCreate, and stands in for the web page's
 * side of the bridge: call runs a plugin method as Tracking.start({...}) would, and addListener
 * receives a plugin's events. There is no web view.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  /** Takes effect only before onCreate, which creates the plugins. */
  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      Plugin plugin;
      try {
        plugin = pluginClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
      }
      plugin.activity = this;
      plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      plugin.load();
    }
  }

  /** The page calls pluginName.methodName(data); the returned call holds the answer. */
  public PluginCall call(String pluginName, String methodName, JSObject data) {
    PluginCall call = new PluginCall(data);
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) {
      call.reject(pluginName + " is not implemented on android");
      return call;
    }
    try {
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      method.invoke(plugin, call);
    } catch (NoSuchMethodException | IllegalAccessException e) {
      call.reject(pluginName + "." + methodName + " is not a plugin method");
    } catch (InvocationTargetException e) {
      call.reject(String.valueOf(e.getCause()));
    }
    return call;
  }

  /** The page listens to a plugin's events, as Tracking.addListener(eventName, ...) would. */
  public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
    plugins.get(pluginName).addListener(eventName, listener);
  }
}
