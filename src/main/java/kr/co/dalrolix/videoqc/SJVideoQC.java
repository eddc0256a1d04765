/*
 * Entry point for one QC job, run either from main or through the constructor plus RunQC. The
 * constructor parses the job JSON and prepares an error reply. RunQC then loads the config file,
 * creates the log folder and reconfigures Logback from a template. Last, it runs QcRunner and
 * wraps its output in a result JSON. jsonError is the reply whenever a step fails, and Settings
 * holds static paths shared by every class here.
 */
package kr.co.dalrolix.videoqc;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SJVideoQC  {
	protected final Logger Log = LoggerFactory.getLogger(this.getClass());
	JobInfo jobinfo;
	String jsonArg;
	String jsonOut;
	String jsonError;
	
	static String readFile(String path, Charset encoding) throws IOException 
	{
	  byte[] encoded = Files.readAllBytes(Paths.get(path));
	  return new String(encoded, encoding);
	}
	
	/**
	* json format input arguments processing
	* @param jsonarg job definition in json format
	* @param config_path executable file root folder
	*/
	public SJVideoQC(String jsonarg, String config_path) {
		jsonArg = jsonarg;
		
		// Static and shared: Settings.readSetting and QcRunner both build their file paths from
		// this.
		Settings.exe_path = config_path;
	
		Log.info("job defintion received ......");
		Log.debug(jsonarg);
		try {
			this.jobinfo = new JobInfo(jsonarg);
		} catch (Exception e) {
			Log.error("error in job definition json", e);
			// The job could not be parsed, so this error reply carries only the code and no job
			// identity fields.
			jsonError = "{\"code\":\"0001\"}";
			return;
		}
		// Built in advance so any later failure can return an error that names the job, with code
		// 0001.
		jsonError = "{\"jobSeq\":" + this.jobinfo.jobSeq +
				", \"contentId\":\"" + this.jobinfo.contentId+ 
				"\", \"fileId\":\"" + this.jobinfo.fileId +
				"\", \"componentType\":\"" + this.jobinfo.componentType +
				"\", \"code\":\"0001\"}";	
	}
	
	/**
	 * starts detecting operation.
	 * stores json result to return. 
	 * 
	 * @return result json or error json message
	 */
	public String RunQC() {
		// A null jobinfo means the constructor failed to parse the job, so jsonError is the short
		// form.
		if( jobinfo == null ) return jsonError;
		Settings settings = new Settings();
		try {
			// Must run before prepareFolder, because it is what sets Settings.log_output_folder.
			settings.readSetting();
		}
		catch(IOException e) {
			System.out.println("error - check configuration file");
			return jsonError;
		}
		catch(ParseException e) {
			System.out.println("configuration file parsing error");
			return jsonError;
		}
		catch(Exception e) {
			System.out.println("illegal configuration file");
			return jsonError;
		}
		if ( !Util.prepareFolder(Settings.log_output_folder) ) {
			System.out.println("can not create working folder : " + Settings.log_output_folder) ;
			return jsonError;
		}
		try {
			URL url = this.getClass().getResource("/resources/logback_template.xml");
			String template = "";
			// If the template is not under /resources on the classpath, it is looked up at the
			// classpath root and read as a file.
			if( url == null ) {
				ClassLoader classLoader = getClass().getClassLoader();
				File file = new File(classLoader.getResource("logback_template.xml").getFile());
				template = readFile(file.getPath(), StandardCharsets.UTF_8);
			}
			else { 
				InputStream input = this.getClass().getResourceAsStream("/resources/logback_template.xml");
				
				 StringBuilder text = new StringBuilder();

			        try
			        {
			          BufferedReader br = new BufferedReader(new InputStreamReader(input));
			          String line;
			          while ((line = br.readLine()) != null)
			            {
			              text.append(line);
			              text.append('\n');
			              
			            }
			            br.close();
			        }
			        catch (IOException e)
			        {
			            Log.error("error - log preparation");
			    		return jsonError;
			        }
			        
				template = text.toString();
			}
			
			// Fills the template placeholders so the log is written to the configured folder and
			// file name.
			String logConf = template.replace("${LOG_FOLDER}", Settings.log_output_folder);
			logConf = logConf.replace("${LOG_FILE}", SystemConstants.LOG_FILE);
			LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
			try {
				JoranConfigurator configurator = new JoranConfigurator();
				configurator.setContext(context);
				// Reset removes the current Logback setup so that only the generated configuration
				// applies.
				context.reset();
				configurator.doConfigure(new ByteArrayInputStream(logConf.getBytes()));
			} catch (JoranException je) {}
			StatusPrinter.printInCaseOfErrorsOrWarnings(context);
		}
		catch(Exception e) {
			// A logging setup failure is logged and the job still runs.
			Log.error("error - log preparation");
		}
		
		run(jsonArg);
		return jsonOut;
	}
	
	void run(String json) {
	    //get start time
	    long startTime = 0;
	    long endTime = 0;

	    startTime = System.currentTimeMillis();

	    Log.info("start anaysis file......");
	    AnalysisFile();
	    endTime = System.currentTimeMillis();

	    Log.info("job has finished - (" + ((endTime - startTime) / 1000.00) + " secs)");
	}

	/** 
	 * analyse file
	 */
	void AnalysisFile() {
		QcRunner qcRunner = new QcRunner(jobinfo);
		String result = qcRunner.analysis();
		if( result != null ) {
			// The checker output is inserted as members of this object. For example, output
			// "\"blank\":[]" gives {"jobSeq":1, ..., "blank":[],"code":"0000"}.
			jsonOut = "{\"jobSeq\":" + this.jobinfo.jobSeq+
					", \"contentId\":\"" + this.jobinfo.contentId+ 
					"\", \"fileId\":\"" + this.jobinfo.fileId+
					"\", \"componentType\":\"" + this.jobinfo.componentType+
					"\", " + result +",\"code\":\"0000\"}";
		}
		else jsonOut = jsonError;
		Log.debug(jsonOut);
	}
	
	/**
	 * main function for standalone operation of sjvideoqc.
	 * Executable folder is assumed as current folder.
	 * @param args arguments that containing job definition in json format
	 */
	public static void main(String[] args) {
		if(args.length > 0) {
			// The current working directory serves as the folder for both the executable and the
			// config file.
			SJVideoQC videoqc = new SJVideoQC(args[0], Paths.get(".").toAbsolutePath().normalize().toString());
			videoqc.RunQC();
		}
		else System.out.println("no argument.");
	}
}
