/*
 * Converts values between types: numbers, booleans, strings, the date types, enums, arrays and
 * collections, plus the registered interpreter types. Each interpreter in the static registry
 * turns an object into a "standard value" (often a String) and builds or updates an object from a
 * value. cast() runs a fixed chain: it unwraps the source through its interpreter, then tries
 * instance checks, enums, the date and integral handlers, reflective parse/valueOf lookups, and
 * finally the target type's interpreter. The interpreter map, the reflected-method cache and the
 * shared SimpleDateFormat arrays are static state used by every caller.
 */
package com.jalvelio.util.type;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.gui.BorderParser;
import com.jalvelio.util.gui.ColorParser;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.text.StringUtils;
import com.google.common.base.Optional;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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

import javax.swing.JCheckBox;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

public class Cast {
	/**
	 * Base for interpreters of immutable types. Setting a value produces a new object cast to the
	 * target's runtime class; a null target gives no class to cast to, so it throws ClassCastException.
	 */
	public static abstract class Interpreter<T> implements CastInterpreter<T> {
		@Override
		public abstract Object toStdValue(T object );
		@Override
		public Object setValue(T object, Object value) {
			if (object == null) throw new ClassCastException("Could not cast " + value + " without a target to take its type from");
			return cast(value, object.getClass());
		}
	}

	/**
	 * Mask for requiring both modifiers at once: (modifiers & mask) == mask fails if either public
	 * or static is missing.
	 */
	private static final int PUBLIC_STATIC = Modifier.PUBLIC | Modifier.STATIC;

