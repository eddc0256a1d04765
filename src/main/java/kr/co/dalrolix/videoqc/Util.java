package kr.co.dalrolix.videoqc;

import java.io.File;

import org.json.simple.JSONObject;

public class Util {
	/**
	 * @return the number under the key, 0 when the key is absent
	 */
	static int getIntFromJson(JSONObject jsonObject, String key) {
		// A Number cast accepts any numeric JSON value; a fraction is truncated by intValue.
		Number value = (Number) jsonObject.get(key);
		if( value == null ) return 0;
		return value.intValue();
	}
	
	/**
	 * @return true when the folder exists or was made with its parents
	 */
	static boolean prepareFolder(String path) {
		File folder = new File(path);
		// An existing folder is checked first because mkdirs returns false for it.
		return folder.isDirectory() || folder.mkdirs();
	}
}
