/*
 * An Ant task that sets, transforms or removes project properties, and also keeps values in the
 * log4j MDC and in two static tables. execute first handles the unset attribute, then loads an
 * optional properties file and expands ${...} references in value. It then picks an operation from
 * the handle string, or does a plain assignment when handle is absent. A handle it does not
 * recognise names a class in this package ending in "Handle", which is loaded by reflection and
 * given this task. Writes go through forceProperty, which replaces existing values, and
 * removeProperty, which clears a name from every property table it can reach.
 */
package com.solvodor.job.task.variable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Task;
import org.java_websocket.util.Base64;

/**
 * Ant creates one instance per task use and calls the setters from the XML attributes before
 * execute, so each execute sees only the attributes of that use.
 */
public class VariablesTask extends Task {

    /**
     * Starts as an empty string so execute can expand and transform it when no value attribute is
     * given.
     */
    private String value = "";
    private String name = null;
    private File file = null; // the source file
    private boolean remove = false;
    /**
     * Null means plain assignment. maxlength and the fixed names are matched ignoring case, but
     * the length, right, left, substr, uuid, encoding and unset forms are matched with case.
     */
    private String handle = null;

    /** the context range variable, use for save\clear\compare */
    public static Hashtable<String, String> context = new Hashtable<String, String>();

    /** the context range flag set, use for save\clear\compare */
    public static Hashtable<String, HashSet<String>> flagSet = new Hashtable<String, HashSet<String>>();

    
    
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
    
    public void setFile(File file) {
        this.file = file;
    }


    /**
     * Ant maps the attribute unset to this setter. When it is true, execute removes only the
     * single name and ignores file, value and handle.
     */
    public void setUnset(boolean b) {
        remove = b;
    }

    /**
     * execute the task
     * @exception BuildException on error
     */

