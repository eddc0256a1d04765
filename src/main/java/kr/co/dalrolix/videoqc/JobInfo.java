/*
 * Turns a job-definition JSON string into the settings for one video check. Unset sensitivities
 * get defaults, and the detectors to run are read from the bits of jobType.
 */
package kr.co.dalrolix.videoqc;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JobInfo {
	int jobSeq;
	String contentId;
	String fileId;
	String componentType;
	int jobType;
    boolean detectColorbar =false;
    boolean detectBlank = false;
    boolean detectFreeze = false;
    int colorbarSensitivity;
    int blankSensitivity;
    int freezeSensitivity;
    int freezeRepeatFrames;
	String filePath;
	
	/**
	 * Parse or cast failures are thrown to the caller. SJVideoQC relies on this to report a bad
	 * job definition.
	 */
	JobInfo(String json) throws Exception {
		JSONParser jsonParser = new JSONParser();
		JSONObject jsonObject = null;
		jsonObject = (JSONObject) jsonParser.parse(json);
		
		this.jobSeq = Util.getIntFromJson(jsonObject, "jobSeq"); 
		this.contentId = (String) jsonObject.get("contentId");
		this.fileId = (String) jsonObject.get("fileId");
		this.componentType = (String) jsonObject.get("componentType");
		this.filePath = (String) jsonObject.get("filePath");
		this.colorbarSensitivity = Util.getIntFromJson(jsonObject, "colorbarSensitivity");
		// A zero read for a sensitivity is treated as unset and replaced by a default: 50 for
		// colorbar, 99 for blank and freeze.
		if(  this.colorbarSensitivity == 0 ) this.colorbarSensitivity = 50;
		this.blankSensitivity = Util.getIntFromJson(jsonObject, "blankSensitivity");
		if(  this.blankSensitivity == 0 ) this.blankSensitivity = 99;
		this.freezeSensitivity = Util.getIntFromJson(jsonObject, "freezeSensitivity");
		if(  this.freezeSensitivity == 0 ) this.freezeSensitivity = 99;
		this.freezeRepeatFrames = Util.getIntFromJson(jsonObject, "freezeRepeatFrames");
		// Any value below 2, including zero, falls back to 60 repeat frames.
		if(  this.freezeRepeatFrames < 2 ) this.freezeRepeatFrames = 60;
		this.jobType = Util.getIntFromJson(jsonObject, "jobType");
		// Each bit turns on one detector. For example, jobType 5 (binary 101) enables colorbar and
		// freeze but not blank.
		if ((this.jobType & 1 )  == 1 ) this.detectColorbar = true;
		if ((this.jobType & 2 )  == 2 ) this.detectBlank = true;
		if ((this.jobType & 4 )  == 4 ) this.detectFreeze = true;
	}
}
