/*
 * Starts the admin node: it loads preferences from the first command-line argument, builds a
 * Clone, wires an AdminAction and a NodeAdmin to it, and connects. NodeAdmin receives two
 * serializers defined here. One turns a single event message into a JSON object, and the other
 * turns a collected ledger history into a JSON array. Both use the same fields: body, check and
 * props frame are Base64 encoded, and date and time are read from the message properties.
 */
package org.quateria.node.admin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.List;

import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.ClonePreferences;
import org.quateria.cache.lib.KMsg;
import org.quateria.node.adminlib.LedgerResponseCallback;
import org.quateria.node.adminlib.NodeAdmin;
import org.quateria.node.rest.lib.EventEmitter;
import org.quateria.util.Logger;

public class Client {

    private Clone clone;
    private Logger logger;
    private QuateriaClientCallBack callback;
    private ClonePreferences preferences;

    /**
     * args[0] must exist, since it is handed to ClonePreferences, and the logger is taken from the
     * loaded configuration.
     */
    public Client(String[] args) {
        preferences = new ClonePreferences(args[0]);
        this.logger = preferences.getLoadConfig().getLogger();
    }

    /**
     * Any exception from wiring or connecting is logged and not rethrown, so run returns normally.
     */
    public void run() {
        try {
            initComponents();
        } catch (Exception ex) {
            logger.log_srvMsg("QuateriaNodeREST", "Client", Logger.ERR, ex);
        }

    }

    /**
     * The NodeAdmin and its custom action are set up before the client callback is built around
     * that NodeAdmin. connect is called last, with that callback.
     */
    public void initComponents() {

        clone = new Clone(preferences);
        AdminAction adminAction = new AdminAction(clone, logger);
        // Returns the JSON text of one message. If building it throws, the error is logged and an
        // empty string is returned.
        NodeAdmin admin = new NodeAdmin(clone, new EventEmitter.EventCallback() {
                                            @Override
                                            public String onEvent(KMsg kmsg) {
                                                try {

                                                    JsonObject element = new JsonObject();
                                                    element.addProperty("address", kmsg.getAddress());
                                                    element.addProperty("key", kmsg.getKey());
                                                    element.addProperty("globalSequence", kmsg.getGlobalSequence());
                                                    element.addProperty("sequence", kmsg.getSequence());
                                                    element.addProperty("previous", kmsg.getPrevious());
                                                    // Byte arrays are Base64 encoded so they fit in JSON
                                                    // string values.
                                                    element.addProperty("body", Base64.getEncoder().encodeToString(kmsg.getBody()));
                                                    element.addProperty("hash", Base64.getEncoder().encodeToString(kmsg.getCheck()));
                                                    element.addProperty("props", Base64.getEncoder().encodeToString(kmsg.getPropsFrame()));
                                                    element.addProperty("date", kmsg.getProp("date"));
                                                    element.addProperty("time", kmsg.getProp("time"));

                                                    return new Gson().toJson(element);

                                                } catch (Exception ex) {
                                                    logger.log_srvMsg("QuateriaNodeAdmin", "Client", Logger.ERR, ex);
                                                }
                                                return "";
                                            }
                                        },
                new LedgerResponseCallback() {
                    @Override
                    public String onNewResponse(List<KMsg> ledgerMessages) {
                        JsonArray array = new JsonArray();
                        System.out.println("onNewResponse");
                        for (KMsg kmsg : ledgerMessages) {

                            JsonObject element = new JsonObject();
                            element.addProperty("address", kmsg.getAddress());
                            element.addProperty("key", kmsg.getKey());
                            element.addProperty("globalSequence", kmsg.getGlobalSequence());
                            element.addProperty("sequence", kmsg.getSequence());
                            element.addProperty("previous", kmsg.getPrevious());
                            element.addProperty("body", Base64.getEncoder().encodeToString(kmsg.getBody()));
                            element.addProperty("hash", Base64.getEncoder().encodeToString(kmsg.getCheck()));
                            element.addProperty("props", Base64.getEncoder().encodeToString(kmsg.getPropsFrame()));
                            element.addProperty("date", kmsg.getProp("date"));
                            element.addProperty("time", kmsg.getProp("time"));
                            array.add(element);

                        }
                        System.out.println(new Gson().toJson(array));
                        return new Gson().toJson(array);
                    }
                }
        );
        // The admin action is passed on to the NodeRest held by NodeAdmin.
        admin.setCustomAction(adminAction);
        callback = new QuateriaClientCallBack(this, admin);
        clone.connect(callback);

    }

    public static void main(String[] args) {
        new Client(args).run();
    }

    public Logger getLogger() {
        return logger;
    }

    public Clone getClone() {
        return clone;
    }

    public ClonePreferences getClonePreferences() {
        return preferences;
    }

}
