/*
 * Maps a request path and its query parameters onto the Clone's cache calls and turns each outcome
 * into a status-prefixed answer. A first switch picks the parameters each path needs, or answers
 * /addresses at once. A loop then refuses the request with 406 when a parameter is missing, and a
 * second switch calls get, put, remove or addAddressRequest. result and refused build the 200 and
 * 406 bodies from each boolean outcome.
 */
package org.quateria.node.rest.lib;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.KMsg;
import org.quateria.util.Logger;

/**
 * The default action: reads and writes the clone's caches. Answers are a status line, a newline,
 * then JSON; paths it doesn't know return null so the next action in the chain can answer.
 */
public class ActionRequests implements QuateriaAction {

    private Clone clone;
    private Logger logger;

    public ActionRequests(Clone clone, Logger logger) {
        this.clone = clone;
        this.logger = logger;
    }

    @Override
    public String handleActionRequest(String action, String requestPath, Map<String, Object> query) {
        String[] required;
        // Only the four paths below go on to the parameter check; /addresses needs no parameter.
        switch (requestPath) {
            case "/get":
            case "/remove":
                required = new String[]{"address", "key"};
                break;
            case "/put":
                required = new String[]{"address", "key", "value"};
                break;
            case "/addAddress":
                required = new String[]{"address"};
                break;
            case "/addresses":
                return "200\n" + new Gson().toJson(clone.getAddresses());
            default:
                return null;
        }
        // The check runs in listed order, so /get?address=/none with no key answers 406
        // {"error":"key null"}.
        for (String name : required) {
            if (!query.containsKey(name)) {
                return refused(name + " null");
            }
        }
        // The casts throw ClassCastException if the parser put something other than a String in
        // the map.
        String address = (String) query.get("address");
        String key = (String) query.get("key");
        logger.log_srvMsg("NodeRESTLib", "ActionRequests", Logger.DEBUG, requestPath + " address=" + address + " key=" + key);
        switch (requestPath) {
            case "/get":
                // A null from clone.get is answered with 406 and "<key> not found in <address>".
                KMsg msg = clone.get(address, key);
                if (msg == null) {
                    return refused(key + " not found in " + address);
                }
                JsonObject element = new JsonObject();
                element.addProperty("address", msg.getAddress());
                element.addProperty("key", msg.getKey());
                element.addProperty("sequence", msg.getSequence());
                // KMsg.CHARSET is the charset /put also uses to encode a value when a ttl is
                // given.
                element.addProperty("body", new String(msg.getBody(), KMsg.CHARSET));
                return "200\n" + new Gson().toJson(element);
            case "/put":
                String value = (String) query.get("value");
                String ttl = (String) query.get("ttl");
                // Without ttl the String overload is used. With one, the value is encoded with
                // KMsg.CHARSET and ttl is parsed as an int, so a non-numeric ttl throws
                // NumberFormatException instead of answering 406.
                return result(ttl == null ? clone.put(address, key, value)
                        : clone.put(address, key, value.getBytes(KMsg.CHARSET), Integer.parseInt(ttl)),
                        key + " not accepted on " + address);
            case "/remove":
                return result(clone.remove(address, key), key + " not accepted on " + address);
            default:
                // Only /addAddress reaches this branch, because the first switch already returned
                // for every other path. A false result is reported as the address already
                // existing.
                return result(clone.addAddressRequest(address), address + " already exist");
        }
    }

    /**
     * Node actions are validated and forwarded by the custom action.
     */
    @Override
    public String handleNodeActionRequest(String requestPath, String fileName) {
        return null;
    }

    private static String result(boolean accepted, String refusal) {
        return accepted ? "200\n{\"result\":true}" : refused(refusal);
    }

    /**
     * Gson escapes the message text, so a key or address that contains quotes still gives valid
     * JSON.
     */
    private static String refused(String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        return "406\n" + new Gson().toJson(answer);
    }
}
