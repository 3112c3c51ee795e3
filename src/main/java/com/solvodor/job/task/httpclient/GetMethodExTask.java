/*
 * Gives ant-contrib's abstract HTTP method task a new GET request; the base class performs it.
 */
package com.solvodor.job.task.httpclient;

import net.sf.antcontrib.net.httpclient.AbstractMethodTask;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * http的get方法约定客户端和连接属性
 */
public class GetMethodExTask extends AbstractMethodTask {
    @Override
    protected HttpMethodBase createNewMethod() {
        return new GetMethod();
    }
}
