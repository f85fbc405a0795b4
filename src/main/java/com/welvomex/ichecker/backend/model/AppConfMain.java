/*
 * Top-level JSON-RPC reply envelope holding an id, the protocol version string and an
 * AppCfgResult.
 */
package com.welvomex.ichecker.backend.model;

public class AppConfMain {
    public int id;
    public String jsonrpc;
    public AppCfgResult result;
}
