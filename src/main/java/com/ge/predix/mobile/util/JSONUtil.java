package com.ge.predix.mobile.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * JSON parsing util to convert between common java data structures and JSON strings.
 *
 */
public class JSONUtil {

    /**
     * Converts a JSONArray object into a list of the string value.
     *
     * @param jsonArray
     *            JSON array
     * @return
     *            ArrayList of the String values held in jsonArray
     */
    public static ArrayList<String> jsonArrayToList(JSONArray jsonArray) {
        // A null array gives an empty list rather than null.
        ArrayList<String> toReturn = new ArrayList<String>();
        if (jsonArray == null) {
            return toReturn;
        }

        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            // Elements go through toString, so a nested object or array becomes its JSON text, and
            // JSON null becomes "null".
            toReturn.add(jsonArray.get(i).toString());
        }
        return toReturn;
    }

    /**
     * Converts a JSON string into a map, for easier access of data on Java.
     *
     * @param content
     *            JSON string to convert
     * @return Map of the JSON content
     * @throws java.io.IOException
     */
    public static Map<String, Object> jsonToMap(String content) throws IOException {
        // Jackson maps nested objects to maps and arrays to lists. Invalid JSON throws an
        // IOException subtype.
        return new ObjectMapper().readValue(content, HashMap.class);
    }

}
