/*
 * Runs the external SjVideoChecker program on one job's file and returns what it prints to
 * standard output. Flags are added only for the detectors enabled in JobInfo.
 */
package kr.co.dalrolix.videoqc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QcRunner {
	protected final Logger Log = LoggerFactory.getLogger(this.getClass());
	private final JobInfo jobInfo;
	
	QcRunner(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}
	
	/**
	 * Returns the captured stdout, or null if the process could not start or did not exit with 0.
	 * Needs Settings.exe_path to be set before it is called.
	 */
	String analysis() {
		List<String> args = new ArrayList<>();
		args.add(Settings.exe_path + "/" + "SjVideoChecker");
	
		args.add("-i");
		args.add(this.jobInfo.filePath);
		if( this.jobInfo.detectColorbar ) {
			args.add("-c");
			args.add("-C");
			args.add(String.valueOf(this.jobInfo.colorbarSensitivity));
		}
		if( this.jobInfo.detectBlank ) {
			args.add("-b");
			args.add("-B");
			args.add(String.valueOf(this.jobInfo.blankSensitivity));
		}
		if( this.jobInfo.detectFreeze ) {
			args.add("-f");
			args.add("-F");
			args.add(String.valueOf(this.jobInfo.freezeSensitivity));
			args.add("-r");
			args.add(String.valueOf(this.jobInfo.freezeRepeatFrames));
		}
		
		ProcessBuilder pb = new ProcessBuilder(args);
		// The default stdout redirect is a pipe, which proc.getInputStream() reads below.
		pb.redirectOutput();
		// Stderr is discarded so its output cannot fill an unread pipe and stall the child
		// process.
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		StringBuilder builder = new StringBuilder();
		int exitCode = 1;
		try {
			Process proc = pb.start();
			BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = r.readLine();
			while( line != null ) {
				// Lines are joined with no separator, so the result is one single-line string.
				builder.append(line);
				line = r.readLine();
			}
			r.close();
			try {
				proc.waitFor();
				// If the wait is interrupted, exitCode keeps its initial 1 and the method returns
				// null.
				exitCode = proc.exitValue();
			} catch (InterruptedException e) {
				Log.error("anaysis interrupted", e);
			}
		} catch (IOException e) {
			Log.error("executing SjVideoChecker failed.", e);
			return null;
		}
		if( exitCode != 0 ) return null;
		return builder.toString();
	}
}
