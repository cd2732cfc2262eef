// Stand-in for the Android Dual Cache library's JSON serializer (not in the served 3.1.1), on Gson.
package com.vincentbrison.openlibraries.android.dualcache;

import com.google.gson.Gson;

/**
 * Serializer that stores an object of the given class as JSON.
 */
public class JsonSerializer<T> implements CacheSerializer<T> {
    private final Gson gson = new Gson();
    private final Class<T> clazz;

    public JsonSerializer(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T fromString(String data) {
        return gson.fromJson(data, clazz);
    }

    @Override
    public String toString(T object) {
        return gson.toJson(object);
    }
}
