package com.solvodor.job.task.report;

import com.cognos.developer.schemas.bibus._3.Account;
import com.cognos.developer.schemas.bibus._3.AddOptions;
import com.cognos.developer.schemas.bibus._3.AuthoredReport;
import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BaseClassArrayProp;
import com.cognos.developer.schemas.bibus._3.BooleanProp;
import com.cognos.developer.schemas.bibus._3.CognosReportNetPortType;
import com.cognos.developer.schemas.bibus._3.CognosReportNetServiceLocator;
import com.cognos.developer.schemas.bibus._3.Credential;
import com.cognos.developer.schemas.bibus._3.MultilingualToken;
import com.cognos.developer.schemas.bibus._3.NmtokenProp;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.ReportSaveAsEnum;
import com.cognos.developer.schemas.bibus._3.RunOption;
import com.cognos.developer.schemas.bibus._3.RunOptionArrayProp;
import com.cognos.developer.schemas.bibus._3.RunOptionBoolean;
import com.cognos.developer.schemas.bibus._3.RunOptionEnum;
import com.cognos.developer.schemas.bibus._3.RunOptionSaveAs;
import com.cognos.developer.schemas.bibus._3.RunOptionStringArray;
import com.cognos.developer.schemas.bibus._3.Schedule;
import com.cognos.developer.schemas.bibus._3.Sort;
import com.cognos.developer.schemas.bibus._3.StringProp;
import com.cognos.developer.schemas.bibus._3.UpdateActionEnum;

import java.net.URL;

/**
 * Creates or corrects an event-triggered schedule on a report, and raises the event through the
 * content store.
 */
public class EventDrivenSchedule   {
	private CognosReportNetPortType oCrn;
	private CognosReportNetServiceLocator service;

