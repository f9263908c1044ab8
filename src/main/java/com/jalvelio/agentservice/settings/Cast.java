/*
 * Converts values between types for settings: numbers, booleans, strings, dates, enums, arrays and
 * collections, with reflective parse and valueOf lookups as a fallback. Per-class adapters in the
 * shared interpreters map turn a source into a standard value through toStdValue before
 * conversion, and build or fill a target through setValue. Adapter lookups walk superclasses and
 * cache hits under the subclass. cast tries, in order, an instance check, normalization, enum and
 * date, number and string branches, static factory methods on the target class, and finally an
 * adapter. The static initializer registers the adapters and builds the merged format table and
 * day length that the date helpers read.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Utility class for type casting</br>
 * Uses reflection to cast
 */
public class Cast {
	/**
	 * Base adapter: setValue converts value to the runtime class of the given target and returns
	 * the result. A null target gives no class to convert to, so it throws ClassCastException.
	 */
	public static abstract class Interpreter<T> implements CastInterpreter<T> {
        @Override
        public abstract Object toStdValue(T object);
		
		/**
		 * Converts value to the runtime class of the target through cast and leaves the target
		 * untouched, so an Integer target with value "7" yields Integer 7.
		 */
		@Override
		public Object setValue(T object, Object value) {
			if (object==null) {
				throw new ClassCastException("Could not cast "+value+" without a target to take its type from");
			}
            return cast(value, object.getClass());
		}
	}
	/**
	 * Index 0 is the pattern toString uses for java.sql.Date; array order is also the order in
	 * which parsing tries these patterns.
	 */
	private static final DateFormat[] ACCEPTED_DATE_FORMATS = new DateFormat[]{new SimpleDateFormat("yyyy-MM-dd"),
																				new SimpleDateFormat("y-M-d")};

																				
	/**
	 * Index 0 formats Time values in toString; patterns with a zone are tried before those
	 * without, so a trailing zone is read when present.
	 */
	private static final DateFormat[] ACCEPTED_TIME_FORMATS = new DateFormat[]{new SimpleDateFormat("HH:mm:ss z"),
																				new SimpleDateFormat("H:m:s z"), 
                                                                                new SimpleDateFormat("H:m:s a z"),
																				new SimpleDateFormat("H:m:s"),
                                                                                new SimpleDateFormat("H:m:s a")};

	/**
	 * Index 0 formats Timestamp and plain Date values in toString; K is the 0 to 11 hour used
	 * together with the a am/pm marker.
	 */
	private static final DateFormat[] ACCEPTED_TIMESTAMP_FORMATS = new DateFormat[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z"),
																				     new SimpleDateFormat("y-M-d H:m:s z"),
                                                                                     new SimpleDateFormat("y-M-d K:m:s a z"),
																				     new SimpleDateFormat("y-M-d H:m:s"),
                                                                                     new SimpleDateFormat("y-M-d K:m:s a")};
	/**
	 * Date, time and timestamp patterns concatenated in that order by the static block;
	 * toTimestamp scans it only when called with no format groups.
	 */
	private static final DateFormat[] ALL_EXCEPTED_DATE_FORMATS;
	/**
	 * One day in milliseconds, measured from the epoch in the default zone; toTime keeps only the
	 * remainder of a timestamp modulo this value.
	 */
	private static final long DATE_TIME_DEVIDER;
	
