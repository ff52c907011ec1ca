/*
 * Runs EventMonitor.main against the stub queue manager and checks what it prints and logs.
 * Standard output is captured into a buffer before each test, and the standard streams and the
 * mq.queues property are reset after each one. The monitoring test runs main on a daemon thread
 * over a temporary copy of the sample event queue, then polls the buffer until whole XML documents
 * appear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// runs EventMonitor on the stand-in queue manager in stubs/
public class EventMonitorTest {
    /**
     * The originals are kept so restore can put them back; err is saved too because running main
     * replaces standard error.
     */
    private PrintStream out = System.out;
    private PrintStream err = System.err;
    private ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        System.setOut(out);
        // execute() sends standard error into a pipe
        System.setErr(err);
        // Without this, later tests would read their queues from the temporary folder instead of
        // the default stubs/queues.
        System.clearProperty("mq.queues");
    }

    @Test
    public void usagePrintsTheUsageLineWithoutConnecting() {
        EventMonitor.main(new String[] {"-?"});
        EventMonitor.main(new String[] {"?"});
        // Carriage returns are dropped so the check holds under either line separator, and each
        // usage line is followed by a blank line.
        assertEquals("Usage: EventMonitor [EventQueue] [QMgrName]\n\n"
                + "Usage: EventMonitor [EventQueue] [QMgrName]\n\n", printed.toString().replace("\r", ""));
    }

    @Test(timeout = 60000)
    public void monitorPrintsEachBatchOfEventsAsOneDocument() throws Exception {
        // a copy of the sample queue, so that a message can be added while it runs
        Path queues = Files.createTempDirectory(Paths.get("target"), "queues");
        Path queue = Files.createDirectory(queues.resolve("SYSTEM.ADMIN.PERFM.EVENT"));
        File[] samples = new File("stubs/queues/SYSTEM.ADMIN.PERFM.EVENT").listFiles();
        for (File sample : samples) {
            Files.copy(sample.toPath(), queue.resolve(sample.getName()));
        }
        System.setProperty("mq.queues", queues.toString());
        // The thread is a daemon because the monitor keeps waiting for further events, so it must
        // not keep the JVM alive after the test.
        Thread monitor = new Thread(() -> EventMonitor.main(new String[0]));
        monitor.setDaemon(true);
        monitor.start();

        String first = waitForDocuments(1);
        assertTrue(first.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><EventMonitor version=\"0.1\" class=\"MQUtilities\"><MESSAGE>\n"
                + "<COMMAND>MQCMD_PERFM_EVENT</COMMAND>\n<REASON>MQRC_Q_DEPTH_HIGH</REASON>\n<MQCA_Q_MGR_NAME>QM1</MQCA_Q_MGR_NAME>\n"));
        assertTrue(first.contains("<MQIA_HIGH_Q_DEPTH>800</MQIA_HIGH_Q_DEPTH>\n"));
        assertTrue(first.contains("<REASON>MQRC_Q_FULL</REASON>\n"));
        // The number of split parts minus one is the number of MESSAGE elements, so the first
        // document must hold exactly two messages.
        assertEquals(2, first.split("<MESSAGE>").length - 1);

        // more standard error than the pipe holds neither blocks the writer nor is hidden
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getRootLogger().addAppender(appender);
        char[] warning = new char[2000];
        Arrays.fill(warning, 'w');
        System.err.println(warning);
        // The stub queue only returns files whose names sort after the last one browsed, so this
        // copy is given a late name to be seen as a new message.
        Files.copy(samples[0].toPath(), queue.resolve("zz-added"));
        String second = waitForDocuments(2).substring(first.length());
        assertEquals(1, second.split("<MESSAGE>").length - 1);
        Logger.getRootLogger().removeAppender(appender);
        assertTrue(log.toString().contains(new String(warning)));
    }

    @Test
    public void mqErrorIsLoggedWithItsReasonName() {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getRootLogger().addAppender(appender);
        try {
            EventMonitor.main(new String[] {"NO.SUCH.QUEUE"});
        } finally {
            Logger.getRootLogger().removeAppender(appender);
        }
        assertTrue(log.toString().contains("A WebSphere MQ error occurred : Reason code 2085 MQRC_UNKNOWN_OBJECT_NAME"));
    }

    // what was printed once the given number of documents is complete
    private String waitForDocuments(int count) throws InterruptedException {
        long giveUp = System.currentTimeMillis() + 30000;
        String text = printed.toString();
        // The -1 limit keeps a trailing empty part, so the length is the number of closing tags
        // plus one. With one document ending the text the length is 2 and a wait for count 1 ends.
        // Without the limit the length would be 1 and the loop would run until the assertion
        // fails.
        while (text.split("</EventMonitor>", -1).length <= count) {
            assertTrue("no document printed in time", System.currentTimeMillis() < giveUp);
            Thread.sleep(200);
            text = printed.toString();
        }
        return text;
    }
}
