/*
 * Fixed names for the configuration file and log file used at run time.
 */
package kr.co.dalrolix.videoqc;

public class SystemConstants {
	public static final String TAG = "Example.Corp";
	public static final String CONFIG_FILE = "sjvideoqc-config.json";
	public static final String LOG_FILE = "sjvideoqc.log";
}
