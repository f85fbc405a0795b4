/*
 * Gson target for a successful JSON-RPC reply whose result holds a list of messages and a
 * new_config flag.
 */
package com.welvomex.ichecker.backend.model;

import java.util.List;

public class PositiveResponeModel {

    public int id;
    public String jsonrpc;
    public Result result;

    public static class Result {
        public List<Message> message;
        /**
         * Stays false when the JSON omits it, because Gson runs this class's no-argument
         * constructor.
         */
        public boolean new_config = false;
    }

    public static class Message {
        public int id;
        public String body;
        public boolean need_confirm = false;
        public boolean secure = false;

        /**
         * Copies all four fields of another Message by delegating to the full constructor; a null
         * argument throws NullPointerException.
         */
        public Message(Message message) {
            this(message.id, message.body, message.need_confirm, message.secure);
        }
        public Message(int id, String body, boolean confirm, boolean secure) {
            this.id = id;
            this.body = body;
            this.need_confirm = confirm;
            this.secure = secure;
        }
    }
}
