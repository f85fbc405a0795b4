package com.welvomex.ichecker.backend.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class BtnCfgModel { // this class is used to keep the configuration data about the GUI buttons
    public int number;
    public String text;
    public String color;
    public String icon;
    /**
     * Feature flags default to -1, which stays when the JSON omits the key.
     */
    @Expose
    public int gps = -1;
    @Expose
    public int camera = -1;
    @Expose
    public boolean front_camera = false;
    @Expose
    public int barcode = -1;
    @Expose
    public int barcode_multi = -1;
    @Expose
    public int nfc = -1;
    @Expose
    public int note = -1;
    @Expose
    public List<NoteModel> notes;
}
