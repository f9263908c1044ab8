/*
 * Holds a set of schedule entries and answers timing questions across them. Each entry pairs a
 * type name with an interpreter from the static registry and that interpreter's settings object.
 * Entries come from the default constructor, from the XML read by parse(String) and getInstance,
 * or from the typed setters. Every timing or state query is passed to each entry's interpreter.
 * Public instance methods that touch the set hold the Schedule's lock. createXmlElement and stream
 * write the same element shape that interpret reads back.
 */
package com.jalvelio.agentframework.schedule;

import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Schedule {
	
	public static final String XML_NODE_NAME = "schedule";
	public static final String XML_EANBLED_TAG = "enabled";
	
	public static final String MANUAL = "manual";
	public static final String DAILY = "daily";
	public static final String ADVANCED = "advanced";
	
	/**
	 * Registry keyed by lower-case type name; getInterpreter trims and lower-cases its argument
	 * before lookup, so "Daily " finds the daily interpreter.
	 */
	private static Map<String, ScheduleI<?>> interpreters = new HashMap<>(10);
	static {
		interpreters.put(MANUAL, new ManualSchedule());
		interpreters.put(DAILY, new DailySchedule());
		interpreters.put(ADVANCED, new AdvancedSchedule());
	}
	
	/**
	 * A new Schedule starts with daily and advanced entries holding default settings; getInstance
	 * clears them when given XML, and getUpgradeInstance builds on them.
	 */
	public Schedule() {
		scheduleInfo.add(new ScheduleInfo<>(DAILY, getInterpreter(DAILY), new DailyScheduleInfo()));
		scheduleInfo.add(new ScheduleInfo<>(ADVANCED, getInterpreter(ADVANCED), new AdvancedScheduleInfo()));
	}
	
	public synchronized boolean isEnabled(String schedulerType) {
		if (schedulerType == null) {
			return false;
		}
		// Type matching here ignores case, whereas getAdvancedSchedule and getDailySchedule
		// compare with equals against the lower-case constants.
		for (ScheduleInfo<?> info : scheduleInfo) {
			if (info.type.equalsIgnoreCase(schedulerType)) {
				return info.isEnabled();
			}
		}
		return false;
	}
	
	public synchronized void setEnabled(String schedulerType, boolean enabled) {
		if (schedulerType == null) {
			return;
		}
		// The loop goes on past the first match, so every entry whose type matches in any case is
		// changed.
		for (ScheduleInfo<?> info : scheduleInfo) {
			if (info.type.equalsIgnoreCase(schedulerType)) {
				info.setEnabled(enabled);
			}
		}
	}
	
	public synchronized String stream(String schedulerType) {
		if (schedulerType == null) {
			return "";
		}
		for (ScheduleInfo<?> info : scheduleInfo) {
			if (info.type.equalsIgnoreCase(schedulerType)) {
				return info.stream();
			}
		}
		return "";
	}
	
	/**
	 * A blank definition still adds an entry, but disabled; it replaces any entry of this type.
	 */
	public synchronized void parse(String schedulerType, String schedule) {
		if (schedulerType == null) {
			return;
		}
		// An unregistered type does not skip the entry: getInterpreter logs a warning and hands
		// back a manual interpreter.
		ScheduleI<Object> interpreter = getInterpreter(schedulerType);
		if (interpreter != null) {
			boolean enabled = StringUtils.hasText(schedule);
			ScheduleInfo<Object> info = new ScheduleInfo<Object>(schedulerType, interpreter, schedule);
			// The flag is set after the interpreter has parsed the text, so it overrides whatever
			// enabled state the parsed settings carried.
			info.setEnabled(enabled);
			replace(info);
		}
	}
	
	public synchronized AdvancedScheduleInfo getAdvancedSchedule() {
		for (ScheduleInfo<?> info : scheduleInfo) {
			if (info.type.equals(ADVANCED)) {
				if (info.info instanceof AdvancedScheduleInfo) {
					return (AdvancedScheduleInfo)info.info;
				} else {
					Logger.getLogger(Schedule.class).error("Schedule(" + ADVANCED + ").info is expected to be an instanceof " + AdvancedScheduleInfo.class);
				}
			}
		}
		// This fallback object is not stored in the set, so changes made to it are lost unless it
		// is passed to setAdvancedSchedule.
		return new AdvancedScheduleInfo();
	}
	
	/**
	 * Replaces any existing advanced entry.
	 */
	public synchronized void setAdvancedSchedule(AdvancedScheduleInfo info) {
		replace(new ScheduleInfo<>(ADVANCED, getInterpreter(ADVANCED), info));
	}
	
	public synchronized DailyScheduleInfo getDailySchedule() {
		for (ScheduleInfo<?> info : scheduleInfo) {
			if (info.type.equals(DAILY)) {
				if (info.info instanceof DailyScheduleInfo) {
					return (DailyScheduleInfo)info.info;
				} else {
					Logger.getLogger(Schedule.class).error("Schedule(" + DAILY + ").info is expected to be an instanceof " + DailyScheduleInfo.class);
				}
			}
		}
		// This fallback object is not stored in the set, so changes made to it are lost unless it
		// is passed to setDailySchedule.
		return new DailyScheduleInfo();
	}
	
	/**
	 * Replaces any existing daily entry.
	 */
	public synchronized void setDailySchedule(DailyScheduleInfo info) {
		replace(new ScheduleInfo<>(DAILY, getInterpreter(DAILY), info));
	}
	
	/**
	 * Never returns null: a null type throws, and an unregistered type yields a fresh
	 * ManualSchedule. The cast is unchecked, so the caller's T must match the settings class of
	 * the registered interpreter.
	 */
	private static <T> ScheduleI<T> getInterpreter(String type) {
		if (type == null) {
			throw new IllegalArgumentException("Type of schedule must be specified");
		}
		ScheduleI<T> result = (ScheduleI<T>)interpreters.get(type.trim().toLowerCase());
		if (result != null) {
			return result;
		}
		Logger.getLogger(Schedule.class).warn("No interpreter found for schedule type \"" + type + "\". Defaulting to " + ManualSchedule.class.getSimpleName());
		//noinspection unchecked
		return (ScheduleI<T>)new ManualSchedule();
	}
	
	/**
	 * Insertion-ordered, and ScheduleInfo equality uses only the type, so the set holds at most
	 * one entry per type string and iterates in the order entries were added.
	 */
	private final Set<ScheduleInfo<?>> scheduleInfo = new LinkedHashSet<>(5);
	
	/**
	 * Removes any entry of the same type first, since add would keep it; the new entry goes last.
	 */
	private void replace(ScheduleInfo<?> info) {
		scheduleInfo.remove(info);
		scheduleInfo.add(info);
	}
	
	/**
	 * Returns the earliest next occurrence among enabled entries, or null when there are no
	 * entries or none gives a time. Example: daily next at 18:00 and advanced next at 09:00 the
	 * same day gives 09:00.
	 */
	public synchronized Date getNextInstance(Date after) {
		if (scheduleInfo.size() == 0) {
			return null;
		}
		List<Date> times = new ArrayList<>(scheduleInfo.size());
		for (ScheduleInfo<?> s : scheduleInfo) {
			if (!s.isEnabled()) {
				continue;
			}
			Date time = s.getNextInstance(after);
			if (time != null) {
				times.add(time);
			}
		}
		if (times.size() == 0) {
			return null;
		}
		// The ascending sort puts the earliest time first, which is the one returned below.
		Collections.sort(times);
		for (Date t : times) {
			if (t.before(after)) {
			}
		}
		return times.get(0);
	}
	
	/**
	 * Picks the latest of the enabled entries' last-before times, skipping entries that give null;
	 * the result is null if all do. Example: daily gives 18:00 yesterday and advanced gives 07:00
	 * today, so 07:00 today wins.
	 */
	public synchronized Date lastScheduleTime(Date time) {
		Date lastScheduleTime = null;
		for (ScheduleInfo<?> s : scheduleInfo) {
			if (s.isEnabled()) {
				Date last = s.getLastScheduleBefore(time);
				if (last == null) {
					continue;
				}
				if (lastScheduleTime == null || lastScheduleTime.before(last)) {
					lastScheduleTime = last;
				}
			}
		}
		return lastScheduleTime;
	}
	
	@Override
	public synchronized String toString() {
		StringBuilder result = new StringBuilder();
		// Disabled entries and entries with blank descriptions are left out, and the rest are
		// joined with CRLF; "manual" is returned when nothing remains.
		for (ScheduleInfo<?> sched : scheduleInfo) {
			if (!sched.isEnabled()) {
				continue;
			}
			String desc = sched.toString();
			if (!StringUtils.hasText(desc)) {
				continue;
			}
			if (result.length() > 0) {
				result.append("\r\n");
			}
			result.append(desc);
		}
		
		if (result.length() > 0) {
			return result.toString();
		} else {
			return MANUAL;
		}
	}
	
	/**
	 * Walks the DOM. A schedule element, in any case, recurses into its child elements. Any other
	 * element becomes one entry: its type is the lower-cased element name and its definition is
	 * the element's text content.
	 */
	private static void interpret(Element element, Set<ScheduleInfo<?>> result) {
		String name = element.getNodeName();
		if (!StringUtils.hasText(name)) {
			return;
		}
		name = name.toLowerCase().trim();
		
		if (name.equalsIgnoreCase(XML_NODE_NAME)) {
			NodeList children = element.getChildNodes();
			if (children != null) {
				for (int i = 0; i < children.getLength(); i++) {
					Node child = children.item(i);
					if (child instanceof Element) {
						interpret((Element)child, result);
					}
				}
			}
		} else {
			ScheduleI<Object> interpreter = getInterpreter(name);
			if (interpreter != null) {
				String tmp = element.getAttribute(XML_EANBLED_TAG);
				// A missing or blank enabled attribute means enabled; otherwise Cast.toBoolean
				// decides. As in parse, the flag is applied after the interpreter has parsed the
				// text.
				Boolean enabled = StringUtils.hasText(tmp) ? Cast.toBoolean(tmp) : true;
				ScheduleInfo<Object> info = new ScheduleInfo<Object>(name, interpreter, element.getTextContent());
				info.setEnabled(enabled);
				// Adding to a set keeps the existing entry, so when two elements share a type the
				// first one in document order wins.
				result.add(info);
			}
		}
	}
	
	/**
	 * A null element gives the constructor's daily and advanced defaults plus a manual entry. A
	 * non-null element discards those defaults, so only the entries found in the XML remain, which
	 * may be none.
	 */
	public static Schedule getInstance(Element element) {
		Schedule result = new Schedule();
		if (element == null) {
			result.scheduleInfo.add(new ScheduleInfo<>(MANUAL, new ManualSchedule(), ""));
			return result;
		}
		result.scheduleInfo.clear();
		interpret(element, result.scheduleInfo);
		return result;
	}
	
	/**
	 * Builds the daily entry from the daily interpreter's parseUserSettings result. The
	 * constructor's advanced settings then load themselves in place; this works because
	 * getAdvancedSchedule returns the stored object itself.
	 */
	public static Schedule getUpgradeInstance() {
		Schedule result = new Schedule();
		
		DailySchedule daily = new DailySchedule();
		result.replace(new ScheduleInfo<>(DAILY, daily, daily.parseUserSettings()));
		
		result.getAdvancedSchedule().parseFromUserSettings();
		
		return result;
	}
	
	/**
	 * Emits one child per entry, named by its type, with an enabled attribute of "true" or "false"
	 * and the interpreter's streamed text as content; interpret reads this shape back.
	 */
	public synchronized Element createXmlElement(Document document) {
		if (document == null) {
			throw new IllegalArgumentException("Document parameter must be specified");
		}
		Element result = document.createElement(XML_NODE_NAME);
		for (ScheduleInfo<?> info : scheduleInfo) {
			if (info == null) {
				continue;
			}
			Element el = document.createElement(info.type);
			el.setAttribute(XML_EANBLED_TAG, Boolean.toString(info.isEnabled()));
			el.setTextContent(info.stream());
			result.appendChild(el);
		}
		return result;
	}
	
	/**
	 * Blank text returns null rather than an empty Schedule. Parser, I/O and configuration errors
	 * are all rethrown as ParseException at offset 0.
	 */
	public static Schedule parse(String text) throws ParseException {
		if (!StringUtils.hasText(text)) {
			return null;
		}
		StringReader reader = new StringReader(text);
		try {
			InputSource in = new InputSource(new StringReader(text));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations to block external entity resolution
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			return getInstance(root);
		} catch (SAXException e) {
			throw new ParseException("Invalid  schedule: " + e.getMessage(), 0);
		} catch (IOException e) {
			throw new ParseException(e.getMessage(), 0);
		} catch (ParserConfigurationException e) {
			throw new ParseException(e.getMessage(), 0);
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Serializes createXmlElement's output as indented text with CRLF line ends and a
	 * 200-character line width, taking the lock only inside createXmlElement. Any failure is
	 * logged and gives an empty string.
	 */
	public String stream() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(createXmlElement(doc));
			
			OutputFormat fmt = new OutputFormat();
			fmt.setIndent(2);
			fmt.setLineSeparator("\r\n");
			fmt.setLineWidth(200);
			XMLSerializer serializer = new XMLSerializer(fmt);
			StringWriter writer = new StringWriter();
			try {
				serializer.setOutputCharStream(writer);
				serializer.serialize(doc);
			} finally {
				writer.close();
			}
			return writer.toString();
		} catch (IOException e) {
			Logger.getLogger(Schedule.class).error("Error serializing schedule.", e);
			return "";
		} catch (ParserConfigurationException e) {
			Logger.getLogger(Schedule.class).error("Error serializing schedule.", e);
			return "";
		}
	}
	
	/**
	 * Ties a type name to its interpreter and that interpreter's settings object, and passes every
	 * query to the interpreter with the stored settings. Equality and hash use only the type,
	 * which keeps the outer set to one entry per type.
	 */
	private static class ScheduleInfo<T> {
		public final String type;
		public final ScheduleI<T> interpreter;
		public final T info;
		
		/**
		 * Parses a text definition. A blank type becomes manual, and the type is trimmed and
		 * lower-cased before the interpreter lookup.
		 */
		public ScheduleInfo(String type, ScheduleI<T> interpreter, String definition) {
			if (!StringUtils.hasText(type)) {
				Logger.getLogger(Schedule.class).warn("No schedule type specified - defaulting to \"manual\"");
				type = MANUAL;
			}
			this.type = (type != null)? type.trim().toLowerCase() : "";
			this.interpreter = getInterpreter(this.type);
			this.info = this.interpreter.parse(definition);
		}
		
		/**
		 * Takes an already-built settings object; unlike the text constructor, this one stores the
		 * type without trimming or lower-casing it.
		 */
		public ScheduleInfo(String type, ScheduleI<T> interpreter, T info) {
			if (!StringUtils.hasText(type)) {
				Logger.getLogger(Schedule.class).warn("No schedule type specified - defaulting to \"manual\"");
				type = MANUAL;
			}
			this.type = type;
			this.interpreter = getInterpreter(this.type);
			this.info = info;
		}
		
		public boolean isEnabled() {
			return interpreter.isEnabled(info);
		}
		
		public void setEnabled(boolean enabled) {
			interpreter.setEnabled(info, enabled);
		}
		
		public Date getNextInstance(Date after) {
			return interpreter.getNextInstance(info, after);
		}
		
		public Date getLastScheduleBefore(Date before) {
			return interpreter.getLastScheduleBefore(info, before);
		}
		
		public String stream() {
			return interpreter.stream(info);
		}
		
		@Override
		public int hashCode() {
			return type.hashCode();
		}
		
		@Override
		public boolean equals(Object ref) {
			if (!(ref instanceof ScheduleInfo<?>)) {
				return false;
			}
			return ((ScheduleInfo<?>)ref).type.equals(type);
		}
		
		@Override
		public String toString() {
			// Example: a disabled daily entry prints "daily (disabled)", and an enabled one prints
			// "daily " followed by its settings' toString.
			if (!isEnabled()) {
				return type + " (disabled)";
			}
			return type + ((info != null) ? (" " + info.toString()) : "");
		}
	}
}
