/*
 * Collects formatted events in a temporary file and hands them off by atomically moving that file
 * into an events directory, under a name that NodeRest supplies. saveEvent appends one line per
 * message and then calls sendEvents, which moves the file only while a name is set and then clears
 * the name. Until a new name arrives, later events pile up in the temporary file. A thread started
 * from the constructor writes a ping into the named file every 30 seconds. The NodeRest instance's
 * monitor guards all file work and the pingEnabled flag.
 */
package org.quateria.node.rest.lib;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.quateria.cache.lib.KMsg;
import org.quateria.util.Logger;

public class EventEmitter {

    private String eventsFilePath;
    private String basePath;
    private Logger logger;
    private boolean pingEnabled = true;
    private NodeRest nodeRest;
    private EventCallback callback;

    public interface EventCallback{
        String onEvent(KMsg kMsg);
    }

    /**
     * Example: a files path of /data becomes base /data/ and temp file /data/EVENT.tmp, and events
     * named e1 go to /data/events/e1.
     */
    public EventEmitter(NodeRest nodeRest, EventCallback callback) {
        this.callback = callback;
        this.nodeRest = nodeRest;
        basePath = nodeRest.getClone().getClonePreferences().getLoadConfig().getFilesPath();
        if (!basePath.endsWith("/")) {
            basePath =  basePath + "/";
        }
        eventsFilePath =  basePath + "EVENT.tmp";
        logger = nodeRest.getClone().getClonePreferences().getLoadConfig().getLogger();
        // A leftover temp file from an earlier run is deleted under the shared lock so its events
        // are not sent with new ones; a failed delete is only logged.
        synchronized (this.nodeRest) {
            if (Files.exists(Paths.get(eventsFilePath))) {
                try {
                    Files.delete(Paths.get(eventsFilePath));
                } catch (IOException e) {
                    logger.log_srvMsg("NodeRESTLib", "EventHandler", Logger.ERR, e);
                }
            }
        }
        ping();
    }

    /**
     * Each call starts one more looping thread, and the first check happens only after the first
     * 30-second sleep. Any exception, including an IOException from eventsFile for a rejected
     * name, ends the loop and the thread.
     */
    public void ping() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(30000);
                        synchronized (nodeRest) {
                            // A ping is skipped in the cycle right after sendEvents moved a file,
                            // then re-enabled for the next cycle, and while no name is set.
                            if(pingEnabled && !nodeRest.getEventsFileName().equals("")) {
                                logger.log_srvMsg("NodeRESTLib", "EventHandler", Logger.INFO, "write ping");
                                Files.write(eventsFile(nodeRest.getEventsFileName()), ("ping").getBytes(), StandardOpenOption.CREATE);
                            }
                            pingEnabled = true;
                        }
                    }
                } catch (Exception e) {
                    logger.log_srvMsg("NodeRESTLib", "EventHandler", Logger.ERR, e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The callback formats the message into one line. If opening, formatting or writing fails, the
     * failure is logged and the message is lost. sendEvents still runs, after this lock has been
     * released.
     */
    public void saveEvent(KMsg kMsg) {
        synchronized (nodeRest) {
            FileWriter out = null;
            try {
                out = new FileWriter(eventsFilePath, true);
                out.write(callback.onEvent(kMsg) + "\n");

            } catch (Exception e) {
                logger.log_srvMsg("NodeRESTLib", "EventHandler", Logger.ERR, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        logger.log_srvMsg("NodeRESTLib", "EventHandler", Logger.ERR, e);
                    }
                }
            }
        }
        sendEvents();
    }

    /**
     * Returns true when the temp file exists and a name is set, even if the move then failed and
     * was only logged; otherwise returns false and the file keeps growing.
     */
    public boolean  sendEvents() {
        synchronized (nodeRest) {
            if (Files.exists(Paths.get(eventsFilePath))) {
                if (!nodeRest.getEventsFileName().equals("")) {
                    try {
                        logger.log_srvMsg("NodeRESTLib", "EventHandler", Logger.INFO, "mv " + eventsFilePath + " " + basePath + "events/" + nodeRest.getEventsFileName());
                        Files.move(Paths.get(eventsFilePath), eventsFile(nodeRest.getEventsFileName()), StandardCopyOption.ATOMIC_MOVE);
                        pingEnabled = false;
                        // Clearing the name means each setting of the name receives at most one
                        // moved file.
                        nodeRest.resetEventFileName();
                    } catch (IOException e) {
                        logger.log_srvMsg("NodeRESTLib", "EventHandler", Logger.ERR, e);
                    }
                    return true;
                }
            }
            return  false;
        }
    }

    /**
     * Throws IOException for names that normalize outside the events directory, for example ../x,
     * so a name from the fifo cannot place files elsewhere.
     */
    private Path eventsFile(String name) throws IOException {
        Path dir = Paths.get(basePath + "events/").toAbsolutePath().normalize();
        Path file = dir.resolve(name).normalize();
        if (!file.startsWith(dir)) {
            throw new IOException("Invalid events file name: " + name);
        }
        return file;
    }
}
