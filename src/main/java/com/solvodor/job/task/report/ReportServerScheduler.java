/*
 * Builds a Cognos Schedule from plain arguments and adds it under a report's search path, using
 * the content manager port of the ReportServerConnect. setConnection must be called with a
 * connected ReportServerConnect before setSchedule. The method logs on when a user is given, maps
 * the period choice to a type string, gathers the non-blank run options, converts the parameter
 * map, and attaches the current account's credential before calling add. Success means add
 * returned exactly one object.
 */
package com.solvodor.job.task.report;

import com.cognos.developer.schemas.bibus._3.Account;
import com.cognos.developer.schemas.bibus._3.AddOptions;
import com.cognos.developer.schemas.bibus._3.AddressSMTP;
import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BaseClassArrayProp;
import com.cognos.developer.schemas.bibus._3.BooleanProp;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_Port;
import com.cognos.developer.schemas.bibus._3.Credential;
import com.cognos.developer.schemas.bibus._3.NmtokenProp;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.ParmValueItem;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.RunOption;
import com.cognos.developer.schemas.bibus._3.RunOptionArrayProp;
import com.cognos.developer.schemas.bibus._3.RunOptionEnum;
import com.cognos.developer.schemas.bibus._3.RunOptionStringArray;
import com.cognos.developer.schemas.bibus._3.Schedule;
import com.cognos.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.SimpleParmValueItem;
import com.cognos.developer.schemas.bibus._3.Sort;
import com.cognos.developer.schemas.bibus._3.StringProp;
import com.cognos.developer.schemas.bibus._3.UpdateActionEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 在Cognos报表下建立调度作业
 */
public class ReportServerScheduler {
	private ReportServerConnect connection;

	public void setConnection(ReportServerConnect connection) {
		this.connection = connection;
	}

	/**
	 * 由参数建立调度（周期、输出格式与方向、纸张、投递方式、参数、凭证），加到报表之下（同名调度被替换）。
	 * dailyMonthlyYearly: ByDay（每runFreq个runPeriod：minute/hour/day）、ByWeek（每周weekDay，0=周日）、
	 * ByMonth、ByYear（startMonth月）；后两者有monthlyStartDate时按该日，否则按relativeWeekValue的relativeDayValue。
	 * delivery: saveas（保存到saveAsName）或printer（打印机printerName）；emails不投递（AddressSMTP不带地址）。
	 */
	public boolean setSchedule(String report, String outFormat, String pageOrientation, String paper, String delivery,
			String printerName, String saveAsName, AddressSMTP[] emails, int weekDay, String monthlyStartDate,
			String startMonth, String relativeWeekValue, String relativeDayValue, String runPeriod, String runFreq,
			String dailyMonthlyYearly, GregorianCalendar startTime, GregorianCalendar endTime, String endOnTime,
			String nameSpace, String user, String password, Map parameters) throws Exception {
		ContentManagerService_Port cm = connection.getCMService();
		// A blank user skips logon and uses whatever session the port already has. A failed logon
		// returns false before any schedule is built.
		if (StringUtils.isNotBlank(user) && !new Logon().logon(cm, nameSpace, user, password)) {
			return false;
		}
		Schedule schedule = new Schedule();
		String type;
		// The type string is built from the choice: ByDay gives daily, ByWeek gives weekly,
		// ByMonth with monthlyStartDate gives monthlyAbsolute, and ByYear without it gives
		// yearlyRelative.
		if ("ByDay".equals(dailyMonthlyYearly)) {
			type = "daily";
			schedule.setDailyPeriod(nmtoken(runPeriod));
		} else if ("ByWeek".equals(dailyMonthlyYearly)) {
			type = "weekly";
			schedule.setWeeklyDay(new Integer(weekDay));
		} else if ("ByMonth".equals(dailyMonthlyYearly) || "ByYear".equals(dailyMonthlyYearly)) {
			type = "ByMonth".equals(dailyMonthlyYearly) ? "monthly" : "yearly";
			if ("yearly".equals(type)) {
				schedule.setYearlyMonth(startMonth);
			}
			if (StringUtils.isNotBlank(monthlyStartDate)) {
				type += "Absolute";
				schedule.setMonthlyDay(monthlyStartDate);
			} else {
				type += "Relative";
				schedule.setRelativeWeek(relativeWeekValue);
				schedule.setRelativeDay(relativeDayValue);
			}
		} else {
			throw new IllegalArgumentException("dailyMonthlyYearly must be ByDay, ByWeek, ByMonth or ByYear: " + dailyMonthlyYearly);
		}
		schedule.setType(nmtoken(type));
		// runFreq must be a decimal integer string. A null or a value such as "2x" throws
		// NumberFormatException, after any logon has already happened.
		schedule.setEveryNPeriods(Integer.valueOf(runFreq));
		schedule.setStartDate(startTime);
		schedule.setEndDate(endTime);
		schedule.setEndType(nmtoken(endOnTime));

		List options = new ArrayList();
		options.add(option(RunOptionEnum.outputFormat, outFormat));
		options.add(option(RunOptionEnum.outputPageOrientation, pageOrientation));
		options.add(option(RunOptionEnum.outputPageDefinition, paper));
		// Any delivery other than printer, including null, sends saveAsName as the output
		// location.
		if ("printer".equals(delivery)) {
			options.add(option(RunOptionEnum.printer, printerName));
		} else {
			options.add(option(RunOptionEnum.outputLocation, saveAsName));
		}
		// option returns null for blank values, so removing nulls leaves, for example, a blank
		// paper out of the array entirely.
		options.removeAll(Collections.singleton(null));
		RunOptionArrayProp runOptions = new RunOptionArrayProp();
		runOptions.setValue((RunOption[]) options.toArray(new RunOption[options.size()]));
		schedule.setRunOptions(runOptions);
		schedule.setParameters(parameterValues(parameters));

		// 以当前会话的账户凭证运行
		Account account = (Account) cm.query(new SearchPathMultipleObject("~"), new PropEnum[] { PropEnum.searchPath },
				new Sort[0], new QueryOptions())[0];
		Credential credential = new Credential();
		StringProp path = new StringProp();
		// The credential path is the account path plus a fixed suffix: an account path P gives
		// P/credential[@name='Credential'].
		path.setValue(account.getSearchPath().getValue() + "/credential[@name='Credential']");
		credential.setSearchPath(path);
		BaseClassArrayProp credentials = new BaseClassArrayProp();
		credentials.setValue(new BaseClass[] { credential });
		schedule.setCredential(credentials);
		BooleanProp active = new BooleanProp();
		active.setValue(true);
		schedule.setActive(active);

		AddOptions addOptions = new AddOptions();
		addOptions.setUpdateAction(UpdateActionEnum.replace);
		BaseClass[] added = cm.add(new SearchPathSingleObject(report), new BaseClass[] { schedule }, addOptions);
		return added != null && added.length == 1;
	}