    public void execute() throws BuildException {
        // This check runs before everything else, so an unset task never loads its file.
        if (remove) {
            if (name != null && !name.equals("")) {
                removeProperty(name);
                return;
            }
            throw new BuildException("The 'name' attribute is required with 'unset'.");
        }

        // The file's properties are forced into the project before the name check below, so they
        // are already set even if the task then fails for a missing name.
        if (file != null) {
            if (!file.exists()) throw new BuildException(file.getAbsolutePath() + " does not exists.");
            loadFile(file);
        }

        // queryStringDecode is the one handle allowed without a name, because it takes the
        // property names from value.
        if(!("queryStringDecode".equalsIgnoreCase(handle)) && (name == null || name.equals(""))){
            throw new BuildException("The 'name' attribute is required.");
        }
        
        if (value == null) value = "";
        // References are expanded once here, before any handle sees the value.
        value = getProject().replaceProperties(value);
        
        if(handle == null){
            forceProperty(name, value);
            return ;
        }

            if(handle.toLowerCase().startsWith("maxlength")){
                try{
                    // substring(9) drops the nine letters of "maxlength", so "maxlength20" gives
                    // 20. A bad number only logs a warning and leaves the property unset.
                    int maxLength = Integer.parseInt(handle.substring(9));
                    // Single quotes are doubled before trimming, so the doubled quotes count
                    // toward the byte limit. For example "it's" with maxlength4 becomes "it''s",
                    // which is 5 bytes, and is stored as "it''".
                    value = value.replace("'", "''");
                    forceProperty(name, getSubString(value,maxLength));
                }catch(Exception e){
                    getProject().log("'maxlenght' tail need is number!", Project.MSG_WARN);
                }
            }else if("queryStringDecode".equalsIgnoreCase(handle)){
                // "a=1&b=&c" sets a to "1" and both b and c to "". Each value is expanded again.
                // In "x=a=b" only the text between the first and second "=" is kept, giving "a".
                String[] s = value.split("&");
                for(int i=0; i<s.length; i++){
                    String[] ss = s[i].split("=");
                    String val = ((ss.length>1)?ss[1]:"");
                    val = getProject().replaceProperties(val);
                    forceProperty(ss[0], val);
                }
                return ;
            } else if("base64encode".equalsIgnoreCase(handle)){
                try {
                    // Encodes the UTF-8 bytes of the text. If encoding throws, the original text
                    // is stored.
                    value = Base64.encodeBytes(value.getBytes("utf-8"));
                } catch (UnsupportedEncodingException e) {
                }
                forceProperty(name, value);
            } else if("base64decode".equalsIgnoreCase(handle)){
                try {
                    // Decoded bytes are read as UTF-8. If decoding throws, the original text is
                    // stored unchanged.
                    value = new String(Base64.decode(value),"utf-8");
                } catch (Exception e) {
                }
                forceProperty(name, value);
            } else if("timeEncode".equalsIgnoreCase(handle) || "timeFormat".equalsIgnoreCase(handle)){
                // Here value is a SimpleDateFormat pattern, so "yyyyMMdd" stores today's date in
                // that form. The two handle names behave the same.
                value = new SimpleDateFormat(value).format(Calendar.getInstance(). getTime()); 
                forceProperty(name, value);
            } else if("jsonFormat".equalsIgnoreCase(handle)){
                try{
                    // Stores the JSON re-printed with an indent of 2. If parsing fails, a warning
                    // is logged and the raw text is stored.
                    JSONObject json = JSONObject.fromObject(value);
                    forceProperty(name, json.toString(2));
                } catch (Exception e) {
                    log(e.getMessage(), Project.MSG_WARN);
                    forceProperty(name, value);
                }
            } else if("save2mdc".equalsIgnoreCase(handle)){
                // Only the MDC of the current thread is written; no project property is set.
                MDC.put(name, value);
            } else if("loadFromMDC".equalsIgnoreCase(handle)){
                // A name missing from the MDC becomes an empty property, not an unset one.
                if(MDC.get(name)!=null){
                    forceProperty(name, (String)MDC.get(name));
                }else{
                    forceProperty(name, "");
                }
            } else if("save2context".equalsIgnoreCase(handle)){
                // context is static, so a value saved here can be read by any later VariablesTask
                // in the same JVM.
                context.put(name, value);
            } else if("loadFromContext".equalsIgnoreCase(handle)){
                if(context.containsKey(name)){
                    forceProperty(name, context.get(name));
                }else{
                    forceProperty(name, "");
                }
            } else if("addFlag".equalsIgnoreCase(handle)){
                // Each name gets its own set, created on first use. Adding the same value twice
                // leaves one entry. None of the flag handles set a project property.
                if(!flagSet.containsKey(name)){
                    flagSet.put(name, new HashSet<String>());
                }
                flagSet.get(name).add(value);
            } else if("delFlag".equalsIgnoreCase(handle)){
                // Deleting from a name with no set does nothing.
                if(flagSet.containsKey(name)){
                    flagSet.get(name).remove(value);
                }
            } else if("clearFlags".equalsIgnoreCase(handle)){
                if(flagSet.containsKey(name)){
                    flagSet.remove(name);
                }
            } else if("elapsedTime".equalsIgnoreCase(handle)){
                // The value uses the "start~end" or "start" form described on getElapsedTime.
                forceProperty(name, getElapsedTime(value));
            } else if("hostName".equalsIgnoreCase(handle)){
                try {  
                    // Any lookup failure stores "unknown" instead of failing the build.
                    InetAddress   addr = InetAddress.getLocalHost();  
                    String hostName=addr.getHostName().toString();
                    forceProperty(name, hostName);
                }catch(Exception e) {  
                    forceProperty(name, "unknown");
                }
            } else if("hostIP".equalsIgnoreCase(handle)){
                try {  
                    InetAddress   addr = InetAddress.getLocalHost();  
                    String hostIp = addr.getHostAddress().toString();
                    forceProperty(name, hostIp);
                }catch(Exception e) {  
                    forceProperty(name, "unknown");
                }
            } else if(handle.startsWith("length")){
                try {
                    String[] s = handle.split("@");
                    if(s.length>1){
                        forceProperty(name, value.getBytes(s[1]).length+"");
                    } else {
                        forceProperty(name, value.length()+"");
                    }
                } catch (Exception e) {
                    getProject().log(e.getMessage(), Project.MSG_ERR);
                    throw new BuildException(e.getMessage());
                }
            } else if(handle.startsWith("right")){
                try {
                    // substring(5) skips "right", so "right3" on "abcdef" gives "def". A shorter
                    // value is stored whole, and a non-numeric suffix fails the build.
                    int len = Integer.parseInt(handle.substring(5));
                    if(value.length()<len){
                        forceProperty(name, value);
                    } else {
                        forceProperty(name, StringUtils.right(value, len));
                    }
                    
                } catch (Exception e) {
                    getProject().log(e.getMessage(), Project.MSG_ERR);
                    throw new BuildException(e.getMessage());
                }
            } else if(handle.startsWith("left")){
                try {
                    // Mirror of right: "left3" on "abcdef" gives "abc".
                    int len = Integer.parseInt(handle.substring(4));
                    if( value.length()<len){
                        forceProperty(name, value);
                    } else {
                        forceProperty(name, StringUtils.left(value, len));
                    }
                } catch (Exception e) {
                    getProject().log(e.getMessage(), Project.MSG_ERR);
                    throw new BuildException(e.getMessage());
                }
            } else if(handle.startsWith("substr")){
                try {
                    // Positions are 1-based. "substr2-4" on "abcdef" gives start 1 and end 3, so
                    // StringUtils.substring returns "bc", which is chars 2 and 3. With no "-end"
                    // part, the value runs to its end.
                    String[] s = handle.substring(6).split("-");
                    int start = Integer.parseInt(s[0])-1;
                    int end = ((s.length>1)?(Integer.parseInt(s[1])-1):Integer.MAX_VALUE);
                    if(value.length()<start) {
                        forceProperty(name, "");
                    } else {
                        forceProperty(name, StringUtils.substring(value, start,end));
                    }
                } catch (Exception e) {
                    getProject().log(e.getMessage(), Project.MSG_ERR);
                    throw new BuildException(e.getMessage());
                }
            } else if(handle.equals("unset")){
                try {
                    String[] ns = name.split(",");
                    for(int i=0; i<ns.length; i++){
                        removeProperty(ns[i]);
                    }
                } catch (Exception e) {
                    getProject().log(e.getMessage(), Project.MSG_ERR);
                    throw new BuildException(e.getMessage());
                }
            } else if(handle.startsWith("uuid")){
                try {
                    String uuid = UUID.randomUUID().toString();
                    // "uuid32" stores the 32 hex digits without dashes. Any other handle starting
                    // with "uuid" stores the 36-char dashed form.
                    if(handle.endsWith("uuid32")){
                        forceProperty(name, uuid.replace("-", ""));
                    } else {
                        forceProperty(name, uuid);
                    }
                } catch (Exception e) {
                    getProject().log(e.getMessage(), Project.MSG_ERR);
                    throw new BuildException(e.getMessage());
                }
            } else if(handle.startsWith("encoding")){
                try {
                    // "encodingISO-8859-1@UTF-8" takes the bytes of value in the first charset and
                    // reads them as the second. A blank or missing side is replaced by "X" before
                    // the isSupported checks. When only one side passes, the platform default
                    // stands in for the other; when neither passes, the value is stored unchanged.
                    String[] es = handle.substring(8).split("@");
                    String encoding1 = ("".equals(es[0].trim()))?"X":es[0];
                    String encoding2 = ((es.length>1)?(es[1]):"X");
                    String newValue = value;
                    if(Charset.isSupported(encoding1)&& Charset.isSupported(encoding2)){
                        newValue = new String(value.getBytes(encoding1),encoding2);
                    }else if(Charset.isSupported(encoding1)){
                        newValue = new String(value.getBytes(encoding1));
                    }else if(Charset.isSupported(encoding2)){
                        newValue = new String(value.getBytes(),encoding2);
                    }
                    forceProperty(name, newValue);
                } catch (Exception e) {
                    getProject().log(e.getMessage(),Project.MSG_ERR);
                    throw new BuildException(e.getMessage());
                }
            } else if(handle != null){
                    try {
                        // The first letter is upper-cased, so handle "myThing" loads MyThingHandle
                        // in this package. That class must have a no-arg constructor and implement
                        // VariableHandle, and it receives this task to read name and value. Any
                        // failure, including a missing class, fails the build.
                        String className = (handle.substring(0, 1).toUpperCase()) + handle.substring(1);
                        Class handleClass = Class.forName("com.solvodor.job.task.variable." + className + "Handle");
                        VariableHandle handler =  (VariableHandle) handleClass.newInstance();
                        handler.handle(this);
                    } catch (Exception e) {
                        getProject().log(e.getMessage(),Project.MSG_ERR);
                        throw new BuildException(e.getMessage());
                }
            }
    }
    
