package com.welvomex.ichecker.backend.model;

/**
 * All three flags default to false when missing from the JSON.
 */
public class NfcCfgModel {
   public boolean gps;
   public boolean data1;
   public boolean data2;
}
