/*
 * Flattens objects into string maps by reflection and parses query strings into maps. format keys
 * each field's value by the lower-cased simple class name, a dash and the field name. getParamsMap
 * splits name=value pairs on '&' and URL-decodes the values.
 */
package com.zenrotor.sdkmaster.utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MapUtil {

    public MapUtil() {
    }

    public static Map<String, String> format(Object object) {
        if (object == null) {
            return null;
        } else {
            // The sorted result is copied into a HashMap, so callers get no key order. A null
            // object gives null rather than an empty map.
            Map<String, String> demoMap = new HashMap();
            Map<? extends String, ? extends String> fieldMaps = getParams(object);
            demoMap.putAll(fieldMaps);
            return demoMap;
        }
    }

    private static Map<? extends String, ? extends String> getParams(Object demo) {
        Map<String, String> map = new TreeMap();
        Class clazz = demo.getClass();
        // Only fields declared on the runtime class itself are read, static ones included;
        // inherited fields are skipped.
        Field[] fields = clazz.getDeclaredFields();
        int length = fields.length;

        for (int i = 0; i < length; ++i) {
            Field f = fields[i];
            String contentName = clazz.getSimpleName();
            f.setAccessible(true);
            Object o = null;

            try {
                o = f.get(demo);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // For a Game whose pkg_name holds "a.b", this puts "game-pkg_name" -> "a.b". A null or
            // unreadable value is stored as "".
            String jsonObjName = contentName.toLowerCase() + "-" + f.getName();
            map.put(jsonObjName, o != null ? o.toString() : "");
        }

        return map;
    }

    public static HashMap<String, Object> getParamsMap(String p, String enc) {
        HashMap maps = new HashMap();
        if (p != null && p.length() > 0) {
            int start = 0;

            while (true) {
                int end;
                do {
                    // end is the index just past the next '&', or 0 when none is left, which ends
                    // the loop after the last segment. So "a=1&" also yields the pair "" -> "".
                    end = p.indexOf('&', start) + 1;
                    String pv;
                    if (end > 0) {
                        pv = p.substring(start, end - 1);
                        start = end;
                    } else {
                        pv = p.substring(start);
                    }

                    String[] ps = pv.split("=");
                    String name = ps[0];
                    // Only the text between the first and second '=' is kept, and names are not
                    // decoded. With UTF-8, "b=x%20y" gives b -> "x y", and a repeated name keeps
                    // its last value.
                    String vs = ps.length == 1 ? "" : ps[1];

                    try {
                        vs = URLDecoder.decode(vs, enc);
                    } catch (UnsupportedEncodingException e) {
                        ;
                    }

                    maps.put(name, vs);
                } while (end > 0);

                return maps;
            }
        } else {
            return maps;
        }
    }

    public static boolean isBaseType(Field field){
        // Exact class match, so primitives such as int, and Boolean or Short, give false.
        if(field.getType().equals(String.class)
                || field.getType().equals(Integer.class)
                || field.getType().equals(Float.class)
                || field.getType().equals(Long.class)
                || field.getType().equals(Double.class)){
            return true;
        }
        return false;
    }

}
