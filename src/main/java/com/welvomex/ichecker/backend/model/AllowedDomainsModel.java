/*
 * Gson target for a JSON-RPC reply whose result is a two-dimensional string array.
 */
package com.welvomex.ichecker.backend.model;

public class AllowedDomainsModel {
    public int id;
    public String jsonrpc;
    public String[][] result;

}
