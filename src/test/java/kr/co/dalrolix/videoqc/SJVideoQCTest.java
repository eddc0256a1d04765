/*
 * Tests an end-to-end quality-check run. Before any test, install() puts a stub checker and a
 * config naming a log folder into one shared temporary folder, and uses ffmpeg to render a clip
 * with known segments. Each test builds a job JSON, runs SJVideoQC against that folder, and checks
 * the JSON text it returns. The tests expect jobType bit 1 to select colour bars, bit 2 blank and
 * bit 4 freeze.
 */
package kr.co.dalrolix.videoqc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SJVideoQCTest {
	@TempDir
	static Path folder;
	static String clip;

	@BeforeAll
	static void install() throws Exception {
		// COPY_ATTRIBUTES keeps the stub's file permissions, so it stays runnable in its new
		// place.
		Files.copy(Paths.get("stubs/SjVideoChecker"), folder.resolve("SjVideoChecker"), StandardCopyOption.COPY_ATTRIBUTES);
		// The log folder lies inside the temporary folder; standaloneLogsResult reads the log file
		// from there.
		Files.write(folder.resolve(SystemConstants.CONFIG_FILE), ("{\"log_folder\":\"" + folder.resolve("logs") + "\"}").getBytes());
		clip = folder.resolve("clip.mkv").toString();
		// 0-2 s colour bars, 2-4 s black, 5-8 s a still frame
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"smptebars=d=2[a];color=black:d=2[b];testsrc=d=1[c];color=white:d=3[d];testsrc=d=1[e];[a][b][c][d][e]concat=n=5[out0]",
				clip).inheritIO().start().waitFor());
	}

	/**
	 * The fixed identifiers here are the ones runQC expects to be echoed back in every result.
	 */
	static String job(int jobType, String filePath) {
		return "{\"jobSeq\":7, \"contentId\":\"C1\", \"fileId\":\"F1\", \"componentType\":\"video\", \"jobType\":" + jobType
				+ ", \"filePath\":\"" + filePath + "\"}";
	}

	/**
	 * json-simple parses integers as Long, hence 7L for jobSeq.
	 */
	static String runQC(int jobType) throws Exception {
		String result = new SJVideoQC(job(jobType, clip), folder.toString()).RunQC();
		JSONObject json = (JSONObject) new JSONParser().parse(result);
		assertEquals("0000", json.get("code"));
		assertEquals(7L, json.get("jobSeq"));
		assertEquals("C1", json.get("contentId"));
		assertEquals("F1", json.get("fileId"));
		assertEquals("video", json.get("componentType"));
		return result;
	}

	@Test
	void colourBarsOnlyWhenAsked() throws Exception {
		String result = runQC(1);
		// Times are expected with two decimals, so the 2-second bars appear as 0.00 to 2.00.
		assertTrue(result.contains("{\"type\":\"colorbar\",\"start\":0.00,\"end\":2.00}"), result);
		assertFalse(result.contains("blank") || result.contains("freeze"), result);
	}

	@Test
	void blank() throws Exception {
		String result = runQC(2);
		assertTrue(result.contains("{\"type\":\"blank\",\"start\":2.00,\"end\":4.00}"), result);
	}

	@Test
	void freeze() throws Exception {
		String result = runQC(4);
		assertTrue(result.contains("{\"type\":\"freeze\",\"start\":5.00,\"end\":8.00}"), result);
	}

	@Test
	void standaloneLogsResult() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// This launches the class's main method in a separate JVM with no install folder argument,
		// and the working directory set to the temporary folder that holds the config.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SJVideoQC.class.getName(), job(3, clip))
				.directory(folder.toFile()).inheritIO().start();
		assertEquals(0, process.waitFor());
		String log = new String(Files.readAllBytes(folder.resolve("logs").resolve(SystemConstants.LOG_FILE)));
		// jobType 3 sets bits 1 and 2, so a colour-bar entry ending at 2.00 is expected right
		// before the blank entry.
		assertTrue(log.contains("\"end\":2.00},{\"type\":\"blank\",\"start\":2.00,\"end\":4.00}],\"code\":\"0000\"}"), log);
	}

	@Test
	void errorJson() throws Exception {
		// A failure is expected to keep the identifiers and replace the detections with code 0001.
		String error = "{\"jobSeq\":7, \"contentId\":\"C1\", \"fileId\":\"F1\", \"componentType\":\"video\", \"code\":\"0001\"}";
		assertEquals(error, new SJVideoQC(job(7, folder.resolve("missing.mkv").toString()), folder.toString()).RunQC());
		assertEquals(error, new SJVideoQC(job(7, clip), folder.resolve("empty").toString()).RunQC());
		// When the job text cannot be parsed, only the code is expected.
		assertEquals("{\"code\":\"0001\"}", new SJVideoQC("{\"jobSeq\":7,", folder.toString()).RunQC());
	}

	@Test
	void checkerErrorOutput(@TempDir Path install) throws Exception {
		Path checker = install.resolve("SjVideoChecker");
		// The stub writes 100000 bytes to stderr before its stdout line, and the run must still
		// finish within 20 seconds.
		Files.write(checker, "#!/bin/bash\nhead -c 100000 /dev/zero >&2\necho '\"detections\":[]'\n".getBytes());
		assertTrue(checker.toFile().setExecutable(true));
		Files.copy(folder.resolve(SystemConstants.CONFIG_FILE), install.resolve(SystemConstants.CONFIG_FILE));
		String result = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new SJVideoQC(job(7, clip), install.toString()).RunQC());
		assertTrue(result.endsWith("\"detections\":[],\"code\":\"0000\"}"), result);
	}

	@Test
	void jobInfoRules() throws Exception {
		// Absent sensitivities are expected to default to 50, 99 and 99. A freezeRepeatFrames of 1
		// is expected to become 60, while 2 is kept.
		JobInfo info = new JobInfo("{\"jobType\":5, \"freezeRepeatFrames\":1}");
		assertEquals(50, info.colorbarSensitivity);
		assertEquals(99, info.blankSensitivity);
		assertEquals(99, info.freezeSensitivity);
		assertEquals(60, info.freezeRepeatFrames);
		assertTrue(info.detectColorbar && !info.detectBlank && info.detectFreeze);
		info = new JobInfo("{\"jobType\":2, \"blankSensitivity\":80, \"freezeRepeatFrames\":2}");
		assertEquals(80, info.blankSensitivity);
		assertEquals(2, info.freezeRepeatFrames);
		assertTrue(!info.detectColorbar && info.detectBlank && !info.detectFreeze);
	}
}
