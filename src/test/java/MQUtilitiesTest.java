/*
 * Builds an inquire-queue-names PCF message with a string-list parameter and writes it into an
 * MQMessage. It then passes that message, as a one-element collection, to
 * xmlFromPCFMessageCollection and checks that each string is printed in order as its own STRING
 * element.
 */
import static org.junit.Assert.assertTrue;

import com.ibm.mq.MQMessage;
import com.ibm.mq.pcf.CMQCFC;
import com.ibm.mq.pcf.MQCFSL;
import com.ibm.mq.pcf.PCFMessage;

import java.util.ArrayList;

import org.junit.Test;

public class MQUtilitiesTest {
    @Test
    public void stringListIsPrintedAsStringElements() throws Exception {
        PCFMessage pcfMessage = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q_NAMES);
        pcfMessage.addParameter(new MQCFSL(CMQCFC.MQCACF_Q_NAMES, new String[] {"APP.ORDERS", "APP.OUTBOX"}));
        MQMessage message = new MQMessage();
        pcfMessage.write(message);
        // Rewinds the message so that reading starts at the beginning and not at the end left by
        // write.
        message.seek(0);
        ArrayList messageCollection = new ArrayList();
        messageCollection.add(message);
        String xml = new MQUtilities().xmlFromPCFMessageCollection(messageCollection);
        assertTrue(xml.contains("<STRING>APP.ORDERS</STRING>\n<STRING>APP.OUTBOX</STRING>\n</"));
    }
}
