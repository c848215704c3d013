/*
 * Reads a named pipe line by line and passes each line to a listener, and is meant to run on its
 * own thread. The constructor creates the parent directories and, through a bash mkfifo call, the
 * pipe itself if it is missing. run reopens the pipe each time all writers close it, so it keeps
 * serving new writers until an error occurs.
 */
package org.quateria.node.rest.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.quateria.util.Logger;

public class FifoReader implements Runnable {

    private String fifoPath;
    private FifoListener listener;
    private Logger logger;

    public interface FifoListener {
        void onNewLine(String line);
    }

    public FifoReader(String fifoPath, FifoListener listener, Logger logger) {
        this.fifoPath = fifoPath;
        this.listener = listener;
        this.logger = logger;

        File fifoFile = new File(fifoPath);

        // make sure the directory exists
        if (!fifoFile.getParentFile().exists()) {
            logger.log_srvMsg("NodeRESTLib", "FifoReader", Logger.INFO, "mkdirs: " + fifoFile.getParentFile().getAbsolutePath().toString());
            fifoFile.getParentFile().mkdirs();
        }

        // make sure the fifo exists
        if (!fifoFile.exists()) {
            try {
                logger.log_srvMsg("NodeRESTLib", "FifoReader", Logger.INFO, "createFIFO: " + fifoPath);
                // mkfifo is awaited, so the pipe exists when run first opens it.
                ProcessBuilder pb = new ProcessBuilder("bash", "-c", "mkfifo " + fifoPath);
                pb.inheritIO();
                pb.start().waitFor();
            } catch (IOException | InterruptedException e) {
                logger.log_srvMsg("NodeRESTLib", "FifoReader", Logger.ERR, e);
            }
        }
    }

    @Override
    public void run() {
        BufferedReader reader = null;
        while (true) {
            try {
                // Opening a FIFO for reading blocks until a writer opens it. readLine returns null
                // once every writer has closed, which ends this pass and leads to a reopen.
                reader = new BufferedReader(new FileReader(fifoPath));
                String line;
                while ((line = reader.readLine()) != null) {
                    listener.onNewLine(line);
                }
                reader.close();
            } catch (Exception e) {
                logger.log_srvMsg("NodeRESTLib", "FifoReader", Logger.ERR, e);
                // Any failure, including an exception thrown by the listener, restores the
                // interrupt flag and stops reading for good.
                Thread.currentThread().interrupt();
                break;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        logger.log_srvMsg("NodeRESTLib", "FifoReader", Logger.ERR, e);
                    }
                }
            }
        }
    }
}