	/**
	 * Element 0 of each group is the output pattern used by toString and the format methods; the
	 * later entries are looser input variants, so "y-M-d" also reads single-digit months and days.
	 * Parsing takes the first pattern that succeeds, so the order of entries sets precedence.
	 */
	private static final DateFormat[] ACCEPTED_DATE_FORMATS = {new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("y-M-d")};
	private static final DateFormat[] ACCEPTED_TIME_FORMATS = {new SimpleDateFormat("HH:mm:ss z"), new SimpleDateFormat("H:m:s z"), new SimpleDateFormat("H:m:s a z"), new SimpleDateFormat("H:m:s"), new SimpleDateFormat("H:m:s a")};
	private static final DateFormat[] ACCEPTED_TIMESTAMP_FORMATS = {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z"), new SimpleDateFormat("y-M-d H:m:s z"), new SimpleDateFormat("y-M-d K:m:s a z"), new SimpleDateFormat("y-M-d H:m:s"), new SimpleDateFormat("y-M-d K:m:s a")};
	/**
	 * Date, time and timestamp patterns in that order, filled in the static block; the private
	 * toTimestamp uses it when it is given no pattern groups.
	 */
	private static final DateFormat[] ALL_EXCEPTED_DATE_FORMATS;

	/**
	 * Milliseconds in the first calendar day after the epoch in the default time zone, which is
	 * 86,400,000 when that day has no clock change; the time methods use it to tell time-only
	 * values from full timestamps.
	 */
	private static final long DATE_TIME_DEVIDER;

	/**
	 * Cache of reflected conversion methods, keyed "sourceClassName:targetClassName" (for example
	 * "java.lang.String:java.lang.Double"), so each class pair needs only one lookup.
	 */
	private static final Map<String, Method> castMethods  = new HashMap<String, Method>(10);
	/**
	 * Keyed by exact class; getClassInterpreter also stores inherited matches here under the
	 * subclass, so the map grows as new classes are seen.
	 */
	private static Map<Class<?>, CastInterpreter<?>> interpreters = Collections.synchronizedMap(new HashMap<Class<?>, CastInterpreter<?>>(50));

	static {
		// Numbers are their own standard value; the inherited setValue converts the value to the
		// target's runtime class, so a target of Integer 5 with value "7" gives Integer 7.
		interpreters.put(Number.class, new Interpreter<Number>() {
			@Override
			public Object toStdValue(Number object) {
				return object;
			}
		});
		// Ignores the old string and returns a new one from format, so a null value yields ""
		// rather than null.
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
		// Mutates the builder in place and returns the same instance; clearing first makes the new
		// value replace the old text instead of being appended to it.
		interpreters.put(StringBuilder.class, new Interpreter<StringBuilder>() {
			@Override
			public Object toStdValue(StringBuilder object) {
				return object.toString();
			}
			@Override
			public Object setValue(StringBuilder object, Object value) {
				if (object.length() > 0) object.delete(0, object.length());
				object.append(format(value));
				return object;
			}
		});
		// Same in-place replacement as the StringBuilder interpreter.
		interpreters.put(StringBuffer.class, new Interpreter<StringBuffer>() {
			@Override
			public Object toStdValue(StringBuffer object) {
				return object.toString();
			}
			@Override
			public Object setValue(StringBuffer object, Object value) {
				if (object.length() > 0) object.delete(0, object.length());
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
		// The standard value is the selection state; setting goes through toBoolean, so "yes",
		// "on" or any nonzero number selects the box.
		interpreters.put(JCheckBox.class, new Interpreter<JCheckBox>() {
			@Override
			public Object toStdValue(JCheckBox object) {
				return object.isSelected();
			}
			@Override
			public Object setValue(JCheckBox object, Object value) {
				object.setSelected(toBoolean(value));
				return object;
			}
		});
		interpreters.put(JTextComponent.class, new Interpreter<JTextComponent>() {
			@Override
			public Object toStdValue(JTextComponent object) {
				return object.getText();
			}
			@Override
			public Object setValue(JTextComponent object, Object value) {
				object.setText(format(value));
				return object;
			}
		});
		// The standard value is the absolute path, so toString of a relative File prints it
		// resolved; setValue ignores the old File and builds a new one.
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
		// One parser per interpreter, shared by all calls; parse errors are rethrown as
		// ClassCastException so cast() callers see a single exception type.
		interpreters.put(Color.class, new Interpreter<Color>() {
			private final ColorParser parser = new ColorParser();
			@Override
			public Object toStdValue(Color object) {
				return parser.stream(object);
			}
			@Override
			public Object setValue(Color object, Object value) {
				try {
					return parser.parse(Cast.toString(value));
				} catch (ParseException e) {
					throw new ClassCastException(e.getMessage());
				}
			}
		});
		interpreters.put(Border.class, new Interpreter<Border>() {
			private final BorderParser parser = new BorderParser();
			@Override
			public Object toStdValue(Border object) {
				return parser.stream(object);
			}
			@Override
			public Object setValue(Border object, Object value) {
				try {
					return parser.parse(Cast.toString(value));
				} catch (ParseException e) {
					throw new ClassCastException(e.getMessage());
				}
			}
		});
		// Null, blank or malformed input yields DEFAULT_UUID instead of throwing, and a null UUID
		// is written out as DEFAULT_UUID's text.
		interpreters.put(UUID.class, new Interpreter<UUID>() {
			private final UUID DEFAULT_UUID = new UUID(0, 0);

			@Override
			public Object toStdValue(UUID object) {
				return object != null ? object.toString() : DEFAULT_UUID.toString();
			}
			@Override
			public Object setValue(UUID object, Object value) {
				try {
					String val = Cast.toString(value);
					if (!StringUtils.hasText(val)) return DEFAULT_UUID;

					return UUID.fromString(val);
				} catch (IllegalArgumentException ex) {
					return DEFAULT_UUID;
				}

			}
		});
		// Blank or unparseable input yields null here, whereas the Schedule and Proxy interpreters
		// throw ClassCastException.
		interpreters.put(BackupSetId.class, new Interpreter<BackupSetId>() {

			@Override
			public Object toStdValue(BackupSetId object) {
				return object != null ? object.stream() : "";
			}
			@Override
			public Object setValue(BackupSetId object, Object value) {
				try {
					String val = value != null ? value.toString() : null;

					if (!StringUtils.hasText(val)) return null;

					return BackupSetIdUtils.parse(val);	
				} catch (ParseException e) {
					return null;
				}

			}
		});
		// A null list is written out as the default instance's text; a null value is handed to
		// BackupSetList.parse unchanged.
		interpreters.put(BackupSetList.class, new Interpreter<BackupSetList>() {

			@Override
			public Object toStdValue(BackupSetList object) {
				return object != null ? object.stream() : BackupSetIdUtils.getDefaultInstance().stream();
			}

			@Override
			public Object setValue(BackupSetList object, Object value) {
				String val = value != null ? value.toString() : null;

				return BackupSetList.parse(val);	
			}
		});
		interpreters.put(Schedule.class, new Interpreter<Schedule>() {

			@Override
			public Object toStdValue(Schedule object) {
				return object != null ? object.stream() : "";
			}
			@Override
			public Object setValue(Schedule object, Object value) {
				try {
					String val = value != null ? value.toString() : null;
					return Schedule.parse(val);	
				} catch (ParseException e) {
					throw new ClassCastException(e.getMessage());
				}

			}
		});
		interpreters.put(Proxy.class, new Interpreter<Proxy>() {

			@Override
			public Object toStdValue(Proxy object) {
				return object != null ? object.stream() : "";
			}

			@Override
			public Object setValue(Proxy object, Object value) {
				try {
					String val = value != null ? value.toString() : null;
					return Proxy.parse(val);
				} catch (ParseException e) {
					throw new ClassCastException(e.getMessage());
				}

			}
		});

		// The copies follow the group order date, time, timestamp; each offset is the sum of the
		// lengths of the groups before it.
		ALL_EXCEPTED_DATE_FORMATS = new DateFormat[ACCEPTED_DATE_FORMATS.length + ACCEPTED_TIME_FORMATS.length + ACCEPTED_TIMESTAMP_FORMATS.length];
		System.arraycopy(ACCEPTED_DATE_FORMATS, 0, ALL_EXCEPTED_DATE_FORMATS, 0, ACCEPTED_DATE_FORMATS.length);
		System.arraycopy(ACCEPTED_TIME_FORMATS, 0, ALL_EXCEPTED_DATE_FORMATS, ACCEPTED_DATE_FORMATS.length, ACCEPTED_TIME_FORMATS.length);
		System.arraycopy(ACCEPTED_TIMESTAMP_FORMATS, 0, ALL_EXCEPTED_DATE_FORMATS, ACCEPTED_DATE_FORMATS.length + ACCEPTED_TIME_FORMATS.length, ACCEPTED_TIMESTAMP_FORMATS.length);
		
		// Adds one calendar day in the default zone rather than a fixed 24 hours, so the divider
		// follows the local length of that day.
		Date epoch = new Date(0);
		Calendar cal = Calendar.getInstance();
		cal.setTime(epoch);
		cal.add(Calendar.DAY_OF_YEAR, 1);
		Date nextDay = cal.getTime();
		
		DATE_TIME_DEVIDER = nextDay.getTime() - epoch.getTime();
	}

	private Cast() {}

	public static double toDouble(Object value) {
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		try {
			// parseDouble also accepts forms such as "1e3" and "NaN".
			String text = value.toString();
			if (text != null) {
				return Double.parseDouble(text);
			}
		} catch (NumberFormatException e) {
		}
		try {
			return Double.class.cast(value);
		} catch (ClassCastException e) {
			return toBoolean(value) ? 1 : 0;
		}
	}

	/**
	 * Numbers are truncated by longValue, so 2.9 gives 2. Any String that Long.parseLong rejects,
	 * including "2.5" and "true", returns 0 at once.
	 */
	public static long toLong(Object value) {
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		try {
			String text = value.toString();
			if (text != null) {
				return Long.parseLong(text);
			}
		} catch (NumberFormatException e) {
			if (value instanceof String) return 0;//long shouldn't be interpreted as a boolean
		}
		// Reached only for non-String objects whose toString is not an integer; for those,
		// toBoolean ends in Boolean.class.cast failing, which yields 0.
		try {
			return Long.class.cast(value);
		} catch (ClassCastException e) {
			return toBoolean(value) ? 1 : 0;
		}
	}

	/**
	 * Narrows the long by dropping high bits: 4,294,967,297 (2^32 + 1) becomes 1.
	 */
	public static int toInt(Object value) {
		return (int) toLong(value);
	}

	/**
	 * Narrows through int, so 70,000 becomes 4,464 (70,000 − 65,536).
	 */
	public static short toShort(Object value) {
		return (short)(int) toLong(value);
	}

	/**
	 * Narrows through int, so 300 becomes 44 (300 − 256).
	 */
	public static byte toByte(Object value) {
		return (byte)(int) toLong(value);
	}

	/**
	 * Numbers are true when nonzero, compared as double. Strings are true for y/t/yes/true/on in
	 * any case, or for any nonzero number. Other objects end in a failed Boolean.class.cast and
	 * give false.
	 */
	public static boolean toBoolean(Object value) {
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value instanceof String) {
			String text = value.toString().trim().toLowerCase();

			if (text.equals("y") || text.equals("t") || text.equals("yes") || text.equals("true") || text.equals("on")) {
				return true;
			}

			try {
				// Spaces are removed before parsing, so "1 000" reads as 1000 and is true, "0.0"
				// is false, and "no" fails to parse and falls through to false.
				return Double.parseDouble(text.replaceAll(" ", "")) != 0;
			} catch (NumberFormatException e) {
			}
			return false;
		}
		try {
			return Boolean.class.cast(value);
		} catch (ClassCastException e) {
			return false;
		}
	}

	/**
	 * Null stays null; use format when "" is wanted instead.
	 */
	public static String toString(Object value) {
		if (value == null)
			return null;
		// Interpreters run first, so a File prints as its absolute path and a JCheckBox as "true"
		// or "false".
		value = getStdValue(value);
		if (value instanceof String) {
			return (String) value;
		}
		// Timestamp, Time and sql Date all extend java.util.Date, so the subclasses must be tested
		// before the plain Date case or they would all print as full timestamps.
		if (value instanceof java.sql.Timestamp) {
			return ACCEPTED_TIMESTAMP_FORMATS[0].format((java.sql.Timestamp) value);
		}
		if (value instanceof java.sql.Time) {
			return ACCEPTED_TIME_FORMATS[0].format((java.sql.Time) value);
		}
		if (value instanceof java.sql.Date) {
			return ACCEPTED_DATE_FORMATS[0].format((java.sql.Date) value);
		}
		if (value instanceof Date) {
			return ACCEPTED_TIMESTAMP_FORMATS[0].format((Date) value);
		}
		// Elements are converted recursively, including primitive ones read through reflection, so
		// int[]{1,2} prints "[1, 2]" and nested arrays print their contents.
		if (value.getClass().isArray()) {
			String[] temp = new String[Array.getLength(value)];
			for (int i = 0; i < temp.length; i++) {
				temp[i] = toString(Array.get(value, i));
			}
			return Arrays.toString(temp);
		}
		return value.toString();
	}

	/**
	 * A List is returned as the same instance, and changes to it show in the caller's list. Any
	 * other collection, or an array, is copied into a new ArrayList.
	 */
	public static List<Object> toList(Object value) {
		if (value == null)
			return null;
		if (value instanceof List)
			return (List<Object>) value;

		// For a map only the keys are kept; the values are dropped.
		if (value instanceof Map<?, ?>) {
			value = ((Map<?, ?>) value).keySet();
		}

		if (value instanceof Collection<?>) {
			Collection<Object> collection = (Collection<Object>) value;
			List<Object> result = new ArrayList<Object>(collection.size());
			result.addAll(collection);
			return result;
		}

		if (value.getClass().isArray()) {
			int len = Array.getLength(value);
			List<Object> result = new ArrayList<Object>(len);
			for (int i = 0; i < len; i++) {
				result.add(Array.get(value, i));
			}
			return result;
		}

		// Any other single value becomes a one-element list.
		List<Object> result = new LinkedList<Object>();
		result.add(value);
		return result;
	}
	
	/**
	 * Converts each element with cast, so null elements stay null and an element that cannot be
	 * converted throws ClassCastException. A null item class is rejected before the data is
	 * checked.
	 */
	public static <T> List<T> castList(Collection<?> data, Class<T> itemClass) {
		if (itemClass == null) throw new IllegalArgumentException("Item class is required");
		
		if (data == null) return null;
		if (data.size() == 0) return (List<T>)data;
		
		List<T> result = new ArrayList<T>(data.size()); 
		
		for (Object item : data) {
			result.add(cast(item, itemClass));
		}
		
		return result;
	}

	/**
	 * An Object[] is returned as the same instance; a primitive array is copied into a new
	 * Object[] of boxed values. Maps contribute their keys, and any other value becomes a
	 * one-element array.
	 */
	public static Object[] toArray(Object value) {
		if (value == null)
			return null;
		if (value instanceof Object[])
			return (Object[]) value;
		if (value.getClass().isArray()) {
			int len = Array.getLength(value);
			Object[] result = new Object[len];
			for (int i = 0; i < len; i++) {
				result[i] = Array.get(value, i);
			}
			return result;
		}

		if (value instanceof Map<?, ?>) {
			value = ((Map<?, ?>) value).keySet();
		}

		if (value instanceof Collection<?>) {
			return ((Collection<Object>) value).toArray();
		}

		Object[] result = new Object[1];
		result[0] = value;
		return result;
	}

	/**
	 * Always uses the canonical "yyyy-MM-dd" pattern in the default zone; null gives "".
	 */
	public static String formatDate(Date value) {
		if (value == null) {
			return "";
		}
		return ACCEPTED_DATE_FORMATS[0].format(value);
	}
	
	/**
	 * Values from one divider onward are treated as full dates and give "". Values below the
	 * divider, negative ones included, are printed with the "HH:mm:ss z" pattern.
	 */
	public static String formatTime(Date value) {
		if (value == null) {
			return "";
		}
		
		if (value.getTime() >= DATE_TIME_DEVIDER) return ""; //Returns empty string if date portion of value is not equals to 1970-01-01
		
		return ACCEPTED_TIME_FORMATS[0].format(value);
	}
	
	/**
	 * The Optional itself must not be null; an absent value gives "".
	 */
	public static String formatTimestamp(Optional<Date> value) {
		if (!value.isPresent()) {
			return "";
		}
		
		// A value within one divider of the epoch is taken as time-only, so it is printed without its date part.
		if (value.get().getTime() > -DATE_TIME_DEVIDER && value.get().getTime() < DATE_TIME_DEVIDER) return formatTime(value.get()); //Returns as time if date portion of value is equals to 1970-01-01
		
		return ACCEPTED_TIMESTAMP_FORMATS[0].format(value.get());
	}

	/**
	 * The groups are tried in the order given, and within a group in array order. A numeric string
	 * is read as epoch milliseconds before any pattern is tried, so "20200101" becomes a moment
	 * shortly after the epoch rather than a calendar date. Blank strings give null, and any other
	 * type throws ClassCastException.
	 */
	private static Date toTimestamp(Object value, DateFormat[]... formats) {
		if (value == null)
			return null;
		if (value instanceof Date)
			return (Date) value;
		if (value instanceof Number)
			return new Date(((Number) value).longValue());
		if (value instanceof String) {
			String svalue = (String) value;
			if (svalue.trim().length() == 0)
				return null;
			try {
				return new Date(Long.valueOf(svalue));
			} catch (NumberFormatException e) {
			}
			if (formats == null || formats.length == 0) formats = new DateFormat[][]{ALL_EXCEPTED_DATE_FORMATS};
			
			for (DateFormat[] fmts : formats) for (DateFormat f : fmts) {
				try {
					return f.parse(svalue);
				} catch (ParseException pe) {
				}
			}
			throw new ClassCastException("Could not convert \"" + svalue + "\" to "
					+ Date.class.getName());
		}
		throw new ClassCastException("Could not cast object of type " + value.getClass().getName() + " to "
				+ Date.class.getName());
	}

	/**
	 * Timestamp patterns go first because SimpleDateFormat.parse accepts a matching prefix; a date
	 * pattern tried first would accept the date part of a full timestamp and drop its time.
	 */
	public static Date toTimestamp(Object value) {
		return toTimestamp(value, ACCEPTED_TIMESTAMP_FORMATS, ACCEPTED_DATE_FORMATS, ACCEPTED_TIME_FORMATS);
	}

	/**
	 * Tries time patterns first, then keeps only the remainder after dividing by the divider:
	 * 90,000,000 ms with a divider of 86,400,000 gives 3,600,000 ms. Negative inputs keep a
	 * negative remainder.
	 */
	public static Date toTime(Object value) {
		Date result = toTimestamp(value, ACCEPTED_TIME_FORMATS, ACCEPTED_TIMESTAMP_FORMATS, ACCEPTED_DATE_FORMATS);
		if (result == null) return null;

		long time = result.getTime()%DATE_TIME_DEVIDER;

		return new Date(time);
	}

	/**
	 * Date patterns go first; a timestamp string that fails them is still accepted by a later
	 * group, and its time is then removed by the truncation.
	 */
	public static Date toDate(Object value) {
		Date result = toTimestamp(value, ACCEPTED_DATE_FORMATS, ACCEPTED_TIMESTAMP_FORMATS, ACCEPTED_TIME_FORMATS);
		if (result == null) return null;

		// Truncating in the default zone leaves local midnight of the same calendar day.
		return DateUtils.truncate(result, Calendar.DATE);
	}

	/**
	 * Walks only the superclass chain; interfaces are never consulted. A hit is cached under the
	 * class that was asked for: Integer is not registered, so Number's interpreter is found and
	 * stored under Integer. Misses are not cached, so each lookup for an unregistered class walks
	 * the chain again.
	 */
	private static CastInterpreter<?> getClassInterpreter(Class<?> clazz) {
		if (clazz == null) return null;

		CastInterpreter<?> result = interpreters.get(clazz);
		if (result != null) return result;

		result = getClassInterpreter(clazz.getSuperclass());

		if (result != null) interpreters.put(clazz, result);

		return result;
	}

	/**
	 * A Class argument is treated as the type itself rather than as an instance of Class, which
	 * lets cast() find the interpreter of a target type.
	 */
	private static CastInterpreter<?> getInterpreter(Object object) {
		if (object == null) return null;

		if (object instanceof Class<?>) {
			return getClassInterpreter((Class<?>) object);
		} else return getClassInterpreter(object.getClass());
	}

	/**
	 * Objects with no interpreter are returned unchanged.
	 */
	public static Object getStdValue(Object source) {
		if (source == null) return null;
		CastInterpreter interpreter = getClassInterpreter(source.getClass());

		if (interpreter == null) return source;

		return interpreter.toStdValue(source);
	}

	/**
	 * For mutable targets such as StringBuilder or JCheckBox the same object is updated and
	 * returned; for immutable ones a new object is returned, so callers must use the return value.
	 * A target with no interpreter is returned unchanged.
	 */
	public static Object setValue(Object target, Object value) {
		if (target == null) return null;
		CastInterpreter interpreter = getInterpreter(target);

		if (interpreter == null) return target;

		return interpreter.setValue(target, value);
	}

	/**
	 * Returns the trimmed text, or null when nothing is left after trimming.
	 */
	public static String strip(String text) {
		if (text == null) return null;
		text = text.trim();

		if (text.length() > 0) return text;
		return null;
	}

	/**
	 * Looks for a public static parse(String), only when the source class is exactly String, and
	 * then for valueOf(sourceClass); each must return exactly the target class. Without a match it
	 * retries with the source's superclass, and running out of superclasses throws
	 * NoSuchMethodException. For example, "1.5" to Double finds Double.valueOf(String) on the
	 * first pass.
	 */
	private static <F, T> T castByMethod(Class<F> fromClass, Class<T> toClass, F testValue) throws NoSuchMethodException {
		if (fromClass == null) throw new NoSuchMethodException(toClass.getName() + ".valueOf(Object) method not found");

		Method method;

		String key = fromClass.getName()+":"+ toClass.getName();

		// Once a method is cached, an exception thrown inside it surfaces as ClassCastException.
		// On the first lookup such an exception is swallowed and the next candidate is tried
		// instead.
		method = castMethods.get(key);
		if (method != null) try {
			return (T)method.invoke(null, testValue);
		} catch (IllegalArgumentException e) {
			throw new ClassCastException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(method.getName()+" illegally raised "+e.getClass().getName() + " exception");
		} catch (InvocationTargetException e) {
			throw new ClassCastException("Could not cast " + testValue + " to " + toClass.getName());
		}

		if (fromClass == String.class) try {
			method = toClass.getMethod("parse", fromClass);
			if ( (method.getModifiers() & PUBLIC_STATIC) == PUBLIC_STATIC && method.getReturnType() == toClass) try {
				T returnVal = (T)method.invoke(null, testValue);
				castMethods.put(key, method);

				return returnVal;
			} catch (ClassCastException e) {
				// The method is cached even when its call fails on argument type, so later calls
				// for this pair go straight to it.
				castMethods.put(key, method);
				throw e;
			} catch (IllegalArgumentException e) {
				castMethods.put(key, method);
				throw new ClassCastException(e.getMessage());
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		} catch (NoSuchMethodException e) {
		}

		try {
			method = toClass.getMethod("valueOf", fromClass);
			if ( (method.getModifiers() & PUBLIC_STATIC) == PUBLIC_STATIC && method.getReturnType() == toClass) try {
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
		} catch (NoSuchMethodException e) {
		}

		// Climbing the chain means valueOf(Object) on the target is eventually tried for any
		// source class.
		return castByMethod(fromClass.getSuperclass(), toClass, testValue);
	}

	/**
	 * Same as toString except that null becomes "".
	 */
	public static String format(Object value) {
		String result = toString(value);
		if (result == null) return "";
		return result;
	}

	/**
	 * True for java.util.Date and any class below it.
	 */
	private static boolean isDateClass(Class<?> clazz) {
		while (clazz != null) {
			if (clazz == Date.class) return true;
			clazz = clazz.getSuperclass();
		}
		return false;
	}

	/**
	 * Numbers are read as epoch milliseconds. Strings are tried with the default locale's
	 * date-time, then date, then time formats, and null is returned when none of them parse.
	 */
	private static Date castToDate(Object val) {
		if (val instanceof Number) {
			return new Date(((Number) val).longValue());
		}

		try {
			return DateFormat.getDateTimeInstance().parse(val.toString());
		} catch (ParseException ex) {
		}
		try {
			return DateFormat.getDateInstance().parse(val.toString());
		} catch (ParseException ex) {
		}

		try {
			return DateFormat.getTimeInstance().parse(val.toString());
		} catch (ParseException ex) {
		}

		return null;
	}

	/**
	 * Numbers pick a constant by ordinal through toInt, so 1 gives the second constant; negative
	 * or too large indexes throw ClassCastException.
	 */
	private static <T extends Enum> T enumCast(Object value, Class<T> clazz) {
		if (value == null || clazz.isInstance(value)) return (T) value;

		if (value instanceof Number) try {
			return clazz.getEnumConstants()[toInt(value)];
		} catch (IndexOutOfBoundsException e) {
			throw new ClassCastException("Could not cast "+value+" to "+clazz.getName()+" (index out of bounds)");
		}

		// The exact name is tried first. Then the trimmed text is compared with names ignoring
		// case, and last with each constant's toString, so " red " can match RED.
		try {
			return (T) Enum.valueOf(clazz, value.toString());
		} catch (IllegalArgumentException e) {
			String text = value.toString().trim().toUpperCase();

			for (T en : clazz.getEnumConstants()) {
				if (en.name().equalsIgnoreCase(text) ) return en;
			}

			for (T en : clazz.getEnumConstants()) {
				if (en.toString().equalsIgnoreCase(text) ) return en;
			}

			throw new ClassCastException("Could not cast "+value+" to "+clazz.getName());
		}
	}

	/**
	 * Null in gives null out before the class is checked, so a null class only throws for non-null
	 * values. Primitive class tokens such as int.class produce the boxed wrapper.
	 */
	public static <T> T cast(Object value, Class<T> clazz) {
		if (value == null) return null;

		if (clazz == null) throw new IllegalArgumentException("Class not specified");
		if (clazz.isInstance(value)) {
			return (T) value;
		}

		// Unwrapping comes before the target checks, so a File cast to String gives its absolute
		// path and a JCheckBox cast to Boolean gives its selection state.
		value = getStdValue(value);
		if (value == null) return null;

		if (clazz.isInstance(value)) {
			return (T) value;
		}

		if (value instanceof String) {
			// An empty string gives null for every target that is not a String, because a String
			// target has already matched the instance check above.
			if (value.toString().length() == 0) return null;
		}

		if (clazz.isEnum()) {
			return (T) enumCast(value, (Class) clazz);
		}

		try {
			return clazz.cast(value);
		} catch (ClassCastException e) {
		}

		// Only these four date classes and the integral and boolean types are handled here;
		// Double, Float and other targets continue to the reflective lookup further down.
		if (clazz.equals(java.util.Date.class)) {
			return (T) toTimestamp(value);
		} else if (clazz.equals(java.sql.Date.class)) {
			Date result = toDate(value);
			return result == null ? null : (T) new java.sql.Date(result.getTime());
		} else if (clazz.equals(java.sql.Time.class)) {
			Date result = toTime(value);
			return result == null ? null : (T) new java.sql.Time(result.getTime());
		} else if (clazz.equals(java.sql.Timestamp.class)) {
			Date result = toTimestamp(value);
			return result == null ? null : (T) new java.sql.Timestamp(result.getTime());
		} else if (clazz.equals(Long.class) || clazz.equals(long.class)) {
			return (T) (Long) toLong(value);
		} else if (clazz.equals(Integer.class) || clazz.equals(int.class)) {
			return (T) (Integer) toInt(value);
		} else if (clazz.equals(Short.class) || clazz.equals(short.class)) {
			return (T) (Short) toShort(value);
		} else if (clazz.equals(Byte.class) || clazz.equals(byte.class)) {
			return (T) (Byte) toByte(value);
		} else if (clazz.equals(Boolean.class) || clazz.equals(boolean.class)) {
			return (T) (Boolean) toBoolean(value);
		}
		if (clazz.equals(String.class)) {
			return (T) toString(value);
		} else if (clazz.equals(StringBuilder.class)) {
			return (T) new StringBuilder(toString(value));
		} else if (clazz.equals(StringBuffer.class)) {
			return (T) new StringBuffer(toString(value));
		} else if (clazz.equals(HourMinute.class)) {
			return (T) HourMinute.valueOf(value);
		} else if (isDateClass(clazz)) {
			return clazz.cast(castToDate(value));
		}

		try {
			// Reflection is the last generic route. When no suitable parse or valueOf exists on
			// the whole source class chain, the target type's interpreter builds the value from a
			// null target; the base Interpreter, as for Number, cannot and throws ClassCastException.
			return (T)castByMethod((Class) value.getClass(), clazz, value);
		} catch (NoSuchMethodException e) {
			// For example, a color string cast to Color finds no parse or valueOf on the
			// String-to-Object chain, so Color's interpreter parses it with a null target.
			CastInterpreter interpreter = getInterpreter(clazz);

			if (interpreter == null) throw new ClassCastException("No interpreter found to cast from "+value.getClass().getName()+" to "+clazz.getName());

			return (T) interpreter.setValue(null, value);
		}
	}

	/**
	 * Prefers a public no-argument serialize() returning String, then stream(); a missing method
	 * or an exception inside either one falls through silently to format, and a null result
	 * becomes "".
	 */
	public static String stream(Object value) {
		if (value == null) {
			return "";
		}
		try {
			Method method = value.getClass().getMethod("serialize");

			if (method.getReturnType() == String.class) {
				String result = (String) method.invoke(value);
				return (result != null ? result : "");
			}
		} catch (SecurityException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		}
		try {
			Method method = value.getClass().getMethod("stream");

			if (method.getReturnType() == String.class) {
				String result = (String) method.invoke(value);
				return (result != null ? result : "");
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return format(value);
	}

	/**
	 * Keeps an existing registration. That includes an inherited entry that getClassInterpreter
	 * has already cached for forType, so a later registration for that class is ignored unless
	 * replacement is requested.
	 */
	public static <T> void registerInterpreter(Class<T> forType, CastInterpreter<T> interpreter) {
		registerInterpreter(forType, interpreter, false);
	}

	public static <T> void registerInterpreter(Class<T> forType, CastInterpreter<T> interpreter, boolean replaceExisting) {
		if (interpreter == null) throw new ArgumentNullException("interpreter");
		// Holding the map's own lock makes the containsKey check and the put atomic with respect
		// to the other synchronized map operations.
		synchronized (interpreters) {
			if (interpreters.containsKey(forType) && !replaceExisting) return;
			interpreters.put(forType, interpreter);
		}
	}

	/**
	 * Removes only the exact key; subclasses that already cached this interpreter keep using it.
	 */
	public static <T> CastInterpreter<?> unRegisterInterpreter(Class<T> forType) {
		return interpreters.remove(forType);
	}

	public static <T> CastInterpreter<?> getRegisteredInterpreter(Class<T> forType) {
		return interpreters.get(forType);
	}

	@SuppressWarnings("unchecked")
	public static final <T> T uncheckedConvert(Object o) { return (T)o; }
	
	@SuppressWarnings("unchecked")
	public static final <T> T uncheckedConvert(Object o, Class<T> targetType) { return (T)o; }
	
	/**
	 * Tries the trimmed name as given and then in upper case, for example " red " then "RED". Only
	 * public static fields count, including inherited public ones. Failures are logged only on the
	 * second attempt, and null is returned if neither attempt finds a field.
	 */
	public static Object getConstant(Class<?> clazz, String name) {
		if (name == null) return null;

		name = name.trim();

		try{
			Field f = clazz.getField(name);
			if ((f.getModifiers() & PUBLIC_STATIC) == PUBLIC_STATIC) {
				return f.get(null);
			}
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}

		try{
			Field f = clazz.getField(name.toUpperCase());
			if ((f.getModifiers() & PUBLIC_STATIC) == PUBLIC_STATIC) {
				return f.get(null);
			}
		} catch (SecurityException e) {
			Logger.getLogger(Cast.class).error(e);
		} catch (NoSuchFieldException e) {
			Logger.getLogger(Cast.class).error(e);
		} catch (IllegalArgumentException e) {
			Logger.getLogger(Cast.class).error(e);
		} catch (IllegalAccessException e) {
			Logger.getLogger(Cast.class).error(e);
		}

		return null;
	}

	/**
	 * The constant goes through cast when a type is given, so a missing constant still yields
	 * null.
	 */
	public static <T> T getConstant(Class<?> clazz, String name, Class<T> expectedType) {
		Object result = getConstant(clazz, name);

		if (expectedType != null) {
			return cast(result, expectedType);
		}
		
		return (T)result;
	}
	
	/**
	 * Blank input gives 0. Case is ignored and a leading "0x" is optional, so "0x1F" gives 1·16 +
	 * 15 = 31. The error offset counts from the start of the trimmed text, prefix included. More
	 * than 16 digits overflow the long and wrap.
	 */
	public static long parseHex(String value) throws ParseException {
		if (!StringUtils.hasText(value)) return 0;
		
		int pos = 0;
		value = value.trim().toLowerCase();
		
		if (value.startsWith("0x")) {
			value = value.substring(2);
			pos += 2;
		}
		
		long result = 0;
		
		// Any character outside 0-9 and a-f, including a sign or an inner space, throws
		// ParseException at its position.
		for (char c : value.toCharArray()) {
			if (c >= '0' && c<='9') {
				result = result * 16 + (((long)c) - '0');
			} else if (c >= 'a' && c<='f') {
				result = result * 16 + (((long)c) - 'a' + 10);
			} else {
				throw new ParseException("0..9 or 'A..F' expected", pos);
			}
			pos++;
		}
		
		return result;
	}
	
	/**
	 * Emits lower-case digits with no prefix and left-pads with zeros up to digits; it never
	 * truncates, so toHex(255, 1) gives "ff" and toHex(255, 4) gives "00ff". Zero produces no
	 * digits, so toHex(0, 0) returns "".
	 */
	public static String toHex(long value, int digits) {
		StringBuilder result = new StringBuilder(16);
		
		if (value < 0) throw new IllegalArgumentException("Negative values not supported");
		
		// Takes the low four bits on each pass and inserts them at the front, so the digits come
		// out most significant first.
		while (value > 0) {
			int v = (int)(value&0xf);
			value >>= 4;
			if (v >= 0 && v < 10) result.insert(0, (char)('0'+v));
			else if (v >= 10 && v < 16) result.insert(0, (char)('a'+v - 10));
			else throw new IllegalStateException("Unexpected byte value: "+v);
		}
		
		while (result.length() < digits) result.insert(0, '0');
		
		return result.toString();
	}
}