	private static NmtokenProp nmtoken(String value) {
		NmtokenProp prop = new NmtokenProp();
		prop.setValue(value);
		return prop;
	}

	/** 空值不设选项 */
	private static RunOption option(RunOptionEnum name, String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		RunOptionStringArray option = new RunOptionStringArray();
		option.setName(name);
		option.setValue(new String[] { value });
		return option;
	}

	/** 参数值：字符串，或 {useValue, displayValue} 的Map，或这种Map的List（多选） */
	private static ParameterValue[] parameterValues(Map parameters) {
		// There is one slot per map entry, filled in entry-set order. A null parameters map throws
		// NullPointerException.
		ParameterValue[] values = new ParameterValue[parameters.size()];
		Iterator it = parameters.entrySet().iterator();
		for (int i = 0; it.hasNext(); i++) {
			Map.Entry e = (Map.Entry) it.next();
			// Each value becomes a list of maps. A List is used as it is, a Map becomes a
			// one-element list, and anything else becomes {useValue: String.valueOf(value)}. For
			// 42 that gives one item whose use and display are both "42".
			List list = e.getValue() instanceof List ? (List) e.getValue()
					: Collections.singletonList(e.getValue() instanceof Map ? e.getValue()
							: Collections.singletonMap("useValue", String.valueOf(e.getValue())));
			ParmValueItem[] items = new ParmValueItem[list.size()];
			for (int j = 0; j < items.length; j++) {
				// List elements must be Maps, or the cast throws ClassCastException.
				Map v = (Map) list.get(j);
				SimpleParmValueItem item = new SimpleParmValueItem();
				item.setUse((String) v.get("useValue"));
				// display falls back to useValue when displayValue is missing or null.
				item.setDisplay((String) (v.get("displayValue") == null ? v.get("useValue") : v.get("displayValue")));
				items[j] = item;
			}
			values[i] = new ParameterValue();
			values[i].setName((String) e.getKey());
			values[i].setValue(items);
		}
		return values;
	}
}
