/*
 * Stores a JSON snapshot of the JVM's state under the variable name of a VariablesTask: start
 * time, uptime, load average, thread count and heap figures. getConfig, run by main, is a separate
 * console report of the host name, address, OS and every network interface that has a hardware
 * address.
 */
package com.solvodor.job.task.variable;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import net.sf.json.JSONObject;

public class RuntimeStatusHandle implements VariableHandle {
	
	public static void getConfig() {
        
        try {
            //获取本机IP和主机名
            try {
                InetAddress addr = InetAddress.getLocalHost();
                String ip = addr.getHostAddress().toString(); //获取本机ip
                String hostName = addr.getHostName().toString(); //获取本机计算机名称
                System.out.println("本机IP："+ip+"\n"+"本机名称:"+hostName);
                //操作系统
                Properties props = System.getProperties();
                System.out.println("操作系统的名称："+props.getProperty("os.name"));
                System.out.println("操作系统的版本："+props.getProperty("os.version"));
            }catch (Exception e) {
                e.printStackTrace();
            }
            Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
            while (niEnum.hasMoreElements()) {
                NetworkInterface ni = niEnum.nextElement();
                byte[] mac = ni.getHardwareAddress();
                // Interfaces that report no hardware address are skipped.
                if(mac ==null) continue;
                System.out.println("ni.getDisplayName():"+ni.getDisplayName());
                System.out.println("ni.getName():"+ni.getName());
                String sMAC = "";
                Formatter formatter = new Formatter();
                for (int i = 0; i < mac.length; i++) {
                    // Formatter appends to its buffer on each call, so after the last byte sMAC
                    // holds every byte as two upper-case hex digits joined by '-', e.g. 0x0A,0x1B
                    // gives "0A-1B".
                    sMAC = formatter.format(Locale.getDefault(), "%02X%s", mac[i], (i < mac.length - 1) ? "-" : "").toString();
                }
                System.out.println("MAC："+sMAC);
                Enumeration<InetAddress> iaEnum = ni.getInetAddresses();
                while (iaEnum.hasMoreElements()) {
                    InetAddress ip = iaEnum.nextElement();
                    System.out.println("IP："+ip.toString());
                    System.out.println("Host:"+ip.getHostName());
                }
                
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
	public static void main(String[] args) {
		RuntimeStatusHandle.getConfig();
	}
	
	@Override
	public void init() {
		
	}
	
	public void addRuntimeInfo(JSONObject json) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		sdf1.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		
		// Formatting the uptime as an epoch date in GMT+0 makes "D" (day of year) equal 1 during
		// the first 24 hours, so days-1 full days have passed. sdf3 supplies the rest of the day.
		SimpleDateFormat sdf2 = new SimpleDateFormat("D");
		sdf2.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm:ss.SSS");
		sdf3.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		
		RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
		json.put("startTime", sdf1.format(bean.getStartTime()));
		// An uptime of 90,000,000 ms (25 h) gives D=2, reported as "1 days, 01:00:00.000".
		int days = Integer.parseInt(sdf2.format(bean.getUptime()));
		String dayStr = "0 days, ";
		if (days - 1 > 0) {
			dayStr = (days - 1) + " days, ";
		}
		json.put("upTime", dayStr + sdf3.format(bean.getUptime()));
		// The JDK returns a negative value when the load average is unavailable.
		json.put("systemLoadAverage", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
		json.put("threadCount", ManagementFactory.getThreadMXBean().getThreadCount());
	}
	
	private String getRuntimeStatus() {
		JSONObject json = new JSONObject();
		
		this.addRuntimeInfo(json);
		
		long f = Runtime.getRuntime().freeMemory();
		long t = Runtime.getRuntime().totalMemory();
		
		json.put("maxMemory", Runtime.getRuntime().maxMemory());
		json.put("freeMemory", f);
		json.put("totalMemory", t);
		// Used memory is the allocated heap minus its free part; maxMemory is the ceiling the heap
		// may grow to.
		json.put("usedMemory", t - f);
		
		return json.toString(2);
	}
	
	@Override
	public void handle(VariablesTask task) {
		// forceProperty overwrites any value the variable already holds.
		task.forceProperty(task.getName(), this.getRuntimeStatus());
	}

}
