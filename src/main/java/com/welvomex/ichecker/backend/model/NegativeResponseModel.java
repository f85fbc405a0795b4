/*
 * Gson target for a JSON-RPC error reply: an error object with a code and message, plus detail
 * data such as a name, debug text, exception type and argument list.
 */
package com.welvomex.ichecker.backend.model;

import java.util.List;

public class NegativeResponseModel {

    public String jsonrpc;
    public int id;
    public NRError error;

    public static class NRError {
        public int code;
        public String message;
        public NRData data;
    }

    public static class NRData {
        public String name;
        public String debug;
        public String message;
        public String exception_type;
        public List<String> arguments;
    }
}
