/*
 * Checks a string against a kind of rule chosen once in the constructor: a fixed pattern, an
 * inclusive integer range, a parseable date, or a regex given by the caller. The constructor reads
 * its argument as a numeric kind code, as "intRange,min,max", as "dateRange..." or as a regex, and
 * match dispatches on the resulting regEx.
 */
package org.quateria.util;

import java.text.DateFormat;

public class RegExValidator {

	/**
	 * Any code without its own case, and 0 when the argument is neither a number, a range nor a
	 * valid regex, falls back to SAFE in match.
	 */
	public int regEx;
	
	/**
	 * Set only for the range and regex kinds; null otherwise.
	 */
	protected String pattern;
	
	/**
	 * Letters, digits, '@', '.' and whitespace only. The whole string must be 1 to 255 characters.
	 */
	public final static String SAFE_PATTERN = "^([a-zA-Z0-9@.\\s]{1,255})$";
	public final static String COMMA_PATTERN = "^(?<field1>[^,]+),(?<field2>[^,]+),(?<field3>[^,]+)$";
	/**
	 * Every part is optional, so the empty string matches, as does "-1,234.5".
	 */
	public final static String NUMBERS_PATTERN = "^(\\d|-)?(\\d|,)*\\.?\\d*$";
	public final static String INTEGER_PATTERN = "^\\d+$";
	/**
	 * Accepts "5." and ".5" but not "." alone.
	 */
	public final static String FLOAT_PATTERN = "^[-+]?(\\d+\\.?\\d*|\\.\\d+)$";
	public final static String FILENAME_PATTERN = "^(.*/)?(?:$|(.+?)(?:(\\.[^.]*$)|$))";
	public final static String URL_PATTERN = "^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$";
	public final static String EMAIL_PATTERN = "^([0-9a-zA-Z]+[-._+&])*[0-9a-zA-Z]+@([-0-9a-zA-Z]+[.])+[a-zA-Z]{2,6}$";
	public final static int SAFE = 0;
	public final static int NUMBERS = 1;
	public final static int INTEGER = 2;
	public final static int FLOAT = 3;
	public final static int PATH = 4;
	public final static int URL = 5;
	public final static int EMAIL = 6;
	public final static int INTRANGE = 7;
	public final static int DATERANGE = 8;
	public final static int REGEX = 10;

	public RegExValidator(String aPattern) {
		try{
			// A numeric argument is the kind code itself, e.g. "2" selects INTEGER.
			regEx = Integer.parseInt(aPattern);
		} catch (NumberFormatException e) {
			String[] split = aPattern.split(",");
			// if starts with a predicate
			if (split[0].equals("dateRange")) {
				// date
				regEx = DATERANGE;
				pattern = aPattern;
			} else if (split[0].equals("intRange")) {
				// int
				regEx = INTRANGE;
				pattern = aPattern;
			} else {
				// A malformed regex throws PatternSyntaxException on this test match, leaving
				// regEx at 0 (SAFE) and pattern null.
				try {
					// test pattern
					"".matches(aPattern);
					// valid pattern, used as a regex
					regEx = REGEX;
					pattern = aPattern;
				} catch (Exception x) {
					x.getLocalizedMessage();
				}
			}
		} 
	}

	
	public boolean dateRange(String str) {
		try {
			// Only checks that str parses as a date in the default locale's style; no bounds
			// apply, and DateFormat.parse accepts a date followed by extra text.
			DateFormat.getDateInstance().parse(str);
		} catch (Exception x) {
			x.getLocalizedMessage();
			return false;
		}
		return true;
		
	}

	public boolean intRange(String str) {
		int i;
		try {
			i = Integer.parseInt(str);
			// the pattern is "intRange,min,max"
			String[] range = pattern.split(",");
			// Bounds are inclusive: with "intRange,1,10", "10" passes and "11" fails; a missing or
			// non-numeric bound makes the catch return false.
			if (i < Integer.parseInt(range[1]))
				return false;
			if (i > Integer.parseInt(range[2]))
				return false;
		} catch (Exception x) {
			x.getLocalizedMessage();
			return false;
		}
		return true;
	}

	public boolean match(String str) {
		switch (regEx) {
			case SAFE : 
				return str.matches(SAFE_PATTERN);
			case NUMBERS: 
				return str.matches(NUMBERS_PATTERN);
			case INTEGER: 
				return str.matches(INTEGER_PATTERN);
			case FLOAT: 
				return str.matches(FLOAT_PATTERN);
			case PATH: 
				return str.matches(FILENAME_PATTERN);
			case URL: 
				return str.matches(URL_PATTERN);
			case EMAIL: 
				return str.matches(EMAIL_PATTERN);
			case INTRANGE: 
				// int range
				return this.intRange(str);
			case DATERANGE: 
				// dateRange
				return this.dateRange(str);
			case REGEX:
	    		// regEx pattern case
	    		if (pattern==null) return false;
	    	    return str.matches(pattern);
	    	default:
	    		// SAFE
	    		return str.matches(SAFE_PATTERN);
		}	
	}
}
