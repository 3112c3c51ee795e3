/*
 * Turns one ReportParameter into HTML control markup by picking a builder from keywords inside its
 * paraType text: select, then checkbox or radio, then textarea, otherwise a plain input. Each
 * builder writes the parameter's name, type, events map and other attribute fields straight into
 * the tag, so those fields carry ready-made attribute text. A non-null htmlContent bypasses the
 * builders entirely.
 */
package com.solvodor.job.task.report.view;

import java.util.Iterator;
import java.util.List;

public class NormalControl extends HTMLControlBase
{
    public NormalControl()
    {
    }
    /**
     * 创建html控件
     * @param rptpm ReportParameter
     * @return String
     */
    @Override
    public String createHTMLControl (ReportParameter rptpm)
    {
        if(rptpm.getHtmlContent()!=null)
            return rptpm.getHtmlContent();
        String str="";
        String type=rptpm.getParaType();
        if (type==null)
        {
            return str;
        }
        else if (type.indexOf("select")!=-1)
        {
            // The keywords are tested in this order, so a type text containing both "select" and
            // "textarea" is built as a select.
            str=createSelect(rptpm);
        }
        else if ((type.indexOf("checkbox")!=-1)||(type.indexOf("radio")!=-1))
        {
            str=createChoice(rptpm);
        }
        else if (type.indexOf("textarea")!=-1)
        {
            str=createTextArea(rptpm);
        }
        else
        {
            str=createNormalInput(rptpm);
        }
        return str;
    }
    /**
     * 生成单选和复选控件
     * @param rpt ReportParameter
     * @return String
     */
    private static String createChoice(ReportParameter rpt)
    {
        StringBuffer sb=new StringBuffer();
        // This first input carries the name, type, events and multiple text; each value in
        // paraList then adds its own input after it.
        sb.append("<input "+rpt.getParaName()+" "+rpt.getParaType());
        Object o;
        for (Iterator it=rpt.getEvents().keySet().iterator();it.hasNext();)
        {
            o=it.next();
            sb.append(" "+o+"=\""+rpt.getEvents().get(o)+"\"");
        }
        sb.append(rpt.getMultiple());
        sb.append(" >");
        ReportValue rv;
        String tag;
        List value=rpt.getParaList();
        String displayValue;
        for (int j=0 ; j < value.size() ; j++)
        {
            rv=(ReportValue)value.get(j);
            displayValue="";
            if(rv.getDisplayValue()==null)
            {
                displayValue=rv.getUseValue();
            }else{
                displayValue=rv.getDisplayValue();
            }
            // Null-safe comparison: a null paraValue checks only the values whose useValue is also
            // null.
            if(rpt.getParaValue()==null ? rv.getUseValue()==null : rpt.getParaValue().equals(rv.getUseValue()))
                tag="<input "+rpt.getParaName()+" "+rpt.getParaType()+" value='"+rv.getUseValue()+"' checked>"+displayValue;
            else
                tag="<input "+rpt.getParaName()+" "+rpt.getParaType()+" value='"+rv.getUseValue()+"'>"+displayValue;
            sb.append(tag);
        }
        return sb.toString();
    }
    /**
     * 生成下拉框控件
     * @param rpt ReportParameter
     * @return String
     */
    private static String createSelect (ReportParameter rpt)
    {
        String tag;
        StringBuffer sb=new StringBuffer();
        String type=rpt.getParaType();
        // The tag name is cut from paraType by dropping the first six characters and the last one,
        // e.g. type="select" gives select.
        sb.append("<"+type.substring(6,type.length()-1)+" "+rpt.getParaName()+" ");
        //为了正确显示多选的值
        String defValue=rpt.getParaValue();
        Object o;
        for (Iterator it=rpt.getEvents().keySet().iterator();it.hasNext();)
        {
            o=it.next();
            sb.append(" "+o+"=\""+rpt.getEvents().get(o)+"\"");
        }
        sb.append(rpt.getMultiple());
        sb.append(" >");
        ReportValue rv;
        List value=rpt.getParaList();
        for (int j=0 ; j < value.size() ; j++)
        {
            rv=(ReportValue)value.get(j);
            // Selects an option whose value equals the default or one item of a comma-separated
            // default ("1,2" selects options 1 and 2; "10" does not select option 1).
            if(rv!=null&&defValue!=null&&(","+defValue+",").indexOf(","+rv.getUseValue()+",")!=-1)
                tag="<option value=\""+rv.getUseValue()+"\" selected>";
            else
                tag="<option value=\""+rv.getUseValue()+"\">";
            sb.append(tag);
            // The option text is the display value alone; unlike createChoice, there is no
            // fallback to useValue.
            sb.append((rv.getDisplayValue())+"</option>");
        }
        sb.append(" </select>");
        return sb.toString();
    }
    /**
     * 生成文本框
     * @param rpt ReportParameter
     * @return String
     */
    private static String createNormalInput(ReportParameter rpt)
    {
        Object o;
        StringBuffer sb=new StringBuffer();
        // A parameter with siblings gets class min; getHTML also turns its siblings' max into min,
        // so grouped inputs share the smaller class.
        if(rpt.getBrother().size()>0){
            sb.append("<input "+rpt.getParaName()+" "+rpt.getParaType()+" class=\"min\"");
        }else{
            sb.append("<input "+rpt.getParaName()+" "+rpt.getParaType()+" class=\"max\"");
        }
        // Events are written as key="value" pairs in the map's iteration order, which for a
        // HashMap is unspecified.
        for (Iterator it=rpt.getEvents().keySet().iterator();it.hasNext();)
        {
            o=it.next();
            sb.append(" "+o+"=\""+rpt.getEvents().get(o)+"\"");
        }
        // Limits, value, require and dataType are each concatenated verbatim after a space, so
        // they hold whole attribute text; a null one is written as the word null.
        sb.append(" "+rpt.getMinLimit());
        sb.append(" "+rpt.getMaxLimit());
        sb.append(" "+rpt.getParaValue()+" "+rpt.getRequire()+" "+rpt.getDataType()+">");
        return sb.toString();
    }
    /**
     * 生成多行文本框
     * @param rpt ReportParameter
     * @return String
     */
    private static String createTextArea(ReportParameter rpt)
    {
        StringBuffer sb=new StringBuffer();
        String type=rpt.getParaType();
        // As in createSelect, the tag name is paraType without its first six characters and its
        // last one, e.g. type="textarea" gives textarea.
        sb.append("<"+type.substring(6,type.length()-1)+" "+rpt.getParaName());
        Object o;
        for (Iterator it=rpt.getEvents().keySet().iterator();it.hasNext();)
        {
            o=it.next();
            sb.append(" "+o+"=\""+rpt.getEvents().get(o)+"\"");
        }
        // paraValue becomes the text between the tags rather than an attribute.
        sb.append(" >"+rpt.getParaValue()+"</textarea>");
        return sb.toString();
    }
}
