/*
 * Builds JSONable objects from JSON by creating an empty instance through the declared no-argument
 * constructor and letting the object fill itself through setDataFromJSON. toJSONArray goes the
 * other way, using each item's toJSON. A class without a no-argument constructor fails with
 * NoSuchMethodException.
 */
package json;

import androidx.annotation.NonNull;

import com.zenvavo.util.JSONable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates JSONable objects by reflection through their no-argument constructor, which may be
 * private, and fills them from JSON.
 */
public final class JsonHelper {

    private JsonHelper() { }

    @NonNull
    public static <T extends JSONable> T fromJSON(@NonNull JSONObject json, @NonNull Class<T> type)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
                   InvocationTargetException, JSONException {
        Constructor<T> constructor = type.getDeclaredConstructor();
        // setAccessible lets a private or package-private constructor be used as well.
        constructor.setAccessible(true);

        T object = constructor.newInstance();
        object.setDataFromJSON(json);

        return object;
    }

    @NonNull
    public static <T extends JSONable> List<T> listFromJSON(@NonNull JSONArray array, @NonNull Class<T> type)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
                   InvocationTargetException, JSONException {
        List<T> list = new ArrayList<>();

        // Keeps the array's order. Any element that is not a JSON object makes getJSONObject
        // throw, and the whole list fails.
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJSON(array.getJSONObject(i), type));
        }

        return list;
    }

    @NonNull
    public static JSONArray toJSONArray(@NonNull List<? extends JSONable> list) throws JSONException {
        JSONArray array = new JSONArray();

        for (JSONable item : list) {
            array.put(item.toJSON());
        }

        return array;
    }
}