    /**
     * Drops the last char, one recursive call at a time, until the UTF-8 byte length fits. For
     * example "aé" (3 bytes) with num 2 becomes "a". A num of 0 or less ends with the empty
     * string.
     */
    public static String getSubString(String s,int num) throws Exception{
        int changdu = s.getBytes("UTF-8").length;
        if(changdu > num){
            s = s.substring(0, s.length()-1);
            s = getSubString(s,num);
        }
        return s;
    }
    
    /**
     * Accepts "start~end", or just "start" to measure up to now. The format is chosen by exact
     * length: 23, 19 or 16 characters. A string of another length, or of matching length that
     * fails to parse, counts as the current time. Output is "mm:ss.SSS" with whole hours
     * prefixed, e.g. 3725000 ms gives "1:02:05.000".
     */
    public String getElapsedTime(String time){
        long ms = 0;
        String[] formats = new String[]{"yyyy-MM-dd HH:mm:ss.SSS","yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm"};
        String[] ts = time.split("~");
        Date[] date = new Date[2];
        // Each part starts as the current time and keeps it unless its length matches a format and
        // it parses.
        for(int j = 0;j<ts.length;j++){
             date[j] = new Date();
             for(int i=0;i<formats.length;i++){
                if(ts[j].length() == formats[i].length()){
                    try {
                        date[j] = new SimpleDateFormat(formats[i]).parse(ts[j]);
                        break;
                    } catch (ParseException e) {
                        date[j] = new Date();
                    }
                }
            }

        }
        
        // With one part the span runs to now. Math.abs makes the order of the two times
        // irrelevant.
        if(ts.length == 1){
            ms = Math.abs(System.currentTimeMillis() - date[0].getTime());
        }else{
            ms = Math.abs(date[1].getTime() - date[0].getTime());
        }
        SimpleDateFormat sdf3=new SimpleDateFormat("mm:ss.SSS");
        sdf3.setTimeZone(TimeZone.getTimeZone("GMT")); // ms is a duration, not a local time
        String rst = sdf3.format(new Date(ms));
        // The "mm" field wraps every 60 minutes, so the total hours from the integer division are
        // put in front to keep the longer span.
        int hours = Math.round(ms/(1000*3600));
        if(hours > 0){
            rst = hours + ":" + rst;
        }
        return rst;
    }

