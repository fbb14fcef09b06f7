// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.mvp.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * Makes an instance of a model interface whose getX/isX/setX read and write the value X in the
 * app's SharedPreferences; other than strings and booleans, values are kept as JSON. Within a run
 * a getter gives back the very object last set or read, so a change made to it can be set again.
 */
public class ModelProxy {
    private static final Gson gson = new Gson();
    private static final HashMap<String, Object> values = new HashMap<>();
    private static SharedPreferences preferences;

    public static synchronized void init(Context context) {
        preferences = context.getSharedPreferences("ModelProxy", Context.MODE_PRIVATE);
        values.clear();
    }

    @SuppressWarnings("unchecked")
    public static <T> T reflect(Class<T> model) {
        return (T) Proxy.newProxyInstance(model.getClassLoader(), new Class<?>[]{model},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("set")) {
                        write(name.substring(3), args[0]);
                        return null;
                    }
                    return read(name.substring(name.startsWith("is") ? 2 : 3), method);
                });
    }

    private static synchronized void write(String key, Object value) {
        values.put(key, value);
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value instanceof String ? (String) value : gson.toJson(value));
        }
        editor.apply();
    }

    private static synchronized Object read(String key, Method getter) {
        if (!values.containsKey(key)) {
            Class<?> type = getter.getReturnType();
            if (type == boolean.class) {
                values.put(key, preferences.getBoolean(key, false));
            } else {
                String text = preferences.getString(key, null);
                values.put(key, type == String.class || text == null ? text : gson.fromJson(text, type));
            }
        }
        return values.get(key);
    }
}
