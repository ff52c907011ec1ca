import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Repeatedly browses the event queue and prints each batch of event messages as XML; browsing
 * leaves the messages on the queue.
 */
public class EventMonitor {
    private String queueName;
    private String queueManagerName;
    private Logger logger;

    public static void main(String[] args) {
        String firstParam = "SYSTEM.ADMIN.PERFM.EVENT";
        String secondParam = "";
        if (args.length > 0) {
            // "-?" or "?", in any case, prints usage and returns before any connection is made.
            if (0 == "-?".compareToIgnoreCase(args[0]) || 0 == "?".compareToIgnoreCase(args[0]) ) {
                System.out.println("Usage: EventMonitor [EventQueue] [QMgrName]\n");
                return;
            }
            firstParam = args[0];
            if (args.length > 1) {
                secondParam = args[1];
            }
        }
        EventMonitor eventMonitor = new EventMonitor(firstParam, secondParam);
        eventMonitor.execute();
    }


	public EventMonitor(String newQueueName,String newQueueManagerName) {
        logger = Logger.getLogger(this.getClass());
        setQueueName(newQueueName);
        setQueueManagerName(newQueueManagerName);
	}

    public void setQueueName(String newQueueName) {
        this.queueName = newQueueName;
    }

    public void setQueueManagerName(String newQueueManagerName) {
        this.queueManagerName = newQueueManagerName;
    }

    public void execute()  {

        MQUtilities mqUtils = new MQUtilities();
        String stdout = "";
        // redirect standard error into a pipe
        try   {
            PipedInputStream pin = new PipedInputStream();
            PipedOutputStream pout = new PipedOutputStream(pin);
            // log each line that reaches the pipe, so that it never fills and blocks the writer
            Thread errReader = new Thread(() -> {
                try {
                    BufferedReader errLines = new BufferedReader(new InputStreamReader(pin));
                    for (String line = errLines.readLine(); line != null; line = errLines.readLine()) {
                        logger.error(line);
                    }
                } catch (IOException ex) {
                    logger.error("An error occurred whilst reading standard error: " + ex, ex);
                }
            });
            // Daemon, so the blocked reader never keeps the JVM alive.
            errReader.setDaemon(true);
            errReader.start();
            // need a print stream so we can set its options to automatically flush buffer
            System.setErr(new PrintStream(pout, true));

            // need these to be visible in finally block
            MQQueueManager qMgr = null;
            // need this to be visible in finally block
            MQQueue queue = null;

            // open options: fail if quiescing, inquire, browse, input as queue default
            int openOptions = MQConstants.MQOO_FAIL_IF_QUIESCING | MQConstants.MQOO_INQUIRE | MQConstants.MQOO_BROWSE | MQConstants.MQOO_INPUT_AS_Q_DEF;

            MQGetMessageOptions gmo = null;
            ArrayList messageCollection = null;
            logger.debug("about to connect to the qmgr ");
            // are we dealing with a named Queue Manager?
            qMgr = new MQQueueManager(this.queueManagerName);

            // access the desired queue
            queue = qMgr.accessQueue(this.queueName, openOptions);

            try {
                // loop while(true)
                while (true) {
                    // create options object
                    gmo = new MQGetMessageOptions();
                    // don't wait more than 5 seconds (in milliseconds)
                    gmo.waitInterval = 5000;
                    // wait for messages and browse the next one
                    gmo.options = gmo.options | MQConstants.MQGMO_WAIT | MQConstants.MQGMO_BROWSE_NEXT;
                    // set up a collection object to hold any messages that might be returned from a: generic get
                    messageCollection = new ArrayList();
                    boolean msgsavail = true;

                    // Collects every message found within one 5-second wait window. It ends on the
                    // first empty wait or on any other failure.
                    while (msgsavail) {
                        // create new message -> Get only one at a time and add to the collection
                        MQMessage retrievedMessage = new MQMessage();
                        try {
                            // browse the next message (if exists)
                            queue.get(retrievedMessage, gmo);
                            messageCollection.add(retrievedMessage);
                        } catch (MQException ex) {
                            // Cleared before the reason check, so the loop ends whether the
                            // exception is swallowed or rethrown.
                            msgsavail = false;
                            // no message available (2033) is not an error
                            if (ex.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE) {
                                // Leaves both loops, discarding the batch collected so far.
                                throw ex;
                            }
                        }	// end try/catch -> got a message or not
                    }	// end while(msgsavail)

                    // An empty batch prints nothing, and the outer loop starts another browse
                    // pass.
                    if (!messageCollection.isEmpty()) {
                        stdout = (new MQUtilities()).xmlFromPCFMessageCollection(messageCollection);
                        logger.debug(stdout);
                        System.out.println(stdout);
                    }
                }
            }	// end try queue access
            finally {
                // in finally block in case the queue access fails (quiescing, etc)
                queue.close();
                // Runs only after accessQueue succeeded, so queue is set here. The queue is closed
                // before its manager disconnects.
                qMgr.disconnect();
            }	// end finally (queue access)
        }
        // end outer try/catch/finally block (message get)
        catch (MQException ex) {
            // The name is null when the reason code is missing from the reflected constants.
            logger.error("A WebSphere MQ error occurred : Reason code " + ex.reasonCode + " " + mqUtils.getReasonName(ex.reasonCode), ex);
        }
        catch (IOException ex) {
            logger.error("An error occurred whilst writing to the message buffer: " + ex, ex);
        }
        // Holds only the most recent batch, or "" if none was printed.
        logger.debug("PCF XML: " + stdout);
    }
}
