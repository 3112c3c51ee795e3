package com.cognos.developer.schemas.bibus._3;

import java.util.Calendar;

/** Stand-in for the Cognos 8 SDK class Schedule (see README, Cognos report jobs). */
public class Schedule extends BaseClass {
	BooleanProp active;
	BaseClassArrayProp credential;
	RunOptionArrayProp runOptions;
	StringProp triggerName;
	/** trigger, daily, weekly, monthlyAbsolute, monthlyRelative, yearlyAbsolute, yearlyRelative */
	NmtokenProp type;
	NmtokenProp dailyPeriod;
	Integer everyNPeriods;
	Integer weeklyDay;
	String monthlyDay;
	String relativeWeek;
	String relativeDay;
	String yearlyMonth;
	Calendar startDate;
	Calendar endDate;
	NmtokenProp endType;
	ParameterValue[] parameters;

	public BooleanProp getActive() { return active; }
	public void setActive(BooleanProp active) { this.active = active; }
	public BaseClassArrayProp getCredential() { return credential; }
	public void setCredential(BaseClassArrayProp credential) { this.credential = credential; }
	/**
	 * Several properties, runOptions and dailyPeriod among them, have a setter but no getter in
	 * this stub, so they can be set but not read back, unlike the SDK's generated bean, which has
	 * a getter for each property.
	 */
	public void setRunOptions(RunOptionArrayProp runOptions) { this.runOptions = runOptions; }
	public StringProp getTriggerName() { return triggerName; }
	public void setTriggerName(StringProp triggerName) { this.triggerName = triggerName; }
	public NmtokenProp getType() { return type; }
	public void setType(NmtokenProp type) { this.type = type; }
	public void setDailyPeriod(NmtokenProp dailyPeriod) { this.dailyPeriod = dailyPeriod; }
	public void setEveryNPeriods(Integer everyNPeriods) { this.everyNPeriods = everyNPeriods; }
	public void setWeeklyDay(Integer weeklyDay) { this.weeklyDay = weeklyDay; }
	public void setMonthlyDay(String monthlyDay) { this.monthlyDay = monthlyDay; }
	public void setRelativeWeek(String relativeWeek) { this.relativeWeek = relativeWeek; }
	public void setRelativeDay(String relativeDay) { this.relativeDay = relativeDay; }
	public void setYearlyMonth(String yearlyMonth) { this.yearlyMonth = yearlyMonth; }
	public Calendar getStartDate() { return startDate; }
	public void setStartDate(Calendar startDate) { this.startDate = startDate; }
	public Calendar getEndDate() { return endDate; }
	public void setEndDate(Calendar endDate) { this.endDate = endDate; }
	public void setEndType(NmtokenProp endType) { this.endType = endType; }
	public ParameterValue[] getParameters() { return parameters; }
	public void setParameters(ParameterValue[] parameters) { this.parameters = parameters; }
}