	/**
	 * The endpoint is the system property cognos.endpoint (by default a local URL). If the port
	 * cannot be created, oCrn stays null, and every later call
	 * fails inside its own catch and only prints the exception.
	 */
	public EventDrivenSchedule()
	{
		//	Create a service and a port to the Cognos Report Service
		String endpoint = System.getProperty("cognos.endpoint", "http://localhost/crn/cgi-bin/cognos.cgi");
		service = new  CognosReportNetServiceLocator();
		try
		{
			oCrn = service.getCognosReportNetPort(new URL(endpoint));
		}
		catch(Exception e)
		{
			System.out.println(e);
		}

	}
	//Raise the event specified in seventName
	public void triggerEvent (String seventName, String sreportPath)
	{
		//	Specify the desired properties for query
		PropEnum[] props = { PropEnum.defaultName, PropEnum.searchPath, PropEnum.triggerName,
				PropEnum.triggerDescription, PropEnum.active, PropEnum.type};
		try
		{
			// Query the content store for the schedule of the specified report
			BaseClass[] bcSchedule = oCrn.query(sreportPath+"//schedule", props, new Sort[0], new QueryOptions());
			Schedule oSchedule = (Schedule)bcSchedule[0];
			if(!oSchedule.getActive().isValue())
			{
				BooleanProp isActive = new BooleanProp();
				isActive.setValue(true);
				oSchedule.setActive(isActive);
				oCrn.update(new BaseClass[]{oSchedule});	// 启用状态写回服务器
			}
			// The returned value is only printed.
			int result = oCrn.trigger(seventName);
			System.out.println(result);
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}

	public void addTriggerEvent (String seventName, String sreportPath)
	{

		PropEnum[] props = { PropEnum.defaultName, PropEnum.searchPath, PropEnum.triggerName,
				PropEnum.triggerDescription, PropEnum.active, PropEnum.type};

		try
		{
			//Query the content store for the existence of a valid existing schedule
			BaseClass[] bcSchedule = oCrn.query(sreportPath+"//schedule", props, new Sort[0], new QueryOptions());
			// A null result does nothing, and an empty one leads to a new schedule. Otherwise the
			// first schedule found is corrected in place.
			if( bcSchedule != null)
			{
				if(bcSchedule.length <= 0)
				{
					//A valid existing schedule was NOT found
					//Update the report with the new trigger name
					BaseClass[] bc = oCrn.query(sreportPath, props, new Sort[0], new QueryOptions());
					AuthoredReport oreport = (AuthoredReport)bc[0];
					StringProp sp = new StringProp();
					sp.setValue(seventName);
					// The report itself is given the trigger name before the schedule is built.
					oreport.setTriggerName(sp);
					bc = oCrn.update(new BaseClass[]{oreport});

					//Create a schedule and set the required properties (trigger,active,triggerName)
					Schedule oSchedule = new Schedule();
					RunOptionArrayProp roap = new RunOptionArrayProp();
					// Three run options are set: no prompting, HTML output, and saving as a report
					// view.
					RunOption[] ro = new RunOption[3];
					RunOptionBoolean prompt = new RunOptionBoolean();
					prompt.setName(RunOptionEnum.prompt);
					prompt.setValue(false);
					ro[0] = prompt;
					RunOptionStringArray format = new RunOptionStringArray();
					format.setName(RunOptionEnum.outputFormat);
					format.setValue(new String[]{"HTML"});
					ro[1] = format;
					RunOptionSaveAs saveAs = new RunOptionSaveAs();
					MultilingualToken[] obj = new MultilingualToken[1];
					// The view is saved under the part of the path before the first "/report". For
					// the path in main, that is "/content/package[@name='GO Sales and
					// Retailers']/folder[@name='Documentation Report Samples']". A path without
					// "/report" throws, and no schedule is added.
					String spackagePath = sreportPath.substring(0, sreportPath.indexOf("/report"));
					obj[0] = new MultilingualToken();
					obj[0].setLocale("en-us");
					obj[0].setValue("View of Report " );
					saveAs.setName(RunOptionEnum.saveAs);
					saveAs.setObjectClass(ReportSaveAsEnum.reportView);
					saveAs.setObjectName(obj);
					saveAs.setParentSearchPath(spackagePath);
					ro[2] = saveAs;
					roap.setValue(ro);
					oSchedule.setRunOptions(roap);
					// "~" is the account of the current session. The schedule's credential points
					// at that account's credential named "Credential".
					bc = oCrn.query("~",props, new Sort[0],  new QueryOptions());
					Account logonInfo = (Account)bc[0];
					BaseClassArrayProp credentials = new BaseClassArrayProp();
					Credential crd = new Credential();
					StringProp crdPath = new StringProp();
					crdPath.setValue(logonInfo.getSearchPath().getValue() + "/credential[@name='Credential']");
					crd.setSearchPath(crdPath);
					oSchedule.setCredential(credentials);
					oSchedule.getCredential().setValue( new BaseClass[]{crd});
					NmtokenProp nmtprop = new NmtokenProp();
					nmtprop.setValue("trigger");
					oSchedule.setType(nmtprop);
					StringProp striggerName = new StringProp();
					striggerName.setValue(seventName);
					oSchedule.setTriggerName(striggerName);
					BooleanProp isActive = new BooleanProp();
					isActive.setValue(true);
					oSchedule.setActive(isActive);

					//Add the Schedule to the report
					AddOptions ao = new AddOptions();
					ao.setUpdateAction(UpdateActionEnum.replace);
					BaseClass[] newBc = oCrn.add(sreportPath, new BaseClass[]{oSchedule}, ao);
					if(newBc != null)
					{
						System.out.println("Scheduler Created");
					}
					else
					{
						System.out.println("Scheduler NOT Created");
					}
				}
				else
				{
					//A valid schedule was found. Make sure it is valid and update it as needed
					Schedule oSchedule = (Schedule)bcSchedule[0];

					BaseClass[] bc;
					// Only the trigger name, the type and the active flag are checked. The update
					// is sent only when one of them differed, and the first returned default name
					// is printed.
					boolean toUpdate = false;

					//Check to see if the trigger name is correct
					if(oSchedule.getTriggerName().getValue().compareTo(seventName) != 0)
					{
						StringProp striggerName = new StringProp();
						striggerName.setValue(seventName);
						oSchedule.setTriggerName(striggerName);
						toUpdate = true;
					}

					//Check to see if the schedule is of type "trigger"
					if(oSchedule.getType().getValue().compareTo("trigger") != 0)
					{
						NmtokenProp nmtprop = new NmtokenProp();
						nmtprop.setValue("trigger");
						oSchedule.setType(nmtprop);
						toUpdate = true;
					}

					//Check to see if the trigger is active
					if(!oSchedule.getActive().isValue())
					{
						BooleanProp isActive = new BooleanProp();
						isActive.setValue(true);
						oSchedule.setActive(isActive);
						toUpdate = true;
					}
					//If any of the above properties were not correct, update the schedule object so it is correct
					if(toUpdate)
					{
						bc = oCrn.update(new BaseClass[]{oSchedule});
						System.out.println(bc[0].getDefaultName().getValue());
					}
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}

	public static void main(String[] args) {
		String  sreportPath2= "/content/package[@name='GO Sales and Retailers']/folder[@name='Documentation Report Samples']/report[@name='Add Color']";
		EventDrivenSchedule oEDS = new EventDrivenSchedule();
		// The trigger schedule is set up first, so the event raised next has a schedule to fire.
		oEDS.addTriggerEvent("newEvent", sreportPath2);
		oEDS.triggerEvent("newEvent", sreportPath2);
	}
}
