/*
 * Validates an admin ledger request, given as a URI, before passing it to the clone.
 * handleNodeActionRequest reads the path and the decoded query and checks the parameters that path
 * requires. It then checks that the clone holds a mem cache for the requested address. Only then
 * are the raw message and file name forwarded through sendNodeActionRequest. Each refusal comes
 * back as a "406" status line followed by a JSON object with an "error" field.
 */
package org.quateria.node.admin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.quateria.cache.lib.Clone;
import org.quateria.node.rest.lib.QuateriaAction;
import org.quateria.node.rest.lib.RequestParser;
import org.quateria.util.Logger;

public class AdminAction implements QuateriaAction {

    private Clone clone;
    private Logger logger;

    public AdminAction(Clone clone, Logger logger) {
        this.clone = clone;
        this.logger = logger;
    }

    @Override
    public String handleNodeActionRequest(String message, String fileName) {

        try {

            URI uri = new URI(message);
            String path = uri.getPath();
            String encodedQuery = uri.getQuery();
            JsonObject answer = new JsonObject();
            String error;
            Map<String, Object> decodedParams = RequestParser.getQueryParams(encodedQuery);
            // Each known path has its own list of required parameters, and any other path is
            // refused as "request not found". For example, "/ledger/bySequence?address=a" lacks
            // "seq", so the answer's error is "seq null".
            switch (path) {
                case "/ledger/bySequence":
                    if ((error = findMissingParam(new String[]{"address", "seq"}, decodedParams)) != null) {
                        answer.addProperty("error", error + " null");
                        return errorResponse(answer);
                    }
                    break;
                case "/ledger/betweenSequences":
                    if ((error = findMissingParam(new String[]{"address", "fromSeq", "toSeq", "pageSize", "userToken"}, decodedParams)) != null) {
                        answer.addProperty("error", error + " null");
                        return errorResponse(answer);
                    }
                    break;
                case "/ledger/fromLast":
                    if ((error = findMissingParam(new String[]{"address", "n"}, decodedParams)) != null) {
                        answer.addProperty("error", error + " null");
                        return errorResponse(answer);
                    }
                    break;
                // The four search paths share one list of required parameters.
                case "/ledger/nextSearch":
                case "/ledger/previousSearch":
                case "/ledger/firstSearch":
                case "/ledger/lastSearch":
                    if ((error = findMissingParam(new String[]{"address", "pageSize", "userToken"}, decodedParams)) != null) {
                        answer.addProperty("error", error + " null");
                        return errorResponse(answer);
                    }
                    break;
                default:
                    answer.addProperty("error", "request not found");
                    return errorResponse(answer);
            }
            // Every accepted path requires "address", so the key is present here. The check below
            // refuses an address that has no mem cache in the clone.
            String addressDecoded = (String) decodedParams.get("address");
            if (clone.getMemCache(addressDecoded) == null) {
                answer.addProperty("error", addressDecoded + " not exist or you are not authorized on this address");
                return errorResponse(answer);
            }
            // On success the request is forwarded and the method returns null instead of an answer
            // string.
            clone.sendNodeActionRequest(message, fileName);
        } catch (URISyntaxException | UnsupportedEncodingException ex) {
            // A malformed URI or bad encoding is refused like a missing parameter.
            logger.log_srvMsg("QuateriaNodeAdmin", "Client", Logger.ERR, ex);
            JsonObject answer = new JsonObject();
            answer.addProperty("error", "request not valid");
            return errorResponse(answer);
        }
        return null;
    }

    /**
     * Always returns null, because this action only answers node action requests.
     */
    @Override
    public String handleActionRequest(String action, String requestPath, Map<String, Object> query) {
        return null;
    }

    /**
     * Example result: "406\n{"error":"request not found"}".
     */
    private static String errorResponse(JsonObject answer) {
        return "406\n" + new Gson().toJson(answer);
    }

    /**
     * Returns the first name, in array order, whose key is absent, or null when all are present. A
     * key mapped to null counts as present because only containsKey is checked, and an empty array
     * returns null.
     */
    private static String findMissingParam(String[] params, Map<String, Object> bodyParams) {
        for (String param : params) {
            if (!bodyParams.containsKey(param)) {
                return param;
            }
        }
        return null;
    }
}
