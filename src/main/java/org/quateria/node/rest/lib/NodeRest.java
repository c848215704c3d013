/*
 * Wires up a node's REST bridge: an EventEmitter for outgoing events, a RequestParser for incoming
 * requests, and two FifoReader threads on pipes under the configured files path. Lines on
 * events_fifo can change the events file name, which also flushes pending events, and lines on
 * requests_fifo go straight to the parser. Messages given to putData become events unless they are
 * ADMIN. The instance doubles as the lock EventEmitter uses for its files and for the name.
 */
package org.quateria.node.rest.lib;

import java.util.Map;

import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.KMsg;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;

public class NodeRest  {

    private String eventsFileName;
    private Clone clone;
    private EventEmitter eventEmitter;
    private RequestParser requestParser;
    private Logger logger;
    private String requestsFifoPath;
    private String eventsFifoPath;

    public NodeRest(Clone clone, EventEmitter.EventCallback callback) {
        this.clone = clone;
        this.logger = clone.getClonePreferences().getLoadConfig().getLogger();
        // The emitter is built before eventsFileName gets its initial value; its ping thread reads
        // the name only after a 30-second sleep.
        eventEmitter = new EventEmitter(this, callback);
        requestParser = new RequestParser(clone, new ActionRequests(clone, logger), logger);
        eventsFileName = "tmp";
        String basePath = clone.getClonePreferences().getLoadConfig().getFilesPath();
        if (!basePath.endsWith("/")) {
            basePath =  basePath + "/";
        }
        eventsFifoPath = basePath + "events_fifo";
        requestsFifoPath = basePath + "requests_fifo";
        new Thread(new FifoReader(eventsFifoPath, new FifoReader.FifoListener() {
            @Override
            public void onNewLine(String line) {
                logger.log_srvMsg("NodeRESTLib", "", Logger.INFO, "events fifo: " + line);
                try {
                    // Only the text after the first '?' is used, so
                    // cmd?action=setEventsFileName&fileName=e1 sets the name e1. A line without
                    // '?' throws, and the exception is only logged.
                    String query = line.split("\\?")[1];
                    Map<String, Object> params = RequestParser.getQueryParams(query);
                    if(params.get("action") != null && params.get("action").equals("setEventsFileName")){
                        String fileName = (String) params.get("fileName");
                        if(fileName != null) {
                            setEventsFileName(fileName);
                        }
                    }
                } catch (Exception e) {
                    logger.log_srvMsg("NodeRESTLib", "", Logger.ERR, e);
                }
            }
        }, logger)).start();
        new Thread(new FifoReader(requestsFifoPath, new FifoReader.FifoListener() {
            @Override
            public void onNewLine(String line) {
                requestParser.handleRequest(line);
            }
        }, logger)).start();
    }

    public void putData(KMessage msg){
        KMsg kMsg = KMsg.setMessage(msg);
        // ADMIN messages are dropped before they reach the event file.
        if(kMsg.getType() == KMessage.ADMIN){
            logger.log_srvMsg("NodeRESTLib", "", Logger.INFO, "putData admin msg");
            return;
        }
        eventEmitter.saveEvent(kMsg);
    }

    public void putRequestData(KMessage msg){
    }

    public String getEventsFileName() {
        return eventsFileName;
    }

    /**
     * Holding this monitor makes the name change and the flush one step with respect to saveEvent
     * and the ping thread, which lock the same object.
     */
    public void setEventsFileName(String eventsFileName) {
        synchronized (this) {
            this.eventsFileName = eventsFileName;
            eventEmitter.sendEvents();
        }
    }

    /**
     * An empty name tells EventEmitter there is no target, so events stay in the temp file.
     */
    public void resetEventFileName(){
        eventsFileName = "";
    }

    public Clone getClone() {
        return clone;
    }

    public void setCustomAction(QuateriaAction customAction) {
        this.requestParser.setCustomAction(customAction);
    }
}
