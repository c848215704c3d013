/*
 * Turns messages from the clone into response files for the REST layer. putData hands every data
 * message to NodeRest and, for admin responses to "/higherSequence" and "/checkHashs", writes the
 * body to a file named by the message's "fileName" property. putRequestData collects ledger
 * history between a BEGINHISTO and an ENDHISTO message, then writes the serialized history after a
 * "200" status line. Each file is written in filesPath and then moved into its "files/"
 * subdirectory. resolveIn keeps both paths inside their directory.
 */
package org.quateria.node.adminlib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;

import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.KMsg;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.node.rest.lib.EventEmitter;
import org.quateria.node.rest.lib.QuateriaAction;
import org.quateria.node.rest.lib.NodeRest;
import org.quateria.util.Logger;

public class NodeAdmin {

    private Logger logger;
    private String filesPath;
    private NodeRest nodeRest;
    private LedgerResponseCallback ledgerCallback;
    /**
     * The history buffer is replaced on BEGINHISTO and filled by other request messages. It is not
     * cleared after ENDHISTO.
     */
    private ArrayList<KMsg> ledgerMessages;

    public NodeAdmin(Clone clone, EventEmitter.EventCallback eventCallback, LedgerResponseCallback ledgerCallback) {

        logger = clone.getClonePreferences().getLoadConfig().getLogger();
        this.ledgerCallback = ledgerCallback;
        filesPath = clone.getClonePreferences().getLoadConfig().getFilesPath();
        ledgerMessages = new ArrayList<>();
        nodeRest = new NodeRest(clone, eventCallback);

        // The trailing slash lets "files/" append as a subdirectory, so "/data" becomes "/data/"
        // and the target directory "/data/files/".
        if (!filesPath.endsWith("/")) {
            filesPath = filesPath + "/";
        }

    }

    public void putData(KMessage kmessage) {

        KMsg msg = KMsg.setMessage(kmessage);
        nodeRest.putData(msg);
        byte[] bodyData = msg.getBody();

        // Only ADMIN (action responses) writes files; every message is still passed to nodeRest
        // first.
        switch (msg.getType()) {

            // action response messages
            case KMessage.ADMIN:

                switch (msg.getKey()) {
                    case "/higherSequence":

                        // Example: body "42" from address "a1" gives the line
                        // "higherSequence,42,a1".
                        String higherSequence = "higherSequence," + new String(bodyData) + "," + msg.getAddress();

                        logger.log_srvMsg("QuateriaNodeAdminLib", "NodeAdmin", Logger.DEBUG, "higherSequence received = " + higherSequence);
                        try {
                            String fileName = msg.getProps().getProp("fileName");
                            Path source = resolveIn(filesPath, fileName);
                            Path target = resolveIn(filesPath + "files/", fileName);
                            // Because the file is written in filesPath and then moved, it appears
                            // in files/ only after its content is written. A missing fileName
                            // property or an existing target makes a step throw, and the exception
                            // is logged and dropped.
                            Files.write(source, (higherSequence + "\r\n").getBytes());
                            Files.move(source, target);

                        } catch (Exception ex) {
                            logger.log_srvMsg("QuateriaNodeAdminLib", "NodeAdmin", Logger.ERR, ex);
                        }
                        break;

                    case "/checkHashs":
                        // The body is wrapped in square brackets, so "a,b" becomes "[a,b]".
                        String checkHash = "[" + new String(bodyData) + "]";
                        logger.log_srvMsg("QuateriaNodeAdminLib", "NodeAdmin", Logger.INFO, "/checkHash = " + checkHash);
                        try {
                            String fileName = msg.getProps().getProp("fileName");
                            Path source = resolveIn(filesPath, fileName);
                            Path target = resolveIn(filesPath + "files/", fileName);
                            Files.write(source, (checkHash + "\r\n").getBytes());
                            Files.move(source, target);
                        } catch (Exception ex) {
                            logger.log_srvMsg("QuateriaNodeAdminLib", "NodeAdmin", Logger.ERR, ex);
                        }
                        break;

                }

                break;

            default:
                break;

        }
    }

    public void putRequestData(KMessage kmessage) {
        nodeRest.putRequestData(kmessage);
        KMsg msg = KMsg.setMessage(kmessage);

        String fileName = msg.getProps().getProp("fileName");

        // An ENDHISTO without a fileName falls to the last branch and is buffered like a history
        // entry.
        if (msg.getKey().equals("BEGINHISTO")) {
            ledgerMessages = new ArrayList<>();

        } else if (msg.getKey().equals("ENDHISTO") && fileName != null) {
            String response = ledgerCallback.onNewResponse(ledgerMessages);
            try {
                Path source = resolveIn(filesPath, fileName);
                Path target = resolveIn(filesPath + "files/", fileName);
                // The file holds "200\n" plus the callback's text. The atomic move throws if the
                // file system cannot do it, and only IOException is logged here.
                Files.write(source, ("200\n" + response + "\r\n").getBytes(), StandardOpenOption.CREATE);
                Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ex) {
                logger.log_srvMsg("QuateriaNodeAdminLib", "NodeAdmin", Logger.ERR, ex);
            }

        } else {
            // Each history entry carries a whole serialized message in its body, which is rebuilt
            // into a KMsg before it is buffered.
            KMsg ledgerMessage = KMsg.setMessage(KMsg.build(msg.getBody()));
            ledgerMessages.add(ledgerMessage);

        }

    }

    public void setCustomAction(QuateriaAction customAction) {
        nodeRest.setCustomAction(customAction);
    }

    /**
     * Example: with base "/data", "x.txt" gives "/data/x.txt". "../x" and an absolute "/etc/x"
     * resolve outside the base, "" and "." resolve onto it, and all four raise IOException.
     */
    private static Path resolveIn(String dir, String fileName) throws IOException {
        Path base = Paths.get(dir).toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

}
