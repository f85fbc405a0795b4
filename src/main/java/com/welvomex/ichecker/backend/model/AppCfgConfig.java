package com.welvomex.ichecker.backend.model;

import com.google.gson.JsonObject;

import java.util.Map;

public class AppCfgConfig {
	public int id;
	public AppCfgCompany company;
	public String app_color;
	/**
	 * Services stay raw JsonObject; no typed model is applied during deserialization.
	 */
	public JsonObject[] services;
	public Map<String,String> app_strings; //Hash table with the strings for the app localization
	public PositiveResponeModel.Message message;
}