	/**
	 * Methods found by castByMethod, keyed "fromClass:toClass"; an entry is added after a call
	 * that returns or fails with a class cast or argument error, and is then reused without
	 * searching.
	 */
	private static final Map<String, Method> castMethods = new HashMap<String, Method>(10);
	/**
	 * Adapters keyed by exact class; getClassInterpreter adds entries for subclasses at lookup
	 * time, so Integer maps to the Number adapter after its first lookup.
	 */
	private static Map<Class<?>, CastInterpreter<?>> interpreters = Collections.synchronizedMap(new HashMap<Class<?>, CastInterpreter<?>>(50));
	static {
		// Numbers are their own standard value; setValue from Interpreter converts to the target's
		// runtime class.
		interpreters.put(Number.class, new Interpreter<Number>() {
			@Override
			public Object toStdValue(Number object) {
				return object;
			}
		});
		// setValue ignores the target and returns format(value), which is "" for null, so this
		// adapter never produces null.
		interpreters.put(String.class, new Interpreter<String>() {
			@Override
			public Object toStdValue(String object) {
				return object;
			}
			
			@Override
			public Object setValue(String object, Object value) {
				return format(value);
			}
		});
		// setValue reuses the given builder: it clears it, appends the formatted value and returns
		// the same instance; the standard value is its text.
		interpreters.put(StringBuilder.class, new Interpreter<StringBuilder>() {
			@Override
			public Object toStdValue(StringBuilder object) {
				return object.toString();
			}
			
			@Override
			public Object setValue(StringBuilder object, Object value) {
				if (object.length()>0) {
					object.delete(0, object.length());
				}
				object.append(format(value));
				return object;
			}
		});
		// Same in-place rewrite as the StringBuilder adapter, for StringBuffer.
		interpreters.put(StringBuffer.class, new Interpreter<StringBuffer>() {
			@Override
			public Object toStdValue(StringBuffer object) {
				return object.toString();
			}
			
			@Override
			public Object setValue(StringBuffer object, Object value) {
				if (object.length()>0) {
					object.delete(0, object.length());
				}
				object.append(format(value));
				return object;
			}
		});
		interpreters.put(Boolean.class, new Interpreter<Boolean>() {
			@Override
			public Object toStdValue(Boolean object) {
				return object;
			}
		});
		
		// Files normalize to their absolute path, so toString and cast see a String; setValue
		// builds a new File from the value's string form and ignores the target.
		interpreters.put(File.class, new Interpreter<File>() {
			@Override
			public Object toStdValue(File object) {
				return object.getAbsolutePath();
			}
			
			@Override
			public Object setValue(File object, Object value) {
				return new File(Cast.toString(value));
			}
		});
		// A null UUID normalizes to the text of a fixed default; setValue returns that default
		// instead of throwing when the value is blank or not valid UUID text.
		interpreters.put(UUID.class, new Interpreter<UUID>() {
			private final UUID DEFAULT_UUID = new UUID(0, 0);
			@Override
			public Object toStdValue(UUID object) {
				return object!=null?object.toString():DEFAULT_UUID.toString();
			}
			
			@Override
			public Object setValue(UUID object, Object value) {
				try {
					String val = Cast.toString(value);
					if (!StringUtils.hasText(val)) {
						return DEFAULT_UUID;
					}
					return UUID.fromString(val);
				} catch (IllegalArgumentException e) {
					return DEFAULT_UUID;
				}
			}
		});
		// Must be filled before any fallback parse, since toTimestamp reads this merged table when
		// given no format groups.
		ALL_EXCEPTED_DATE_FORMATS = new DateFormat[ACCEPTED_DATE_FORMATS.length+ACCEPTED_TIME_FORMATS.length+ACCEPTED_TIMESTAMP_FORMATS.length];
		System.arraycopy(ACCEPTED_DATE_FORMATS, 0, ALL_EXCEPTED_DATE_FORMATS, 0, ACCEPTED_DATE_FORMATS.length);
		System.arraycopy(ACCEPTED_TIME_FORMATS, 0, ALL_EXCEPTED_DATE_FORMATS, ACCEPTED_DATE_FORMATS.length, ACCEPTED_TIME_FORMATS.length);
		System.arraycopy(ACCEPTED_TIMESTAMP_FORMATS, 0, ALL_EXCEPTED_DATE_FORMATS, ACCEPTED_DATE_FORMATS.length+ACCEPTED_TIME_FORMATS.length, ACCEPTED_TIMESTAMP_FORMATS.length);
		{
			// length of one day in milliseconds, used to split date and time parts
			Date d0 = new Date(0);
			// Adds one calendar day to the epoch in the default zone; the difference, usually
			// 86,400,000, becomes DATE_TIME_DEVIDER.
			Calendar c= Calendar.getInstance();
			c.setTime(d0);
			c.add(Calendar.DAY_OF_YEAR, 1);
			Date d1 = c.getTime();
			DATE_TIME_DEVIDER = (d1.getTime()-d0.getTime());
		}
	}

