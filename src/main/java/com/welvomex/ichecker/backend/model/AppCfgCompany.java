/*
 * Plain holder for a company's name, about text and logo strings.
 */
package com.welvomex.ichecker.backend.model;

public class AppCfgCompany {
    public String company_name;
    public String company_about;
    public String company_logo;
}
