/*
 * Associates a numeric id with button text; the constructor stores its number argument as id.
 */
package com.welvomex.ichecker.backend.model;

public class DataButtonModel {
    public int id;
    public String text;


    public DataButtonModel(int number, String text) {
        this.text = text;
        this.id = number;
    }
}
