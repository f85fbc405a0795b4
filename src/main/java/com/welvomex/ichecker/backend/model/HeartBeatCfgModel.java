/*
 * Holds a single heartbeat period as an int.
 */
package com.welvomex.ichecker.backend.model;

public class HeartBeatCfgModel {
    public int period;
}
