/*
 * Holds a domain and a phone number string, both null until assigned.
 */
package com.welvomex.ichecker.backend.model;

public class ConfigurationBarcodeModel {

    public String domain;
    public String phone;

}