    /**
     * Format object to string so that you always get a value not null 
     * @param value   
     * @return return empty string if value is null
     */
	public static String format(Object value) {
		String result = toString(value);
		if (result==null) {
			return "";
		}
		return result;
	}

	/**
	 * Numbers truncate toward zero (3.9 gives 3), booleans give 1 or 0, and other values are
	 * parsed from their text, so "42" gives 42 while "4.2" or " 42" give 0. A non-String whose
	 * text is not a whole number reaches the last block: Long.class.cast throws because Longs were
	 * taken as Numbers, and toBoolean is false for such an object, so the result is 0. Null gives
	 * 0.
	 */
	public static long toLong(Object value) {
		if (value==null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number)value).longValue();
		}
		if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue()?1:0;
		}
        try {
            String tmp = value.toString();
            if (tmp!=null) {
                return Long.parseLong(tmp);
            }
        } catch (NumberFormatException e) {
                if (value instanceof String) {
                    return 0;
            }
        }
		try {
			return Long.class.cast(value);
		} catch (ClassCastException e) {
			return toBoolean(value)?1:0;
		}
	}

	/**
	 * Keeps the low 32 bits of toLong's result: 4,294,967,297 becomes 1.
	 */
	public static int toInt(Object value) {
		return (int) toLong(value);
	}

	/**
	 * Keeps the low 16 bits: 65,537 becomes 1.
	 */
	private static short toShort(Object value) {
		return (short) toLong(value);
	}

	/**
	 * Keeps the low 8 bits: 257 becomes 1 and 200 becomes -56.
	 */
	private static byte toByte(Object value) {
		return (byte) toLong(value);
	}

	/**
	 * Numbers are true when nonzero (0.5 true, 0.0 false). Strings are trimmed and lowercased: y,
	 * t, yes, true and on are true; otherwise spaces are removed and the text is read as a double,
	 * so "1 0" is true and "0", "no" or "" are false. Other types are false.
	 */
	public static boolean toBoolean(Object value){
		if (value==null) {
			return false;
		}
		if (value instanceof Boolean) {
			return ((Boolean)value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number)value).doubleValue()!=0;
		}
		if (value instanceof String) {
			String tmp = value.toString().trim().toLowerCase();
			if (tmp.equals("y") || tmp.equals("t") || tmp.equals("yes")|| tmp.equals("true") || tmp.equals("on")) {
				return true;
			}
			try {
				return Double.parseDouble(tmp.replaceAll(" ", ""))!=0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		try {
			return Boolean.class.cast(value);
		} catch (ClassCastException e) {
			return false;
		}
	}

	/**
	 * Normalizes through the class adapter first, so a File gives its absolute path and a
	 * StringBuilder its text. Timestamp, Time and java.sql.Date are tested before Date because all
	 * three extend it. Arrays, primitive ones included, are converted element by element: int[]{1,
	 * 2} gives "[1, 2]" and a null element gives "null".
	 */
	public static String toString(Object value) {
		if (value==null) {
			return null;
		}
        value = getStdValue(value);
		if (value instanceof String) {
			return (String)value;
		}
		if (value instanceof Timestamp) {
			return ACCEPTED_TIMESTAMP_FORMATS[0].format((Timestamp)value);
		}
		if (value instanceof Time) {
			return ACCEPTED_TIME_FORMATS[0].format((Time)value);
		}
		if (value instanceof java.sql.Date) {
			return ACCEPTED_DATE_FORMATS[0].format((java.sql.Date)value);
		}
		if (value instanceof Date) {
			return ACCEPTED_TIMESTAMP_FORMATS[0].format((Date)value);
		}
        if (value.getClass().isArray()) {
            String[] temp = new String[Array.getLength(value)];
            for (int i=0; i<temp.length;i++)  {
                temp[i] = toString(Array.get(value, i));
            }
            return Arrays.toString(temp);
        }
		return value.toString();
	}
	
	/**
	 * A List comes back as the same instance, not a copy. A Map contributes its keys; Maps and
	 * other collections are copied into a new ArrayList, arrays are boxed element by element, and
	 * any other value becomes a one-element list.
	 */
	public static List<Object> toList(Object value) {
		if (value==null) {
			return null;
		}
		if (value instanceof List<?>) {
			return (List<Object>)value;
		}
		if (value instanceof Map<?,?>) {
			value = ((Map<?,?>)value).keySet();
		}
		if (value instanceof Collection<?>) {
			Collection<?> tmp = (Collection<?>) value; 
			List<Object> result = new ArrayList<Object>(tmp.size());
			result.addAll(tmp);
			return result;
		}
		if (value.getClass().isArray()) {
			int len = Array.getLength(value);
			List<Object> result = new ArrayList<Object>(len);
			for (int i=0; i<len; i++) {
				result.add(Array.get(value, i));
			}
			return result;
		}
		List<Object> result = new LinkedList<Object>();
		result.add(value);
		return result;
	}

	/**
	 * An Object[] comes back as the same instance; primitive arrays are boxed into a new Object[],
	 * Map keys and collections go through Collection.toArray, and any other value becomes a
	 * one-element array.
	 */
	public static Object[] toArray(Object value) {
		if (value==null) {
			return null;
		}
		if (value instanceof Object[]) {
			return (Object[]) value;
		}
		if (value.getClass().isArray()) {
			int len = Array.getLength(value);
			Object[] result = new Object[len];
			for (int i=0; i<len; i++) {
				result[i] = Array.get(value, i);
			}
			return result;
		}
		if (value instanceof Map<?,?>) {
			value = ((Map<?,?>)value).keySet();
		}
		if (value instanceof Collection<?>) {
			Collection<?> tmp = (Collection<?>) value;
			return tmp.toArray();
		}
		Object[] result = new Object[1];
		result[0] = value;
		return result;
	}

	/**
	 * Dates pass through and Numbers are epoch milliseconds. Only Strings are parsed: blank text
	 * gives null, text Long.valueOf accepts is epoch milliseconds, and otherwise groups are tried
	 * in the given order, each pattern in array order, first success winning. DateFormat.parse may
	 * stop before the end of the text, so group order decides how much is read: a date pattern
	 * tried first accepts "2020-01-05 10:30:00" and drops the time. Other types and unparsable
	 * text throw ClassCastException.
	 */
	private static Date toTimestamp(Object value, DateFormat[]... formats) {
		if (value==null) {
			return null;
		}
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number)value).longValue());
		}
		String svalue;
		if (value instanceof String) {
			svalue = (String)value;
			if (svalue.trim().length()==0) {
				return null;
			}
		} else {
			throw new ClassCastException("Could not cast object of type "+value.getClass().getName()+" to "+Date.class.getName());
		}
		try {
			return new Date(Long.valueOf(svalue));
		} catch (NumberFormatException e) {
		}
		if (formats==null || formats.length==0) {
			for (DateFormat f:ALL_EXCEPTED_DATE_FORMATS) {
				try {
					return f.parse(svalue);
				} catch (ParseException e) {
				}
			}
		} else {
			for (DateFormat[] fmts:formats) {
				for (DateFormat f:fmts) {
					try {
						return f.parse(svalue);
					} catch (ParseException e) {
					}
				}
			}
		}
		throw new ClassCastException("Could not convert \""+svalue+"\" to "+Date.class.getName());
	}

	/**
	 * Timestamp patterns first, so text holding both date and time keeps both.
	 */
	private static Date toTimestamp(Object value) {
		return toTimestamp(value, ACCEPTED_TIMESTAMP_FORMATS, ACCEPTED_DATE_FORMATS, ACCEPTED_TIME_FORMATS);
	}
	/**
	 * Time patterns first; the remainder modulo one day drops the date, so 10:30:00 parsed in a
	 * UTC default zone gives 37,800,000, and a full timestamp keeps only its time since UTC
	 * midnight.
	 */
	private static Date toTime(Object value) {
		Date result = toTimestamp(value, ACCEPTED_TIME_FORMATS, ACCEPTED_TIMESTAMP_FORMATS, ACCEPTED_DATE_FORMATS);
		if (result == null) {
			return null;
		}
		long time = result.getTime()%DATE_TIME_DEVIDER;
		return new Time(time);
	}
	/**
	 * Date patterns first, so text that begins with a date is read only up to that date.
	 */
	private static Date toDate(Object value) {
		Date result = toTimestamp(value, ACCEPTED_DATE_FORMATS, ACCEPTED_TIMESTAMP_FORMATS, ACCEPTED_TIME_FORMATS);
		if (result == null) {
			return null;
		}
		// Truncating in the default zone leaves local midnight of the same calendar day.
		return new java.sql.Date(DateUtils.truncate(result, Calendar.DATE).getTime());
	}

    /**
     * Walks the superclass chain only, not interfaces, and caches a hit under each class passed on
     * the way; returns null past Object. A Timestamp finds no adapter, since no Date class is
     * registered.
     */
    private static CastInterpreter<?> getClassInterpreter(Class<?> clazz) {
        if (clazz==null) {
            return null;
        }
        CastInterpreter<?> result = interpreters.get(clazz);
        if (result!=null) {
            return result;
        }
        result = getClassInterpreter(clazz.getSuperclass());
        if (result!=null) {
            interpreters.put(clazz, result);
        }
        return result;
    }
    /**
     * Accepts either a Class, looked up directly, or an instance, looked up by its runtime class.
     */
    private static CastInterpreter<?> getInterpreter(Object object) {
        if (object==null) {
            return null;
        }
        if (object instanceof Class<?>) {
            return getClassInterpreter((Class<?>)object);
        } else {
            return getClassInterpreter(object.getClass());
        }
    }
	/**
	 * Values whose class has no adapter come back unchanged, so dates and collections reach the
	 * converters as they are.
	 */
	private static Object getStdValue(Object source) {
		if (source==null) {
			return null;
		}
        CastInterpreter interpreter = getClassInterpreter(source.getClass());
		if (interpreter==null) {
			return source;
		}
        return interpreter.toStdValue(source);
	}
	
	/**
	 * A null target gives null and a target with no adapter is returned unchanged with the value
	 * ignored; otherwise the adapter either fills the target in place (StringBuilder,
	 * StringBuffer) or returns a new value.
	 */
	public static Object setValue(Object target, Object value) {
		if (target==null) {
			return null;
		}
		CastInterpreter interpreter = getInterpreter(target);
		if (interpreter==null) {
			return target;
		}
		return interpreter.setValue(target, value);
	}

	
	/**
	 * At each level it tries a cached method for this class pair, then for String sources a public
	 * static parse(String), then a public static valueOf taking exactly fromClass; failing both it
	 * recurses with the superclass and throws NoSuchMethodException past Object. The cache key
	 * uses the class of the current level, so a method found through a superclass is stored under
	 * that superclass pair. A String becomes a java.util.logging.Level through Level.parse.
	 */
	@SuppressWarnings("unchecked")
	private static <F, T> T castByMethod(Class<F> fromClass, Class<T> toClass, F testValue) throws NoSuchMethodException {
		if (fromClass==null) {
			throw new NoSuchMethodException(toClass.getName()+".valueOf(Object) method not found");
		}
		Method method;
		String key = fromClass.getName()+":"+toClass.getName();
		method = castMethods.get(key);

		if (method!=null) {
			// An exception inside a cached method arrives as InvocationTargetException and is
			// reported as ClassCastException.
			try {
				return (T)method.invoke(null, testValue);
			} catch (IllegalArgumentException e) {
				throw new ClassCastException(e.getMessage());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(method.getName()+" illegally raised "+e.getClass().getName()+" exception");
			} catch (InvocationTargetException e) {
				throw new ClassCastException("Could not cast "+testValue+" to "+toClass.getName());
			}
		} 
		try {
			if (fromClass==String.class) {
				method = toClass.getMethod("parse", fromClass);
				// Both the PUBLIC and STATIC bits must be set, and the declared return type must
				// be toClass itself, not a subclass.
				if ((method.getModifiers()&(Modifier.PUBLIC|Modifier.STATIC))==(Modifier.PUBLIC|Modifier.STATIC) && method.getReturnType() == toClass) {
					// Only a return or a class cast or argument error caches the method; if the
					// method itself throws, the wrapped exception is dropped, nothing is cached
					// and the search moves on to valueOf.
					try {
						T returnVal = (T)method.invoke(null, testValue);
						castMethods.put(key, method);
						return returnVal;
					} catch (ClassCastException e) {
						castMethods.put(key, method);
						throw e;
					} catch (IllegalArgumentException e) {
						castMethods.put(key, method);
						throw new ClassCastException(e.getMessage());
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}
				}
			}
		} catch (NoSuchMethodException e) {
		}
		try {
			method = toClass.getMethod("valueOf", fromClass);
			if ((method.getModifiers()&(Modifier.PUBLIC|Modifier.STATIC))==(Modifier.PUBLIC|Modifier.STATIC) && method.getReturnType() == toClass) {
				// As with parse, an exception thrown inside valueOf is dropped and the search
				// continues one superclass up.
				try {
					T returnVal = (T)method.invoke(null, testValue);
					castMethods.put(key, method);
					return returnVal;
				} catch (ClassCastException e) {
					castMethods.put(key, method);
					throw e;
				} catch (IllegalArgumentException e) {
					castMethods.put(key, method);
					throw new ClassCastException(e.getMessage());
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			}
		} catch (NoSuchMethodException e) {
		}
		// Recursing with the superclass reaches methods declared for a wider parameter type, such
		// as valueOf(Object).
		return castByMethod((Class<F>)fromClass.getSuperclass(), toClass, testValue);
		
	}

	/**
	 * True for java.util.Date and any subclass of it, found by walking the superclass chain.
	 */
	@SuppressWarnings("unchecked")
	private static boolean isDateClass(Class<?> clazz) {
		while (clazz!=null) {
			if (clazz == Date.class) {
				return true;
			}
			clazz = clazz.getSuperclass();
		}
		return false;
	}
	/**
	 * Numbers are epoch milliseconds; other values are parsed from their text with the
	 * default-locale date-time, then date, then time formats, and null is returned if none accepts
	 * it.
	 */
	private static Date castToDate(Object val) {
		if (val instanceof Number) {
			return new Date(((Number)val).longValue());
		}
		try {
			return DateFormat.getDateTimeInstance().parse(val.toString());
		} catch (ParseException e) {
			try {
				return DateFormat.getDateInstance().parse(val.toString());
			} catch (ParseException e1) {
				try {
					return DateFormat.getTimeInstance().parse(val.toString());
				} catch (ParseException e2) {
					return null;
				}
			} 
		}
	}
	/**
	 * A constant of the enum, or null, is returned as is. Numbers are ordinals: 2 picks the third
	 * constant, and a negative or too large index throws ClassCastException. Text is tried as an
	 * exact name, then trimmed against names ignoring case, then against toString ignoring case,
	 * so " red " matches RED.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Enum> T enumCast(Object value, Class<T> clazz) {
		if (value!=null && !clazz.isInstance(value)) {
			if (value instanceof Number) {
				try {
					return clazz.getEnumConstants()[toInt(value)];
				} catch (IndexOutOfBoundsException e) {
					throw new ClassCastException("Could not cast "+value+" to "+clazz.getName()+" (index out of bounds)");
				}
			}
			try {
				return (T) Enum.valueOf(clazz, value.toString());
			} catch (IllegalArgumentException e) {
				String tmp = value.toString().trim().toUpperCase();
				for (T en:clazz.getEnumConstants()) {
					if (en.name().equalsIgnoreCase(tmp)) {
						return en;
					}
				}
				for (T en:clazz.getEnumConstants()) {
					if (en.toString().equalsIgnoreCase(tmp)) {
						return en;
					}
				}
			}
			throw new ClassCastException("Could not cast "+value+" to "+clazz.getName());
		}
		return (T) value;
	}

	/**
	 * Null values give null for any target. Primitive targets such as int.class never match
	 * isInstance, so they reach the number and boolean branches below and come back boxed.
	 */
	public static <T> T cast(Object value, Class<T> clazz) {
		if (value==null) {
			return null;
		}
		if (clazz==null) {
			throw new IllegalArgumentException("Class not specified");
		}
		if (clazz.isInstance(value)) {
			return (T)value;
		}
		// Normalized values are checked again, so a StringBuilder holding "12" is read as the
		// String "12".
		value=getStdValue(value);
		if (value == null) {
			return null;
		}
		if (clazz.isInstance(value)) {
			return (T)value;
		}
		// An empty String becomes null for every non-String target, since String targets already
		// returned above; whitespace alone is not treated as empty here.
		if (value instanceof String) {
			if (((String)value).length()==0) {
				return null;
			}
		}
		if (clazz.isEnum()) {
			return (T) enumCast(value, (Class<Enum>) clazz);
		}
		// value is not an instance of clazz at this point, so clazz.cast throws and the catch
		// block picks a conversion by exact target class.
		try {
			return clazz.cast(value);
		} catch (ClassCastException e) {
			if (clazz.equals(Date.class)) {
				return (T) toTimestamp(value);
			}
			if (clazz.equals(java.sql.Date.class)) {
				return (T) toDate(value);
			}
			if (clazz.equals(Time.class)) {
				return (T) toTime(value);
			}
			if (clazz.equals(Timestamp.class)) {
				// Parses into a plain Date and copies its milliseconds into a Timestamp, keeping
				// null for blank text.
				Date timestamp = toTimestamp(value);
				return (T) (timestamp != null ? new Timestamp(timestamp.getTime()) : null);
			}
			if (clazz.equals(Long.class) || clazz.equals(long.class)) {
				return (T) Long.valueOf(toLong(value));
			}
			if (clazz.equals(Integer.class) || clazz.equals(int.class)) {
				return (T) Integer.valueOf(toInt(value));
			}
			if (clazz.equals(Short.class) || clazz.equals(short.class)) {
				return (T) Short.valueOf(toShort(value));
			}
			if (clazz.equals(Byte.class) || clazz.equals(byte.class)) {
				return (T) Byte.valueOf(toByte(value));
			}
			if (clazz.equals(Boolean.class) || clazz.equals(boolean.class)) {
					return (T) Boolean.valueOf(toBoolean(value));
			}
			if (clazz.equals(String.class)) {
				return (T) toString(value);
			}
			if (clazz.equals(StringBuilder.class)) {
				return (T) new StringBuilder(toString(value));
			}
			if (clazz.equals(StringBuffer.class)) {
				return (T) new StringBuffer(toString(value));
			}
			// Other Date subclasses go through castToDate's default-locale formats.
			if (isDateClass(clazz)) {
				return clazz.cast(castToDate(value));
			}
			// Searches static factory methods from the normalized value's runtime class upward; if
			// none is found anywhere, the adapter fallback below runs.
			try {
				return castByMethod((Class<Object>) value.getClass(), clazz, value);
			} catch (NoSuchMethodException e0) {
				// check interpreters
                CastInterpreter interpreter = getInterpreter(clazz);
                if (interpreter==null) {
                    throw new ClassCastException("No interpreter found to cast from "+value.getClass().getName()+" to "+clazz.getName());
                }
                // The target is null, so the base Interpreter throws ClassCastException. Only the
                // String, File and UUID adapters build a value here.
                return (T)interpreter.setValue(null, value);
			}
		}
	}

    /**
     * Tries to serialize object to string 
	 * stream(serialize()) <=> stream(stream())) <=> toString()
	 * @param value 
	 * @return returns "" (empty string) if value is null
     */
	public static String stream (Object value) {
		// Prefers a public no-argument serialize() declared to return String, then stream(), then
		// format(value); if a call throws or is declared with another return type the next option
		// is tried, and a null result becomes "".
		if (value == null) {
            return "";
		}
		Method method;
		try {
			method = value.getClass().getMethod("serialize"); 
			if (method.getReturnType()==String.class) {
				String result  = (String) method.invoke(value);
				return result!=null?result:"";
			}
		} catch (SecurityException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		}
		try {
			method=value.getClass().getMethod("stream");
			if (method.getReturnType()==String.class) {
				String result  = (String) method.invoke(value);
				return result!=null?result:"";
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return format(value);
	}
	
	/**
	 * Prevents instances; callers use the static methods.
	 */
	private Cast() {
	}
}
//Cast