    /**
     * Tries four tables in turn: properties and userProperties on the Project, then the same two
     * fields on the object referenced as "ant.PropertyHelper". Each attempt is separate, so a
     * missing field or a non-Hashtable in one place does not stop removal from the others.
     */
    private void removeProperty(String name){
        Hashtable properties = null;
        try {
            properties = (Hashtable)getValue(getProject(), "properties");
            if (properties != null){
                properties.remove(name);
            }
        }catch (Exception e){
        }

        try {
            properties = (Hashtable)getValue(getProject(), "userProperties");
            if (properties != null){
                properties.remove(name);
            }
        }catch (Exception e){
        }

        try {
            Object property_helper = getProject().getReference("ant.PropertyHelper");
            if (property_helper != null) {
                try {
                    properties = (Hashtable)getValue(property_helper, "properties");
                    if (properties != null){
                        properties.remove(name);
                    }
                }catch (Exception e){
                }

                try {
                    properties = (Hashtable)getValue(property_helper, "userProperties");
                    if (properties != null){
                        properties.remove(name);
                    }
                }catch (Exception e){
                }
            }
        }catch (Exception e){
        }
    }

    /**
     * Putting straight into the reflected "properties" table replaces a value that Ant's normal
     * setters would keep. If the field is missing, null or cannot be read, setUserProperty is used
     * instead.
     */
    public void forceProperty(String name, String value){
        
        try {
            Hashtable properties = (Hashtable) getValue(getProject(), "properties");
            
            if (properties == null) {
                getProject().setUserProperty(name, value);
            } else {
                properties.put(name, value);
            }
        } catch (Exception e) {
            getProject().setUserProperty(name, value);
        }
    }
    
