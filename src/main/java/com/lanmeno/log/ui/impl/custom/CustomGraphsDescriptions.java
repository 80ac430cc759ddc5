package com.lanmeno.log.ui.impl.custom;

import com.lanmeno.log.gui.graphs.annotations.GraphsDescription;
import com.lanmeno.log.model.api.LogUnits;
import com.lanmeno.log.parser.impl.c4.custom.C4_CustomLineParsersSupport;
import com.lanmeno.log.parser.utils.TextUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mjson.Json;

/**
 * The graphs of a custom JSON. Each entry of its "graphs" list becomes a GraphsDescription of the
 * model the JSON was read for; its keys stand for the members of the same names, down through the
 * graphs and their series, and an absent key for the member's default. A series' "source" names a
 * record class of the JSON's "records".
 */
final class CustomGraphsDescriptions {

    private static final Map<String, Json> registeredJsons = new HashMap<>();
    private static final Map<String, List<GraphsDescription>> descriptions = new HashMap<>();

    private CustomGraphsDescriptions() {
    }

    /**
     * Registers the graphs of the custom JSON last read for the model, in place of those of an
     * earlier JSON of the model.
     */
    static synchronized void register(String modelID) {
        final Json json = C4_CustomLineParsersSupport.getCustomJson(modelID);
        if (json == null || json.equals(registeredJsons.get(modelID))) {
            return;
        }
        registeredJsons.put(modelID, json);
        final List<GraphsDescription> list = new ArrayList<>();
        if (json.has("graphs")) {
            json.at("graphs").asJsonList().forEach(g -> list.add(create(GraphsDescription.class, g, modelID)));
        }
        descriptions.put(modelID, list);
        CustomGraphsDefinitionProvider.reset();
        descriptions.values().forEach(CustomGraphsDefinitionProvider::registerDescriptions);
    }

    @SuppressWarnings("unchecked")
    private static <A extends Annotation> A create(Class<A> type, Json json, String modelID) {
        return (A) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "annotationType":
                    return type;
                case "model":
                    return modelID;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName() + json;
                default:
                    break;
            }
            if (!json.has(method.getName())) {
                return method.getDefaultValue();
            }
            final Json value = json.at(method.getName());
            final Class<?> returnType = method.getReturnType();
            if (returnType == String.class) {
                return value.asString();
            } else if (returnType == int.class) {
                return value.asInteger();
            } else if (returnType == LogUnits.class) {
                return LogUnits.safeValueOf(value.asString());
            } else if (returnType == Class.class) {
                return C4_CustomLineParsersSupport.getClass(TextUtils.toValidJavaIdentifier("c_", value.asString()));
            }
            final Class<? extends Annotation> itemType = (Class<? extends Annotation>) returnType.getComponentType();
            final List<Json> items = value.asJsonList();
            final Object array = Array.newInstance(itemType, items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, create(itemType, items.get(i), modelID));
            }
            return array;
        });
    }
}
