/*
 * Holds one task event's process, assignment and activity values, with Lombok's @Data generating
 * the field accessors, equals, hashCode and toString. Both constructors fill every field except
 * calendarUsername, which stays null until its setter runs. The date getters derive their values
 * from actStartTimes, and getHistoryKey derives its value from assgIds.
 */
package com.talrarex.util;

import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;

import java.util.Date;

import lombok.Data;

import org.apache.log4j.Logger;

@Data
public class EventsData {

	public static Logger log = Logger.getLogger(EventsData.class);

	private String taskType;
	private String procDefName;
	private String actDefName;
	private String procDefId;
	private String procIds;
	private String assgIds;
	private String procNames;
	private String procDescrs;
	private String actNames;
	private String sColor;
	private String calendarUsername;
	private long actStartTimes;
	private String redirect;

	public EventsData(String taskType, String procDefId, String actDefName, String procDefName, String procIds, String assgIds, String procNames, String procDescrs, String actNames,
			long actStartTimes, String sColor) {
		// Supplies ShowCalendar.do as the redirect when none is given.
		this(taskType, procDefId, actDefName, procDefName, procIds, assgIds, procNames, procDescrs, actNames, actStartTimes, sColor, "ShowCalendar.do");
	}

	public EventsData(String taskType, String procDefId, String actDefName, String procDefName, String procIds, String assgIds, String procNames, String procDescrs, String actNames,
			long actStartTimes, String sColor, String redirect) {
		super();
		this.taskType = taskType;
		this.procDefId = procDefId;
		this.actDefName = actDefName;
		this.procDefName = procDefName;
		this.procIds = procIds;
		this.assgIds = assgIds;
		this.procNames = procNames;
		this.procDescrs = procDescrs;
		this.actNames = actNames;
		this.actStartTimes = actStartTimes;
		this.sColor = sColor;
		this.redirect = redirect;
	}

	public String getYear() {
		// actStartTimes is read as epoch milliseconds in the JVM's default time zone, so year,
		// month and day depend on that zone.
		Date date = new Date(actStartTimes);
		// Date.getYear counts from 1900.
		return "" + (1900 + date.getYear());
	}

	public String getMonth() {
		Date date = new Date(actStartTimes);
		// Date.getMonth is zero-based: January gives 0, returned as 1.
		return "" + (1 + date.getMonth());
	}

	public String getDay() {
		Date date = new Date(actStartTimes);
		return "" + date.getDate();
	}

	public String getHistoryKey() {
		try{
			ShaKey shaKey = SpringContext.getBean(ShaKey.class);
			return shaKey.get(this.assgIds);
		}catch(Exception e){
			return "";
		}
	}
}
