package com.welvomex.ichecker.backend.model;

import com.google.gson.annotations.Expose;

public class NoteModel {
    @Expose
    public int id = -1;
    @Expose
    public String text = null;

    /**
     * This constructor overwrites the -1 and null defaults.
     */
    public NoteModel(int id, String text) {
        this.id = id;
        this.text = text;
    }
}
