/*
 * Wraps an org.json JSONObject with typed getters that never throw: each catches the library's
 * exception, prints its stack trace and returns a neutral default ("" for text, 0 for numbers,
 * false, or null for nested values). Nested objects and array elements come back as new Json
 * instances that hold the same JSONObject reference, not a copy, so a put on a child also changes
 * the parent. Callers tell a missing key from a real default only through hasKey.
 */
package com.lorroria.easycontrol.main.http;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Json {
    /**
     * Holds whatever JSONObject the constructor was given, so the third constructor can leave it
     * null; only toString checks for that.
     */
    JSONObject root = null;

    public Json() {
        root = new JSONObject();
    }

    public Json(String jsonString) {
        try {
            root = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            // Text that is not a JSON object reads as an empty one.
            root = new JSONObject();
        }
    }

    public Json(JSONObject json) {
        root = json;
    }

    /**
     * Returns true once the value is stored and false when the underlying put throws, so a failed
     * write never propagates.
     */
    public boolean put(String key, int value) {
        try {
            root.put(key, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean put(String key, Object value) {
        try {
            root.put(key, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public String toString() {
        return root == null ? null : root.toString();
    }

    /**
     * Any present value is turned into text: a number 5 reads as "5", and a nested object reads as
     * its JSON text.
     */
    public String getString(String key) {
        try {
            if (root.has(key)) {
                return root.get(key).toString();
            } else
                return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to the default both when the key is absent and when its text is empty, and does
     * so without logging.
     */
    public String getString(String key, String defaultString) {
        try {
            if (root.has(key) && !TextUtils.isEmpty(root.get(key).toString())) {
                return root.get(key).toString();
            }
        } catch (Exception e) {
        }

        return defaultString;
    }

    /**
     * The library coerces where it can, so a stored "42" reads as 42; a missing or non-numeric
     * value gives 0.
     */
    public int getInt(String key) {
        try {
            if (root.has(key)) {
                return root.getInt(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getLong(String key) {
        try {
            if (root.has(key)) {
                return root.getLong(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns a boxed Double, defaulting to 0.0 rather than null.
     */
    public Double getDouble(String key) {
        try {
            if (root.has(key)) {
                return root.getDouble(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0D;
    }

    public boolean getBoolean(String key) {
        try {
            if (root.has(key)) {
                return root.getBoolean(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when the key is absent or its value is not an object.
     */
    public Json getJson(String key) {
        Json retJson = null;
        try {
            if (root.has(key)) {
                JSONObject obj = root.getJSONObject(key);
                retJson = new Json(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retJson;
    }

    /**
     * Each element is wrapped in its own Json. If any element is not an object, the whole call
     * returns null rather than a partial array. An empty array yields a zero-length array.
     */
    public Json[] getJsonArray(String key) {
        try {
            if (root.has(key)) {
                JSONArray array = root.getJSONArray(key);
                Json[] jsonArray = new Json[array.length()];
                for (int i = 0; i < jsonArray.length; i++) {
                    jsonArray[i] = new Json(array.getJSONObject(i));
                }
                return jsonArray;
            } else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	/*
     * 解析Json数组，返回Json对象数组，如果数组为空，返回null
	 */
    public Json[] getJsonArray(JSONArray array) {
        if (array == null)
            return null;
        try {
            Json[] jsonArray = new Json[array.length()];
            for (int i = 0; i < jsonArray.length; i++) {
                jsonArray[i] = new Json(array.getJSONObject(i));
            }
            return jsonArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Object getObject(String key) {
        Object object = null;
        try {
            if (root.has(key)) {
                object = root.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    /*
     * 返回Json对象成员的key的遍历器对象
     */
    public Iterator<String> keys() {
        return root.keys();
    }

    /*
     * 获取Json对象成员的个数，即key的个数
     */
    public int getLength() {
        return root.length();
    }

    /*
     * 判断Json对象是否包含key
     */
    public boolean hasKey(String key) {
        return root.has(key);
    }
}
