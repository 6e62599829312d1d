/*
 * Stand-in for the MercadoPago SDK's JSON helper. The first commit calls it by its shrunk name
 * com.mercadopago.f.d; the real name used here is a guess after the SDK's layout (util.JsonUtil,
 * getInstance().fromJson). MercadoPago is a billing service that can't be had here: no payment of
 * it is ever confirmed (the back end refuses every token). Only the members the app calls.
 */
package com.mercadopago.util;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class JsonUtil {

    private static final JsonUtil instance = new JsonUtil();

    private JsonUtil() {
    }

    public static JsonUtil getInstance() {
        return instance;
    }

    /** Builds a T from the JSON text: each text field of T takes the value of the key of its name. */
    public <T> T fromJson(String json, Class<T> type) {
        try {
            JSONObject object = new JSONObject(json);
            T result = type.newInstance();
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers()) && object.has(field.getName())) {
                    field.setAccessible(true);
                    field.set(result, object.getString(field.getName()));
                }
            }
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("not a " + type.getSimpleName() + ": " + json, e);
        }
    }
}
