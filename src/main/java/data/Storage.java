/*
 * Wraps one private SharedPreferences file, named at construction, as a string store; an absent
 * key reads as null and put writes asynchronously through apply.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {
    private final SharedPreferences prefs;

    public Storage(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
