/*
 * Turns request lines from a pipe into response files. handleRequest splits a line into a file
 * name, an action and a URI, then asks the default handler and, if that returns null, the custom
 * handler. The answer is written to a file that is then atomically moved into the files/
 * subdirectory, so readers there see only complete files. getQueryParams parses query strings for
 * this class and for NodeRest. resolveFile keeps every written path inside its directory.
 */
package org.quateria.node.rest.lib;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quateria.cache.lib.Clone;
import org.quateria.util.Logger;

public class RequestParser {

    public static final String LEDGER_RQS = "/ledger";

    private QuateriaAction defaultAction;
    private QuateriaAction customAction;
    private Logger logger;
    private String filesPath;

    public RequestParser(Clone clone, QuateriaAction defaultAction, Logger logger) {
        this.logger = logger;
        this.defaultAction = defaultAction;
        filesPath = clone.getClonePreferences().getLoadConfig().getFilesPath();
        if (!filesPath.endsWith("/")) {
            filesPath =  filesPath + "/";
        }
    }

    public void handleRequest(String request){
        String response;
        // Exactly four ':'-separated fields are required; for example, r1:x:GET:/status?a=1 gives
        // file r1, action GET, path /status and params {a=1}. The second field is not read. A URI
        // holding another ':' changes the field count, and that line is only logged.
        if(request != null && request.split(":").length == 4){
            String fileName = request.split(":")[0];
            try {
                String action = request.split(":")[2];
                String path = (new URI(request.split(":")[3])).getPath();
                String query = (new URI(request.split(":")[3])).getQuery();
                logger.log_srvMsg("NodeRESTLib", "RequestParser", Logger.INFO, "handleRequest path: " + path);
                logger.log_srvMsg("NodeRESTLib", "RequestParser", Logger.INFO, "handleRequest query: " + query);
                Map<String, Object> params = getQueryParams(query);
                logger.log_srvMsg("NodeRESTLib", "RequestParser", Logger.INFO, "handleRequest params: " + params.toString());
                // Ledger paths get the raw URI text rather than parsed params, and if both
                // handlers return null no response file is written.
                if(path.startsWith(LEDGER_RQS)) {
                    response = defaultAction.handleNodeActionRequest(request.split(":")[3], fileName);
                    if(response == null && customAction != null) {
                        response = customAction.handleNodeActionRequest(request.split(":")[3], fileName);
                    }
                    if(response != null) {
                        Files.write(resolveFile(filesPath, fileName), (response + "\r\n").getBytes(), StandardOpenOption.CREATE);
                        Files.move(resolveFile(filesPath, fileName), resolveFile(filesPath + "files/", fileName), StandardCopyOption.ATOMIC_MOVE);
                    }
                } else {
                    response = defaultAction.handleActionRequest(action, path, params);
                    if(response == null && customAction != null) {
                        response = customAction.handleActionRequest(action, path, params);
                    }
                    // Non-ledger requests always produce a file, holding 405 when neither handler
                    // has an answer.
                    if(response == null || response.equals("")) {
                        response = "405\n";
                    }
                    Files.write(resolveFile(filesPath, fileName), (response + "\r\n").getBytes(), StandardOpenOption.CREATE);
                    Files.move(resolveFile(filesPath, fileName), resolveFile(filesPath + "files/", fileName), StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (Exception e) {
                logger.log_srvMsg("NodeRESTLib", "RequestParser", Logger.ERR, "err request=" + request);
                logger.log_srvMsg("NodeRESTLib", "RequestParser", Logger.ERR, e);
                // On any failure a response file holding [] is still written and moved; if that
                // write also fails, it is only logged.
                if(fileName != null) {
                    try {
                        Files.write(resolveFile(filesPath, fileName), ("[]" + "\r\n").getBytes(), StandardOpenOption.CREATE);
                        Files.move(resolveFile(filesPath, fileName), resolveFile(filesPath + "files/", fileName), StandardCopyOption.ATOMIC_MOVE);
                    } catch (IOException err) {
                        logger.log_srvMsg("NodeRESTLib", "RequestParser", Logger.ERR, err);
                    }
                }
            }
        } else {
            logger.log_srvMsg("NodeRESTLib", "RequestParser", Logger.WARNING, "Received null or invalid request from fifo request=" + request);
        }
    }

    /**
     * Splits on '&' and each pair on its first '='. A pair without '=' maps to null, and repeated
     * names collect into a list, so a=1&a=2&b gives {a=[1, 2], b=null}. Values stay undecoded. A
     * null query gives an empty map, and an empty query gives one entry with an empty name.
     */
    public static Map<String, Object> getQueryParams(String query) throws UnsupportedEncodingException {
        Map<String, Object> params = new HashMap<>();
        if (query != null) {
            String[] param = null;
            String[] pairs = query.split("[&]");
            for (String pair : pairs) {
                param = pair.split("[=]", 2);
                String name = null;
                String value = null;
                if (param.length > 0) name = param[0];
                if (param.length > 1) value = param[1];
                // A repeated name whose first value was null stays null, since neither branch
                // matches.
                if (params.containsKey(name)) {
                    Object obj = params.get(name);
                    if (obj instanceof List<?>) {
                        List<String> values = (List<String>) obj;
                        values.add(value);

                    } else if (obj instanceof String) {
                        List<String> values = new ArrayList<>();
                        values.add((String) obj);
                        values.add(value);
                        params.put(name, values);
                    }
                } else {
                    params.put(name, value);
                }
            }
        }
        return params;
    }

    public void setCustomAction(QuateriaAction customAction) {
        this.customAction = customAction;
    }

    /**
     * Throws IOException for names that normalize outside dir or to dir itself, such as ../x, . or
     * an empty name.
     */
    private Path resolveFile(String dir, String name) throws IOException {
        Path base = Paths.get(dir).toAbsolutePath().normalize();
        Path file = base.resolve(name).normalize();
        if (!file.startsWith(base) || file.equals(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }
}
