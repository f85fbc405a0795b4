/*
 * Pairs a version string with the AppCfgConfig it describes.
 */
package com.welvomex.ichecker.backend.model;

public class AppCfgResult {
	public String version;
	public AppCfgConfig config;

}
