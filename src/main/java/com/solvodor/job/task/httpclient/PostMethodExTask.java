/*
 * Extends ant-contrib's POST task with more ways to supply the body: regex-parsed key=value text,
 * raw text, or an inline parameter string. When a client reference is set, it also applies a
 * connection timeout to that shared client, and it re-runs the whole request until it succeeds or
 * retryCount attempts have failed.
 */
package com.solvodor.job.task.httpclient;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.antcontrib.net.httpclient.HttpClientType;
import net.sf.antcontrib.net.httpclient.PostMethodTask;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * 对PostMethodTask进行简单的扩展，目前支持连接超时以及参数的正则表达式
 */
public class PostMethodExTask extends PostMethodTask {
    /**
     * Group 1 is the parameter name and group 2 its value; each match adds one parameter.
     */
    private String parameterRegex = "([\\S]+)=([\\S]+)";

    private boolean postRawText = false;

    /**
     * Applied only to a client found through clientRefId; 0 means no timeout to HttpClient.
     */
    private int connectionTimeout = 0;

    private int retryCount = 1;

    /**
     * Kept here as well as in the superclass because execute needs it to look up the client and
     * set its timeout.
     */
    private String clientRefId = null;

    /**
     * Defaults to the JVM charset; used only by setText.
     */
    private String encoding = Charset.defaultCharset().name();

    /**
     * 设置请求参数和参数值的正则表达式,多个参数以换行分割
     * @param parameterRegex 正则表达式
     */
    public void setParameterRegex(String parameterRegex) {
        this.parameterRegex = parameterRegex;
    }

    /**
     * @param postRawText postRawText
     */
    public void setPostRawText(boolean postRawText) {
        this.postRawText = postRawText;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    //总执行次数，至少一次
    public void setRetryCount(int retryCount) {
        // Values of zero or below become 1, e.g. -2 gives one attempt.
        this.retryCount = retryCount > 0 ? retryCount : 1;
    }

    @Override
    public void setClientRefId(String clientRefId) {
        this.clientRefId = clientRefId;
        // The superclass still needs the reference to use the shared client for the request.
        super.setClientRefId(clientRefId);
    }

    public void addText(String text) {
    	// Raw mode sends the text as one part named "default"; a newline followed by whitespace
    	// becomes a single newline, so build-file indentation is dropped.
    	if(this.postRawText){
    		String txt = text.replaceAll("\\n\\r[\\s]*", "\n");
    		txt = text.replaceAll("\\n[\\s]*", "\n");
    		txt = getProject().replaceProperties(txt);
            TextPartType tp = new TextPartType();
            tp.setName("default");
            tp.setText(txt);
            this.addConfiguredText(tp);
    		
    	}else{
	        String txt = getProject().replaceProperties(text);
	        // Compiled outside the try, so an invalid regex fails the task instead of being
	        // logged.
	        Pattern p = Pattern.compile(this.parameterRegex);
	        Matcher m = p.matcher(txt);
	        try {
	            // For "a=1\n b=2", the default regex adds a=1 and b=2; whitespace cannot appear
	            // inside a name or value.
	            while (m.find()) {
	                NameValuePair param = new NameValuePair();
	                param.setName(m.group(1));
	                param.setValue(m.group(2));
	                this.addConfiguredParameter(param);
	            }
	        } catch (Exception e) {
	            // Catches, for example, a regex with fewer than two groups; parameters added
	            // before the failure stay.
	            getProject().log(e.getMessage(), Project.MSG_ERR);
	        }
    	}
    }
    
    public void setText(String text){
        TextPartType tp = new TextPartType();
        // Unlike addText, no property expansion is done here and the configured encoding is set on
        // the part.
        tp.setCharSet(this.encoding);
        tp.setName("default");
        tp.setText(text);
        this.addConfiguredText(tp);
    }
    /**
     * 设置请求参数  格式为 key1=value1&key2=value2或者 key1=value1;key2=value2<br>
     * key2参数值为空，则提交内容 key2=
     *
     * @param param param
     */
    public void setPS(String param) {
    	// "&" wins when present; otherwise ";" separates, e.g. "a=1;b=" gives a=1 and b="".
    	String[] ps = param.split("&");
    	if(!param.contains("&")) ps = param.split(";");
    	for (int i = 0; i < ps.length; i++) {
    		// Only the text between the first and second "=" becomes the value, so "a=1=2" gives
    		// a=1.
    		String[] s = ps[i].split("=");
    		if (s[0].trim().length() == 0)
    			continue;
    		NameValuePair p = new NameValuePair();
    		p.setName(s[0].trim());
    		if (s.length > 1)
    			p.setValue(s[1]);
    		else
    			p.setValue("");
    		this.addConfiguredParameter(p);
    	}
    }

    @Override
    public void execute() throws BuildException {
        // Without clientRefId, or if the reference is not registered yet, the timeout is left
        // alone.
        HttpClientType httpClient = this.clientRefId != null
                ? (HttpClientType) getProject().getReference(this.clientRefId) : null;
        if (httpClient != null) {
            //设置超时时间
            httpClient.getClient().getHttpConnectionManager().getParams().setConnectionTimeout(this.connectionTimeout);
        }
        //出错时重新执行，最多执行retryCount次
        int count = 0;
        // With retryCount 3: failures on attempts 1 and 2 loop again; a third failure throws; a
        // success sets count to the limit and ends the loop.
        while (count < this.retryCount) {
            try {
                super.execute();
                count = this.retryCount;
            } catch (Exception ex) {
                count++;
                if (count == this.retryCount) {
                    // Only the message of the last failure is kept; its stack trace is not
                    // chained.
                    throw new BuildException(ex.getMessage());
                }
            }
        }
    }

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
