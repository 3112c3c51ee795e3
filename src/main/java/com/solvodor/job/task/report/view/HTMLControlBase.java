/*
 * Lays out report prompt parameters as HTML table rows around the markup that the subclass's
 * createHTMLControl returns. getHTML reads the ReportParameter list under the "prompt" key and
 * puts ordinary fields colNum to a row, each as a label cell and a control cell. Fields flagged as
 * line are appended afterwards as full-width rows. Row and cell edges are chosen from what the
 * buffer currently ends with and from a count of visible fields.
 */
package com.solvodor.job.task.report.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class HTMLControlBase
{
    //定义起一行生成输入框的数量
    private int colNum = 2;

    abstract String createHTMLControl(ReportParameter rpt);

    public String getHTML (Map report)
    {
        StringBuffer strb=new StringBuffer();
        ReportParameter rpt;
        List list=(List)report.get("prompt");
        String tmpstr;
        List lineActive=new ArrayList();
        // index numbers visible fields, and hidden ones leave it unchanged; last holds the index
        // that most recently closed a row, so a hidden field after a closed row cannot close it
        // again.
        int index=0,last=0;
        for (int i=0 ; i<list.size() ; i++)
        {
            rpt = (ReportParameter)list.get(i);
            if(!rpt.isLine())
            {
                //判断上一次是否是结束符号</tr>
                boolean afterRowEnd=(strb.lastIndexOf("</tr>")>0)&&(strb.lastIndexOf("</tr>")==(strb.length()-5));
                //(主)为了不使表格中主句错行,在生成新的一行的时候再加<tr>标志.
                if(((index>1)&&((index+1)%colNum == 1)&&afterRowEnd)||(i==0))
                {
                    strb.append("<tr>");
                }
                //判断上一次是否是开始符号<tr>
                boolean afterRowStart=(strb.lastIndexOf("<tr>")>0)&&(strb.lastIndexOf("<tr>")==(strb.length()-4));
                //判断上一次是否是结束符号</td>
                boolean afterCellEnd=(strb.lastIndexOf("</td>")!=-1)&&(strb.lastIndexOf("</td>")==(strb.length()-5));
                //判断是否右对齐,生成td标签
                if(i==0||(((rpt.getParaType().indexOf("hidden")==-1)&&(afterCellEnd)))||afterRowStart)
                {
                    strb.append("<td align='right'>");
                }
                // paraChName must not be null; an empty one writes no label, and the control goes
                // into the cell just opened.
                if (!rpt.getParaChName().equals(""))
                {
                    // 在一<tr>标签既有label又有输入框存在的情况下
                    if(strb.lastIndexOf("</td>")>strb.lastIndexOf("<td"))
                    {
                        // Reached when no cell is open, such as after a hidden field, whose markup
                        // is not followed by "</td>"; the label then gets its own right-aligned
                        // cell.
                        strb.append("<td align='right'>"+rpt.getParaChName()+"</td><td>");

                    }
                    else
                    {
                        strb.append(rpt.getParaChName()+"</td><td>");
                    }

                }
                strb.append(createHTMLControl(rpt));
                //处理关联输入框
                List brlist=rpt.getBrother();
                for (int j=0 ; j < brlist.size() ; j++)
                {
                    strb.append("&nbsp;");
                    ReportParameter brpt=(ReportParameter)rpt.getBrother().get(j);
                    // Null siblings are skipped, but their "&nbsp;" is still written.
                    if (brpt!=null)
                    {
                        tmpstr=brpt.getParaChName();
                        tmpstr=tmpstr+createHTMLControl(brpt);
                        // A sibling's class "max" becomes "min"; its label, name and value stay.
                        tmpstr=tmpstr.replaceAll("class=\"max\"","class=\"min\"");
                        strb.append(tmpstr);
                    }
                }
                //判断在生成新的一行后,判断是否用<tr>结束上一行。
                if(rpt.getParaType().indexOf("hidden")==-1)
                {
                    //在生成td控件后加入结束符号。
                    strb.append("</td>");
                }
                else
                {
                    //为了正确使用td的数量。
                    index-- ;
                }
                // With colNum 2, a row closes after the visible fields at index 1, 3, 5, ..., and
                // the fields at index 2, 4, ... open the next one; a "</td>" is added first when
                // the buffer doesn't already end with one.
                if ((index>0)&&((index+1)%colNum==0) && (index!=last))
                {
                    int tag=strb.lastIndexOf("</td>");
                    if (tag!=-1&&(tag!=(strb.length()-5)))
                    {
                        strb.append("</td>");
                    }
                    strb.append("</tr>");
                    last=index;
                }
                index++;
            }
            else
            {
                lineActive.add(rpt);
            }
        }
        // Closes a partly filled last row: if the buffer contains "</td></tr>" but does not end
        // with it, the pair is appended.
        int tag=strb.lastIndexOf("</td></tr>");
        if (tag!=-1&&(tag!=(strb.length()-10)))
        {
            strb.append("</td></tr>");
        }
        //处理需要横行显示的td

        for (int j=0 ; j < lineActive.size() ; j++)
        {
            ReportParameter standline=(ReportParameter)lineActive.get(j);
            // colspan covers every label and control cell of a grid row, e.g. 4 when colNum is 2.
            strb.append("<tr><td align='center'  colspan='"+(this.colNum*2)+"'>");
            strb.append(standline.getParaChName());
            strb.append(createHTMLControl(standline));
            strb.append("</td></tr>");
        }
        return strb.toString();
    }

    public int getColNum(){
        return colNum;
    }

    public void setColNum(int colNum){
        this.colNum=colNum;
    }
}
