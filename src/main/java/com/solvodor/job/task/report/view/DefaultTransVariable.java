/*
 * Removes ${name} placeholders from a label and returns an empty string for blank input;
 * placeholders whose name is shorter than three characters are left in place.
 */
package com.solvodor.job.task.report.view;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * <p>Description: 默认的变量转换接口，该接口会从label中识别出变量，并从其中去掉变量的标志，从而达到没有变量设定时不显示该label的目的。</p>
 */
public class DefaultTransVariable implements TransVariable
{
    /**
     * 转换一般标签的内容
     * @param field String 标签的源字符串
     * @return String 替换变量为空串的字符串，非变量信息不替换
     */
    @Override
    public String transVariable(String field)
    {
        String delStr = field;
        if (StringUtils.isBlank(delStr))
            return "";
        Pattern p = Pattern.compile("\\$\\{[^}]+}") ;
        Matcher m = p.matcher (delStr) ;
        String varName;
        while (m.find() )
        {
            for(int i=0;i<=m.groupCount();i++)
            {
                varName = m.group(i);
                // The pattern has no groups, so only group 0 is read; cutting off "${" and "}"
                // gives the name, e.g. "A ${abc} ${x}" becomes "A  ${x}".
                varName = varName.substring(2,varName.length()-1);
                if(varName.length()>=3)
                    delStr = delStr.replaceAll("\\$\\{"+varName+"}", "");
            }
        }

        return   delStr;
    }
}
