package com.welvomex.ichecker.backend.model;

//This class is used to collect all parameters needed for the JsonRCP message
public class JsonRPCRequest {
    /**
     * Method event and id 1 apply to every request unless reassigned.
     */
    public double jsonrpc = 2.0;
    public String method = "event";
    public JsonRPCParams params;
    public int id = 1;
}
