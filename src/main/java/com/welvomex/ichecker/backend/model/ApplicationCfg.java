package com.welvomex.ichecker.backend.model;

import java.util.List;
import java.util.Map;

//This class is used to collect all configuration data for the application
public class ApplicationCfg {
    /**
     * Strings default to empty so readers need no null check; the lists and map stay null until
     * set.
     */
    public String companyName = "";
    public String companyAbout = "";
    public String backgroundColor = "";
    public String logo = "";
    public String domain = "";
    public String phoneNumber = "";

    public int heartBeatPeriod = 0;
    public List<BtnCfgModel> buttonsCfg = null;
    public List<NfcCfgModel> nfcCfg = null;
    public Map<String,String> appStrings = null;
}
