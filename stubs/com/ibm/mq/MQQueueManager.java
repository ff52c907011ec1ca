/*
 * A stand-in for the IBM MQ queue manager, which can't run here; it is not the real client.
 * Its queue managers live in the folder named by the system property mq.queues
 * (default stubs/queues): a queue manager is a sub-folder with its name, the default
 * queue manager ("") is that folder itself, a queue is a sub-folder of its queue manager
 * and each file in a queue is one message.
 */
package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.io.File;

public class MQQueueManager {
    private File folder;

    public MQQueueManager(String queueManagerName) throws MQException {
        folder = new File(System.getProperty("mq.queues", "stubs/queues"), queueManagerName);
        if (!folder.isDirectory()) {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_Q_MGR_NAME_ERROR, this);
        }
    }

    public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
        File queueFolder = new File(folder, queueName);
        if (!queueFolder.isDirectory()) {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_UNKNOWN_OBJECT_NAME, this);
        }
        return new MQQueue(queueFolder);
    }

    /**
     * This is empty here, whereas the real client ends the connection.
     */
    public void disconnect() {
    }
}
