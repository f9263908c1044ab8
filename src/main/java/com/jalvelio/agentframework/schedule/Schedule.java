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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Schedule {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Schedule.class);  
			
	public final static String XML_NODE_NAME = "schedule";
	public final static String XML_ENABLED_TAG = "enabled";	
	
	public final static String MANUAL = "manual";
	public final static String DAILY = "daily";
	public final static String ADVANCED = "advanced";
	
	/**
	 * Keys are lower-case, and the three instances here are shared by every Schedule.
	 */
	private static Map<String, ScheduleI<?>> interpreters = new HashMap<>(10);
		
	static {
		//Static representations of each type of schedule interpreter.
		interpreters.put(MANUAL, new ManualSchedule());
		interpreters.put(DAILY, new DailySchedule());
		interpreters.put(ADVANCED, new AdvancedSchedule());
	}
	
	/**
	 * The scheduleInfo property is kept private, and every access to it is synchronized on the collection itself.
	 */
	private final Set<ScheduleInfo<?>> scheduleInfo = new LinkedHashSet<Schedule.ScheduleInfo<?>>(5);
	
	public Schedule(){
		//By default, create both a daily schedule and an advanced schedule.
		scheduleInfo.add(new ScheduleInfo<>(DAILY, (ScheduleI<DailyScheduleInfo>)interpreters.get(DAILY), new DailyScheduleInfo()));
		scheduleInfo.add(new ScheduleInfo<>(ADVANCED, (ScheduleI<AdvancedScheduleInfo>)interpreters.get(ADVANCED), new AdvancedScheduleInfo()));
	}
	
	public boolean isEnabled(String schedulerType) {
		if(schedulerType == null){
			return false;
		} else {
			synchronized (scheduleInfo) {
				for(ScheduleInfo<?> info : scheduleInfo){
					// Matching ignores case here, unlike the getters for the daily and advanced
					// schedules below.
					if(info.type.equalsIgnoreCase(schedulerType)){
						return info.isEnabled();
					}
				}
			}
			return false;
		}
	}
	
	public void setEnabled(String schedulerType, boolean enabled){
		if(schedulerType == null){
			return;
		} else {
			synchronized (scheduleInfo) {
				for(ScheduleInfo<?> info : scheduleInfo){
					if(info.type.equalsIgnoreCase(schedulerType)){
						info.setEnabled(enabled);
					}
				}
			}
		}
	}
	
	public String stream(String schedulerType) {
		if(schedulerType == null){
			return "";
		} else {
			synchronized (scheduleInfo) {
				for(ScheduleInfo<?> info : scheduleInfo){
					if(info.type.equalsIgnoreCase(schedulerType)){
						return info.stream();
					}
				}
			}
			return "";
		}
	}
	
	public void parse(String schedulerType, String schedule) {
		if(schedulerType == null){
			return;
		} else {
			ScheduleI<Object> interpreter = getInterpreter(schedulerType);
			if(interpreter != null){
				// Blank text stores the entry disabled.
				boolean enabled = StringUtils.hasText(schedule);
				ScheduleInfo<Object> info = new ScheduleInfo<Object>(schedulerType , interpreter, schedule);
				info.setEnabled(enabled);
				synchronized (scheduleInfo) {
					// Equality is by type alone and Set.add never replaces an equal entry, so any
					// existing entry of this type, for example the constructor's daily or advanced
					// default, is removed first.
					scheduleInfo.remove(info);
					scheduleInfo.add(info);
				}
			}
		}
	}
	
	/**
	 * Retrieves the ADVANCED schedule info as it appears in configuration.
	 * 
	 * This call is safe, and will never return null. If no ADVANCED schedule is currently configured, 
	 * then this method will still return an AdvancedScheduleInfo instance, just w/ default values in it.
	 */
	public AdvancedScheduleInfo getAdvancedSchedule(){
		synchronized (scheduleInfo) {
			for(ScheduleInfo<?> sched : scheduleInfo){
				if(sched.type.equals(ADVANCED)){
					if(sched.info instanceof AdvancedScheduleInfo){
						return (AdvancedScheduleInfo)sched.info;
					} else {
						LOGGER.error("Schedule("+ADVANCED+").info is expected to be an instanceof " + AdvancedScheduleInfo.class);
					}
				}
			}
		}
		// The default instance returned here is not stored, so changes to it are lost unless it is
		// passed to setAdvancedSchedule.
		return new AdvancedScheduleInfo(); 
	}
	
	/**
	 * Sets the advanced schedule, replacing any existing one.
	 */
	public void setAdvancedSchedule(AdvancedScheduleInfo schedule){
		synchronized (scheduleInfo) {
			for(Iterator<ScheduleInfo<?>> iterator = scheduleInfo.iterator(); iterator.hasNext(); ){
				ScheduleInfo<?> info = iterator.next();
				if(info.type.equals(ADVANCED)){
					iterator.remove();
					break;
				}
			}
			ScheduleInfo<?> info = new ScheduleInfo<AdvancedScheduleInfo>(ADVANCED, (ScheduleI<AdvancedScheduleInfo>)interpreters.get(ADVANCED), schedule);
			scheduleInfo.add(info);
		}
	}
	
	/**
	 * Retrieves the DAILY schedule info as it appears in configuration.
	 * 
	 * This call is safe, and will never return null. If no DAILY schedule is currently configured, then
	 * this method will still return an DailyScheduleInfo instance, just w/ default values in it.
	 */
	public DailyScheduleInfo getDailySchedule(){
		synchronized (scheduleInfo) {
			for(ScheduleInfo<?> sched : scheduleInfo){
				if(sched.type.equals(DAILY)){
					if(sched.info instanceof DailyScheduleInfo){
						return (DailyScheduleInfo)sched.info;
					} else {
						LOGGER.error("Schedule("+DAILY+").info is expected to be an instanceof " + DailyScheduleInfo.class);
					}
				}
			}
		}
		// The default instance returned here is not stored, so changes made to it are not kept.
		return new DailyScheduleInfo();
	}	
	
	/**
	 * This never returns null: an unknown type is logged and gets a new ManualSchedule.
	 */
	private static <T> ScheduleI<T> getInterpreter(String type){
		if(type == null){
			throw new IllegalArgumentException("Type of schedule must be specified");
		} else {
			ScheduleI<?> result = interpreters.get(type.trim().toLowerCase());
			if(result != null){
				return (ScheduleI<T>)result;
			} else {
				LOGGER.warn("No interpreter found for schedule type \"" + type + "\". Defaulting to " + ManualSchedule.class.getSimpleName());
				return (ScheduleI<T>)new ManualSchedule();
			}
		}
	}
	
	/**
	 * Returns the next instance in which this schedule should execute after the reference date passed in.<br> 
	 * 
	 * @param after reference date
	 * @return The next time this schedule should begin executing, after this (reference) date, if any, null otherwise.
	 */
	public Date getNextInstance(Date after){
		synchronized (scheduleInfo) {
			if(scheduleInfo.size() == 0){
				return null;
			}				
			//Retrieve a list containing the nearest instance of each enabled schedule.
			List<Date> times = new ArrayList<Date>(scheduleInfo.size());
			for(ScheduleInfo<?> next : scheduleInfo){
				if(!next.isEnabled()){
					continue;
				}
				Date time = next.getNextInstance(after);
				if(time != null){
					times.add(time);
				}
			}
			if(times.size() == 0){
				return null;
			} else {
				//Sort the times in ascending order, and pick the nearest date that is after our reference date.
				Collections.sort(times);
				// Interpreters may return a time that is not strictly after the reference. Sorting
				// ascending and skipping those picks the earliest later time: for 09:00, 09:00 and
				// 17:00 at reference 09:00 this gives 17:00.
				for(Date t : times){
					if(t.after(after)){
						return t;
					}
				}
			}
			return null;			
		}
	}
	
	public Date lastScheduleTime(Date time){
		Date lastScheduleTime = null;
		
		synchronized (scheduleInfo) {
			for(ScheduleInfo<?> s : scheduleInfo){
				if(s.isEnabled()){
					Date last = s.getLastScheduleBefore(time);
					// This keeps the latest previous run among enabled entries, or null if none
					// reports one.
					if(last != null && (lastScheduleTime == null || lastScheduleTime.before(last))){
						lastScheduleTime = last;
					}
				}
			}
		}
		return lastScheduleTime;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		synchronized (scheduleInfo) {
			for(ScheduleInfo<?> sched : scheduleInfo){
				if(!sched.isEnabled() ){
					continue;
				} else {
					String desc = sched.toString();
					if(!StringUtils.hasText(desc)){
						continue;
					} else {
						if(result.length() > 0){
							result.append("\r\n");
						}
						result.append(desc);
					}
				}
			}
		}
		// When no enabled entry gives a description, the result is "manual" rather than an empty
		// string.
		return result.length() > 0 ? result.toString() : MANUAL;
	}
	
	private static void interpret(Element element, Set<ScheduleInfo<?>> result){
		String name = element.getNodeName();
		if(!StringUtils.hasText(name)){
			return;
		} else if (name.equalsIgnoreCase(XML_NODE_NAME)){
			//The element represents an aggregation of schedule methods. Grab them each,
			//and interpret them separately.
			NodeList children = element.getChildNodes();
			if(children != null){
				for(int i = 0; i < children.getLength(); i++){
					Node child = children.item(i);
					if(child instanceof Element){
						interpret((Element)child, result);
					}
				}
			}
			return;
		} else {
			ScheduleI<Object> interpreter = getInterpreter(name = name.toLowerCase().trim());
			if(interpreter != null){
				//Determine if the schedule type is enabled via attributes.
				String tmp = element.getAttribute(XML_ENABLED_TAG);
				// A missing or empty enabled attribute means enabled, so enabled="false" is the
				// only way to store a disabled entry.
				Boolean enabled =!StringUtils.hasText(tmp) || Cast.toBoolean(tmp);
				
				//Create the ScheduleInfo object for this type of schedule.
				ScheduleInfo<Object> info = new ScheduleInfo<Object>(name, interpreter, element.getTextContent());
				info.setEnabled(enabled);
				result.add(info);
			}
		}
	}
	
	public static Schedule getInstance(Element element){
		Schedule result = new Schedule();
		if(element == null){
			//If no schedule is specified, we will create a manual schedule instance.
			result.scheduleInfo.add(new ScheduleInfo<>(MANUAL, new ManualSchedule(), ""));
			return result;
		} else {
			//Otherwise, we use the element as our guide. Each child node will represent a different type of schedule.
			result.scheduleInfo.clear();
			interpret(element, result.scheduleInfo);
			return result;
		}
	
	}
	
	/**
	 * Creates an instance of a Schedule from the daily and advanced schedules held in user settings.
	 */
	public static Schedule getUpgradeInstance(){
		Schedule result = new Schedule();
		
		//Replace the default daily schedule with the one from user settings.
		DailySchedule daily = new DailySchedule();
		ScheduleInfo<?> dailyInfo = new ScheduleInfo<>(DAILY, daily, daily.parseUserSettings());
		// Set.add never replaces an equal entry, so the default daily entry must be removed first
		// or the user-settings one would be dropped.
		result.scheduleInfo.remove(dailyInfo);
		result.scheduleInfo.add(dailyInfo);
		
		//Load the advanced schedule from user settings.
		AdvancedScheduleInfo advancedInfo = result.getAdvancedSchedule();
		advancedInfo.parseFromUserSettings();
		
		return result;
	}
	
	/**
	 * Creates and returns an Xml element describing this schedule.
	 * 
	 * <schedule>
	 * 	<daily enabled="true/false">date/time interpreted by the daily schedule</daily>
	 *  <advanced enabled="true/false">advanced schedule definition</advanced>
	 *  <some other type enabled="true/false">Undefined</some other type>
	 * </schedule>
	 */
	public Element createXmlElement(Document document){
		if(document == null){
			throw new IllegalArgumentException("Document parameter must be specified");
		} else {
			Element result = document.createElement(XML_NODE_NAME);
			
			synchronized (scheduleInfo) {
				for(ScheduleInfo<?> info : scheduleInfo){
					if(info == null){
						continue;
					} else {
						// The stored type becomes the element name, so it must be a legal XML
						// name, or createElement throws a DOMException.
						Element el = document.createElement(info.type);
						// The enabled attribute is always written, which lets interpret restore
						// the same state on reload.
						el.setAttribute(XML_ENABLED_TAG, Boolean.toString(info.isEnabled()));
						el.setTextContent(info.stream());
						result.appendChild(el);
					}
				}					
			} 
			return result;
		}
	}
	
	public static Schedule parse(String text) throws ParseException{
		// Null or blank text yields null, not an empty Schedule.
		if(!StringUtils.hasText(text)){
			return null;
		} else {
			StringReader reader = new StringReader(text);
			try {
				InputSource in = new InputSource(new StringReader(text));
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Documents that contain a DOCTYPE are rejected, and the SAXException surfaces as
				// a ParseException with offset 0.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = factory.newDocumentBuilder().parse(in);
				Element root = document.getDocumentElement();									
				return Schedule.getInstance(root);
			} catch (SAXException e) {
				throw new ParseException("Invalid  schedule: " + e.getMessage(), 0);
			} catch(IOException|ParserConfigurationException e){
				throw new ParseException(e.getMessage(), 0);
			} finally {
				reader.close();
			}						
		}
	}
	
	public String stream(){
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
				// Closing a StringWriter has no effect on its contents, so toString still returns
				// the output.
				writer.close();
			}
			return writer.toString();
		} catch (IOException e) {
			LOGGER.error("Error serializing schedule.", e);
			return "";
		} catch (ParserConfigurationException e) {
			LOGGER.error("Error serializing schedule.", e);
			return "";
		}
	}
	
	private static class ScheduleInfo<T>{
		public final String type;
		public final ScheduleI<T> interpreter;
		public final T info;
		
		/**
		 * The type is trimmed and lower-cased here, which keeps it matching the registry keys and
		 * the equals checks in getAdvancedSchedule and getDailySchedule.
		 */
		public ScheduleInfo(String type, ScheduleI<T> interpreter, String definition){
			if(!StringUtils.hasText(type)){
				LOGGER.warn("No schedule type specified - defaulting to \""+MANUAL+"\"");
				type = MANUAL;
			}
			this.type = type != null ? type.trim().toLowerCase() : "";
			// The interpreter always comes from the registry for the type, not from the argument,
			// so an unknown type ends up with a manual interpreter.
			this.interpreter = getInterpreter(this.type);
			this.info = this.interpreter.parse(definition);						
		}
		
		public ScheduleInfo(String type, ScheduleI<T> interpreter, T info){
			if(!StringUtils.hasText(type)){
				LOGGER.warn("No schedule type specified - defaulting to \""+MANUAL+"\"");
				type = MANUAL;
			}
			this.type = type;
			this.interpreter = getInterpreter(this.type);
			this.info = info;						
		}		
		
		public boolean isEnabled(){
			return this.interpreter.isEnabled(info);
		}
		
		public void setEnabled(boolean enabled){
			this.interpreter.setEnabled(info, enabled);
		}
		
		public Date getNextInstance(Date after){
			return this.interpreter.getNextInstance(info, after);
		}
		
		public Date getLastScheduleBefore(Date before){
			return interpreter.getLastScheduleBefore(info, before);
		}
		public String stream(){
			return this.interpreter.stream(info);
		}
		
		/**
		 * Equality and hash use only the lower-cased type, so the set holds at most one entry per
		 * type, and adding a second entry of the same type leaves the existing one in place.
		 */
		@Override
		public int hashCode() {
			return this.type.hashCode();
		}
		@Override
		public boolean equals(Object ref) {
			if(!(ref instanceof Schedule.ScheduleInfo<?>)){
				return false;
			}
			return((Schedule.ScheduleInfo<?>)ref).type.equals(this.type);
		}
		@Override
		public String toString() {
			if(!this.isEnabled()){
				return type + " (disabled)";
			} else {
				return type + (info != null ?  (" " + info.toString()) : ""); 
			}
		}
	}
}
