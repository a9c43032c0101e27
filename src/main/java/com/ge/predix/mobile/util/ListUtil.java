package com.ge.predix.mobile.util;

import java.util.List;

public class ListUtil {

	/**
	 * Joins the values with the delimiter; a null list gives null.
	 */
	public static String separateListByDelimiter(List<String> list, String delimiter) {
		// An empty list gives an empty string, not null; null values are appended as "null".
		if (list == null) {
			return null;
		}
		StringBuilder joined = new StringBuilder();
		for (String value : list) {
			if (joined.length() > 0) {
				joined.append(delimiter);
			}
			joined.append(value);
		}
		return joined.toString();
	}
}
