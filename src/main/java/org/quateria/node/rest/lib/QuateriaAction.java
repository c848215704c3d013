/*
 * Pluggable handlers; a null return makes RequestParser fall back to the next handler.
 */
package org.quateria.node.rest.lib;

import java.util.Map;

public interface QuateriaAction {

    String handleActionRequest(String action, String requestPath, Map<String, Object> query);
    String handleNodeActionRequest(String requestPath, String fileName);
}
