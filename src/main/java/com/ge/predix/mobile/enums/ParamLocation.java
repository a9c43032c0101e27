package com.ge.predix.mobile.enums;

/**
 * Where a request parameter is looked up.
 */
public enum ParamLocation {
	BODY, HEADER, QUERY
}
