/*
 * Holds one report prompt field as the HTML builders read it: its label, attribute texts,
 * selectable values, event handlers and the sibling fields rendered beside it. Most members are
 * plain accessors. appendReportParameter adds siblings, and reportClone builds a copy with its own
 * lists and event map, recursing into siblings, so adding or removing entries in the copy leaves
 * the source unchanged.
 */
package com.solvodor.job.task.report.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportParameter
{
    //name of paramater
    private String paraChName;
    //english
    private String paraName;
    //value of paramete
    private String paraValue;

    /**
     * Handler attributes keyed by attribute name; the builders write each entry as key="value".
     */
    private Map events=new HashMap();
    //type of parametre
    private String paraType;
    //实现复选的String
    private String multiple;
    //requirement for input
    private String require;
    //list of 参数的值
    private List paraList=new ArrayList();
    //数据类型
    private String dataType;
    //关联参数
    private List brother=new ArrayList();
    //是否横行显示
    private boolean isLine;
    //从数据库取得时的ＳＱＬ语句
    private String convertSql;
    //所需的激活参数.
    private String parentActive;
    //生成参数引用.
    private String paramRef;
    // 提示窗口等级
    private String viewOrder;
    //参数rule验证文本框时的最小值
    private String minLimit;
    //参数rule验证文本框时的最大值
    private String maxLimit;
    //如果有html字符串，直接显示
    private String htmlContent;

    private boolean cache=false;

    public boolean isCache()
    {
        return this.cache;
    }

    public void setCache(boolean iscache)
    {
        this.cache=iscache;
    }

    public String getViewOrder()
    {
        return this.viewOrder;
    }

    public void setViewOrder(String viewOrder)
    {
        this.viewOrder=viewOrder;
    }

    /**
     * Appended verbatim into select and choice tags after the events.
     */
    public String getMultiple()
    {
        return this.multiple;
    }

    public void setMultiple(String multiple)
    {
        this.multiple=multiple;
    }

    /**
     * Label text; getHTML calls equals on it, so it must not be null, and an empty label writes no
     * label.
     */
    public String getParaChName()
    {
        return paraChName;
    }

    public void setParaChName(String inputName)
    {
        paraChName=inputName;
    }

    public String getParaName()
    {
        return paraName;
    }

    public void setParaName(String inputName)
    {
        paraName=inputName;
    }

    /**
     * Attribute text for the control; NormalControl picks its builder from the keywords select,
     * checkbox, radio or textarea within it, and for any text containing hidden, getHTML appends
     * no "</td>" and does not count the field toward colNum.
     */
    public String getParaType()
    {
        return paraType;
    }

    public void setParaType(String inputType)
    {
        paraType=inputType;
    }

    public String getParaValue()
    {
        return paraValue;
    }

    public void setParaValue(String inputValue)
    {
        paraValue=inputValue;
    }

    public String getRequire()
    {
        return require;
    }

    public void setRequire(String inputRequire)
    {
        require=inputRequire;
    }

    /**
     * Values offered by the select, checkbox and radio builders, read as ReportValue elements.
     */
    public List getParaList()
    {
        return this.paraList;
    }

    public void setParaList(List inputList)
    {
        this.paraList=inputList;
    }

    public Map getEvents()
    {
        return events;
    }

    /**
     * Stores the given map itself, so later changes made through either reference are shared.
     */
    public void setEvents(Map events)
    {
        this.events=events;
    }

    /**
     * When non-null, NormalControl returns this markup instead of building a control.
     */
    public String getHtmlContent()
    {
        return htmlContent;
    }

    public void setHtmlContent(String inputHtml)
    {
        this.htmlContent=inputHtml;
    }

    /**
     * Returns this so siblings can be chained, e.g.
     * a.appendReportParameter(b).appendReportParameter(c).
     */
    public ReportParameter appendReportParameter(ReportParameter rptpmt)
    {

        this.brother.add(rptpmt);
        return this;
    }

    /**
     * Live list; getHTML writes each sibling after the control, preceded by a non-breaking space.
     */
    public List getBrother()
    {
        return this.brother;
    }

    public String getDataType()
    {
        return this.dataType;
    }

    public void setDataType(String datatype)
    {
        this.dataType=datatype;
    }

    public String getConvertSql()
    {
        return this.convertSql;
    }

    public void setConvertSql(String convertSql)
    {
        this.convertSql=convertSql;
    }

    /**
     * True puts the field on its own full-width row after the grid in getHTML.
     */
    public boolean isLine()
    {
        return this.isLine;
    }

    public void setLine(boolean isLine)
    {
        this.isLine=isLine;
    }

    public String getParentActive()
    {
        return this.parentActive;
    }

    public void setParentActive(String active)
    {
        this.parentActive=active;
    }

    public String getParamRef()
    {
        return this.paramRef;
    }

    public void setParamRef(String paramRef)
    {
        this.paramRef=paramRef;
    }

    public String getMaxLimit()
    {
        return this.maxLimit;
    }

    public void setMaxLimit(String maxLimit)
    {
        this.maxLimit=maxLimit;
    }

    /**
     * Appended verbatim into plain inputs only.
     */
    public String getMinLimit()
    {
        return this.minLimit;
    }

    public void setMinLimit(String minLimit)
    {
        this.minLimit=minLimit;
    }

    public ReportParameter reportClone()
    {
        ReportParameter report=new ReportParameter();
        report.setCache(this.cache);
        report.setConvertSql(this.convertSql);
        report.setDataType(this.dataType);
        report.setLine(this.isLine);
        report.setViewOrder(this.viewOrder);
        report.setMultiple(this.multiple);
        report.setParaChName(this.paraChName);
        report.setParaName(this.paraName);
        report.setParaValue(this.paraValue);
        report.setParentActive(this.parentActive);
        report.setParamRef(this.paramRef);
        report.setRequire(this.require);
        report.setViewOrder(this.viewOrder);

        report.setMinLimit(this.minLimit);
        report.setMaxLimit(this.maxLimit);
        report.setHtmlContent(this.htmlContent);

        // A null paraList becomes an empty list; the ReportValue elements themselves are shared
        // with the source.
        List list=new ArrayList();
        if(this.paraList!=null)
            list.addAll(this.paraList);
        report.setParaList(list);

        List blist=new ArrayList();
        // Each sibling is cloned recursively, so no sibling may refer back to an enclosing
        // parameter, since every level clones its siblings again.
        for(int i=0;i<brother.size();i++)
        {
            ReportParameter tmprpt=(ReportParameter)this.brother.get(i);
            ReportParameter rpt=tmprpt.reportClone();
            blist.add(rpt);
        }
        Object key;
        // Entries go into the clone's own map; the keys and values themselves are shared.
        for(Iterator it=this.events.keySet().iterator();it.hasNext();)
        {
            key=it.next();
            report.getEvents().put(key,this.events.get(key));
        }
        // There is no setter for brother, so the cloned list is assigned directly.
        report.brother=blist;
        report.setParaType(this.paraType);
        return report;
    }
}
