/*
 * A stand-in for a queue of the IBM MQ queue manager, which can't run here; it is not the
 * real client. The queue is a folder and each file in it one message, in name order.
 * get only browses: the message stays on the queue.
 */
package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MQQueue {
    private File folder;
    // name of the last message browsed, null before the first
    private String browsed;

    MQQueue(File folder) {
        this.folder = folder;
    }

    public void get(MQMessage message, MQGetMessageOptions gmo) throws MQException {
        long waitUntil = System.currentTimeMillis();
        if ((gmo.options & MQConstants.MQGMO_WAIT) != 0) {
            // A wait interval of MQWI_UNLIMITED (-1) gives no wait here, whereas the real client
            // waits indefinitely.
            waitUntil += gmo.waitInterval;
        }
        File next = nextMessage();
        while (next == null && System.currentTimeMillis() < waitUntil) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }
            next = nextMessage();
        }
        if (next == null) {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_NO_MSG_AVAILABLE, this);
        }
        try {
            message.clearMessage();
            message.write(Files.readAllBytes(next.toPath()));
            // the caller reads the message from its start
            message.seek(0);
        } catch (IOException ex) {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_UNEXPECTED_ERROR, this, ex);
        }
        browsed = next.getName();
    }

    private File nextMessage() {
        File next = null;
        for (File file : folder.listFiles()) {
            String name = file.getName();
            if (file.isFile() && (browsed == null || name.compareTo(browsed) > 0)
                    && (next == null || name.compareTo(next.getName()) < 0)) {
                next = file;
            }
        }
        return next;
    }

    public void close() {
    }
}