    /**
     * Walks up the superclass chain, so fields declared in a parent of the runtime class are
     * found. Past Object the class is null, which ends the search with NoSuchFieldException.
     */
    private Field getField(Class thisClass, String fieldName) throws NoSuchFieldException {
        if (thisClass == null) {
            throw new NoSuchFieldException("Invalid field : " + fieldName);
        }
        try {
            return thisClass.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            return getField(thisClass.getSuperclass(), fieldName);
        }
    }

    private Object getValue(Object instance, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field field = getField(instance.getClass(), fieldName);
        // Needed because the fields read here are not public.
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * Load properties from a file. If the file doesn't exist, this task
     * only logs the problem.
     * @param file the file from which to load the properties.
     * @exception BuildException on error
     */
    private void loadFile(File file) throws BuildException {
        // Properties.load reads the stream as ISO-8859-1 with the usual key=value syntax.
        Properties props = new Properties();

        try {
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                try {
                    props.load(fis);
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
                // Called only after the stream is closed by the finally block.
                addProperties(props);
            } else {
                log("Unable to find property file: " + file.getAbsolutePath(), Project.MSG_VERBOSE);
            }
        } catch (IOException ex) {
            throw new BuildException(ex, location);
        }
    }

    /**
     * Resolve references between the given properties and force each of
     * them into the project, overwriting any existing value.
     * @param props the properties to be set
     */
    protected void addProperties(Properties props) {
        // Resolution runs first, so each forced value already has its references filled in.
        resolveAllProperties(props);

        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            String value = props.getProperty(name);
            forceProperty(name, value);
        }
    }
    /**
     * Ant's parser splits each value into fragments, where a null fragment stands for the next
     * ${name} reference. A reference is taken from the project first, then from the file. A file
     * value may itself hold references, so the loop repeats until a pass finds none to resolve.
     * Names found in neither place stay as literal ${name}. For example, with a=${b}/x, b=${c} and
     * c=1, and b not yet resolved, a becomes "${c}/x" and then "1/x".
     */
    private void resolveAllProperties(Properties props) throws BuildException {
        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            String value = props.getProperty(name);
            boolean resolved = false;
            while (!resolved) {
                Vector fragments = new Vector();
                Vector propertyRefs = new Vector();
                ProjectHelper.parsePropertyString(value, fragments, propertyRefs);

                resolved = true;
                if (propertyRefs.size() != 0) {
                    StringBuffer sb = new StringBuffer();
                    Enumeration i = fragments.elements();
                    Enumeration j = propertyRefs.elements();
                    while (i.hasMoreElements()) {
                        String fragment = (String) i.nextElement();
                        if (fragment == null) {
                            String propertyName = (String) j.nextElement();
                            // Only a direct self-reference is caught here.
                            if (propertyName.equals(name)) {
                                throw new BuildException("Property " + name + " was circularly "
                                        + "defined.");
                            }
                            fragment = getProject().getProperty(propertyName);
                            if (fragment == null) {
                                if (props.containsKey(propertyName)) {
                                    fragment = props.getProperty(propertyName);
                                    resolved = false;
                                } else {
                                    fragment = "${" + propertyName + "}";
                                }
                            }
                        }
                        sb.append(fragment);
                    }
                    value = sb.toString();
                    // Writing back means keys visited later pick up the already-resolved text.
                    props.put(name, value);
                  }
            }
        }
    }
    
    /**
     * Set from the handle attribute, which execute matches against its built-in operations or
     * turns into a handler class name.
     */
    public void setHandle(String handle){
        this.handle = handle;
    }
}
