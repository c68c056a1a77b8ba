/*
 * Writes values into a Map<String, Object> and reads them back out. The setString overloads store
 * each value as text, while setShort through setBigDecimal store the objects themselves. Setters
 * that take an object skip null unless a default is given. The typed getters go through get, turn
 * the stored value into text with toString and parse it. So a missing, null or unparsable value
 * yields the caller's default.
 */
package com.transsion.hippo.base.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public final class MapHelper {

    private MapHelper() {
    }

    /**
     * A null value leaves the key untouched, so any earlier value under it stays.
     */
    public static void setString(Map<String, Object> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * When value and defaultValue are both null, nothing is put.
     */
    public static void setString(Map<String, Object> map, String key, String value, String defaultValue) {
        if (value != null) {
            map.put(key, value);
        } else if (defaultValue != null) {
            map.put(key, defaultValue);
        }
    }

    /**
     * The primitive overloads always put. For example, a short 7 is stored as "7".
     */
    public static void setString(Map<String, Object> map, String key, short value) {
        map.put(key, String.valueOf(value));
    }

    public static void setString(Map<String, Object> map, String key, int value) {
        map.put(key, String.valueOf(value));
    }

    public static void setString(Map<String, Object> map, String key, long value) {
        map.put(key, String.valueOf(value));
    }

    /**
     * Java's text form is kept, so "1.0E10" or "NaN" can be stored; getFloat and getDouble parse
     * both back.
     */
    public static void setString(Map<String, Object> map, String key, float value) {
        map.put(key, String.valueOf(value));
    }

    public static void setString(Map<String, Object> map, String key, double value) {
        map.put(key, String.valueOf(value));
    }

    public static void setString(Map<String, Object> map, String key, boolean value) {
        map.put(key, String.valueOf(value));
    }

    public static void setString(Map<String, Object> map, String key, Date value, String pattern) {
        if (value != null) {
            // If the formatted text is null, the map is left unchanged.
            String date = DateHelper.format(value, pattern);
            if (date != null) {
                map.put(key, date);
            }
        }
    }

    /**
     * defaultValue is used both when value is null and when formatting gives null.
     */
    public static void setString(Map<String, Object> map, String key, Date value, String pattern, String defaultValue) {
        if (value != null) {
            String date = DateHelper.format(value, pattern);
            if (date != null) {
                map.put(key, date);
            } else if (defaultValue != null) {
                map.put(key, defaultValue);
            }
        } else if (defaultValue != null) {
            map.put(key, defaultValue);
        }
    }

    public static void setString(Map<String, Object> map, String key, BigDecimal value) {
        if (value != null) {
            // toPlainString avoids exponent notation: a BigDecimal of 1E+3 is stored as "1000".
            map.put(key, value.toPlainString());
        }
    }

    public static void setString(Map<String, Object> map, String key, BigDecimal value, String defaultValue) {
        if (value != null) {
            map.put(key, value.toPlainString());
        } else if (defaultValue != null) {
            map.put(key, defaultValue);
        }
    }

    /**
     * The value is stored boxed. get(map, key, T) returns it as it is, while the typed getters
     * parse its toString text.
     */
    public static void setShort(Map<String, Object> map, String key, short value) {
        map.put(key, value);
    }

    public static void setInt(Map<String, Object> map, String key, int value) {
        map.put(key, value);
    }

    public static void setLong(Map<String, Object> map, String key, long value) {
        map.put(key, value);
    }

    public static void setFloat(Map<String, Object> map, String key, float value) {
        map.put(key, value);
    }

    public static void setDouble(Map<String, Object> map, String key, double value) {
        map.put(key, value);
    }

    public static void setBoolean(Map<String, Object> map, String key, boolean value) {
        map.put(key, value);
    }

    public static void setDate(Map<String, Object> map, String key, Date value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public static void setBigDecimal(Map<String, Object> map, String key, BigDecimal value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public static void set(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Any non-null value is returned through toString, so a stored Date gives Date.toString text,
     * not a patterned date.
     */
    public static String getString(Map<String, Object> map, String key, String defaultValue) {
        Object object = get(map, key);
        if (object != null) {
            return object.toString();
        } else {
            return defaultValue;
        }
    }

    /**
     * Parses with Short.parseShort and widens the result to int. Text outside the short range,
     * such as "40000", yields defaultValue.
     */
    public static int getShort(Map<String, Object> map, String key, short defaultValue) {
        Object object = get(map, key);
        if (object != null) {
            try {
                return Short.parseShort(object.toString());
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * A value stored by setDouble(3) reads as "3.0", which Integer.parseInt rejects, so
     * defaultValue is returned.
     */
    public static int getInt(Map<String, Object> map, String key, int defaultValue) {
        Object object = get(map, key);
        if (object != null) {
            try {
                return Integer.parseInt(object.toString());
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static long getLong(Map<String, Object> map, String key, long defaultValue) {
        Object object = get(map, key);
        if (object != null) {
            try {
                return Long.parseLong(object.toString());
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static float getFloat(Map<String, Object> map, String key, float defaultValue) {
        Object object = get(map, key);
        if (object != null) {
            try {
                return Float.parseFloat(object.toString());
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static double getDouble(Map<String, Object> map, String key, double defaultValue) {
        Object object = get(map, key);
        if (object != null) {
            try {
                return Double.parseDouble(object.toString());
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Only "true", in any case, gives true. Any other non-null value gives false, not
     * defaultValue.
     */
    public static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object object = get(map, key);
        if (object != null) {
            try {
                return Boolean.parseBoolean(object.toString());
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * A null result from DateHelper.parse and an exception both give defaultValue. A Date stored
     * by setDate is parsed from its toString text, so it reads back only if pattern matches that
     * form.
     */
    public static Date getDate(Map<String, Object> map, String key, String pattern, Date defaultValue) {
        Object object = get(map, key);
        if (object != null) {
            try {
                Date date = DateHelper.parse(object.toString(), pattern);
                if (date == null) {
                    return defaultValue;
                } else {
                    return date;
                }
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Exponent forms such as "1E+3" parse. Text such as "abc" throws NumberFormatException and
     * yields defaultValue.
     */
    public static BigDecimal getBigDecimal(Map<String, Object> map, String key, BigDecimal defaultValue) {
        Object object = get(map, key);
        if (object != null) {
            try {
                return new BigDecimal(object.toString());
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * A null map returns null instead of throwing, and a key mapped to null counts as missing.
     */
    public static Object get(Map<String, Object> map, String key) {
        if (map != null && map.get(key) != null) {
            return map.get(key);
        }
        return null;
    }

    /**
     * The cast is unchecked, so a value of another type passes through. It fails only where the
     * caller uses it as T; for example, an Integer assigned to a String throws ClassCastException
     * there.
     */
    public static <T> T get(Map<String, Object> map, String key, T defaultValue) {
        Object object = get(map, key);
        if (object != null) {
            return (T) object;
        } else {
            return defaultValue;
        }
    }
}
