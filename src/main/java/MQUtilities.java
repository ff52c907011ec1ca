/*
 * Turns browsed IBM MQ messages into a pseudo-XML string, replacing numeric codes with constant
 * names. The constructor fills three maps by reflecting over int fields of the PCF constant
 * classes. xmlFromPCFMessageCollection then parses each MQMessage as a PCFMessage and appends one
 * MESSAGE block per message, built by xmlPieceFromPCFMessage. Any code with no matching constant
 * looks up as null and is written as the text "null".
 */
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.pcf.PCFMessage;
import com.ibm.mq.pcf.PCFParameter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class MQUtilities {
    private Logger logger;

    /**
     * Each map goes from an Integer constant value to the constant's field name, for example
     * MQRC_NO_MSG_AVAILABLE stored under its int value.
     */
    Map reasonCodes = new HashMap();
    Map commands = new HashMap();
    Map stringNames = new HashMap();

    public MQUtilities() {
        logger = Logger.getLogger(this.getClass());
        setupMaps();
    }

    private String xmlPieceFromPCFMessage(PCFMessage pcfMessage) throws MQException, IOException {
        /* this is called internally only
         * an MQMessage object containing the PCF message must be pre-built
         * returns pseudo-xml describing the PCF message(not the entire MQ message as retrieved)
         */
        String stdout = "";
        // Parameters are read in the order the enumeration gives them, and each one becomes one
        // element, so the output keeps that order.
        Enumeration pcfEnum = pcfMessage.getParameters();
        stdout += "<MESSAGE>\n";
        stdout += "<COMMAND>" + getCommandName(pcfMessage.getCommand()) + "</COMMAND>\n";
        stdout += "<REASON>" + getReasonName(pcfMessage.getReason()) + "</REASON>\n";
        while (pcfEnum.hasMoreElements()) {
            PCFParameter pcfParameter = (PCFParameter) pcfEnum.nextElement();
            // get the progammer-friendly name for this pcfParameter
            String parameterName = getStringName(pcfParameter.getParameter());
            stdout += "<" + parameterName + ">";
            // some parameters have string arrays for values (type 6 is a string list)
            if (pcfParameter.getType() == MQConstants.MQCFT_STRING_LIST) {
                String[] strings = (String[]) pcfParameter.getValue();
                for (int i = 0; i < strings.length; i++) {
                    stdout += "<STRING>" + strings[i] + "</STRING>\n";
                }
            } else {
                // other parameters are written as their plain value
                stdout += pcfParameter.getValue().toString();
            }
            stdout += "</" + parameterName + ">\n";
        }
        stdout += "</MESSAGE>\n";
        return stdout;
    }

    private String getStringName(int parameterId) {
        // The int is autoboxed to Integer, so it matches the Integer keys stored by
        // setupReasonNameSub.
        return (String) stringNames.get(parameterId);
    }

    private String getCommandName(int command) {
        return (String) commands.get(command);
    }

    public void setupMaps() {
        /* sets up mapping for reason, command and parameter names */
        setupReasonNameSub("com.ibm.mq.pcf.CMQC", "MQRC", reasonCodes);
        setupReasonNameSub("com.ibm.mq.pcf.CMQCFC", "MQRC", reasonCodes);
        setupReasonNameSub("com.ibm.mq.pcf.CMQCFC", "MQCMD", commands);
        setupReasonNameSub("com.ibm.mq.pcf.CMQC", "MQCA", stringNames);
        setupReasonNameSub("com.ibm.mq.pcf.CMQCFC", "MQCA", stringNames);
        setupReasonNameSub("com.ibm.mq.pcf.CMQC", "MQIA", stringNames);
    }

    public void setupReasonNameSub(String className, String prefix, Map theMap) {
        /* takes a fully qualified class name as an argument */
        logger.info("about to load class " + className);
        Class clazz;
        try {
            clazz = Class.forName(className);
        } catch (Exception ex) {logger.error("Class loading error" + ex);return; }
        logger.info("loaded class");
        Field[] fields = clazz.getFields();
        for (int i=0; i < fields.length; i++) {
            if (fields[i].getType() == Integer.TYPE) {
                String name = fields[i].getName();
                if (name.startsWith(prefix)) {
                    try {
                        // For a static field the object argument is ignored. If reading any field
                        // fails, the method returns and skips the remaining fields of that class.
                        Integer theInt = new Integer(fields[i].getInt(fields[i]));
                        theMap.put(theInt, fields[i].getName());
                    } catch (Exception ex) {
                        logger.error("Class loading error" + ex, ex);
                        return;
                    }
                }
            }
        }
        logger.info("break");
    }

    public String getReasonName(int reason) {
        return (String) reasonCodes.get(reason);
    }

    protected String xmlFromPCFMessageCollection(ArrayList messageCollection) throws MQException, IOException {
        /* converts a collection of MQMessage objects to an XML stream */
        String stdout = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        // No newline follows the header or root tag. Each MESSAGE block ends in its own newline.
        stdout += "<EventMonitor version=\"0.1\" class=\"MQUtilities\">";
        Iterator messageIterator = messageCollection.iterator();
        while (messageIterator.hasNext()) {
            MQMessage retrievedMessage = (MQMessage) messageIterator.next();
            // The PCFMessage constructor parses the content of the browsed message, and a parse
            // failure surfaces to the caller as MQException or IOException.
            PCFMessage pcfMessage = new PCFMessage(retrievedMessage);
            stdout += xmlPieceFromPCFMessage(pcfMessage);
        }
        stdout += "</EventMonitor>";
        return stdout;
    }
}
