/*
 * Reads back the files that mark and report updates in the tasks folder under the working
 * directory. From one base name, the constructor derives the marker path tasks/<name>.tsk and the
 * prefix <name>- of the numbered result files. The check methods only test whether the marker, or
 * the downloaded agent and firmware files named by SoftFirmWareUpdater, exist. readResult picks
 * the highest-numbered <name>-N.tsk, parses its JSON and keeps it in taskResult, which it returns.
 * deleteTaskFile removes either the marker or one numbered file.
 */
package org.quaterix.tcp.client.serverDataTransfer;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;

import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.TaskResult;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.TaskResultWithErrorData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskDataFileReader {

	private final static Logger LOG = LoggerFactory.getLogger(TaskDataFileReader.class);
	private String fullFileName = "";
	private String shortFileName = "";
	private String baseFileName = "tasks" + File.separator;
	private String fileExtension = ".tsk";
	private String taskResultName = "-";
	private BufferedReader br = null;
	private FileReader fr = null;
	private Gson gson = null;
	private TaskResult taskResult = null;
	private File curDir = null;

	public TaskDataFileReader(String fileName) {
		// taskResultName starts as "-", so a name such as "upd_agent_task_result" becomes the
		// prefix "upd_agent_task_result-".
		this.taskResultName = fileName + this.taskResultName;
		this.shortFileName = fileName;
		this.fullFileName = this.baseFileName + fileName + this.fileExtension;

		this.curDir = new File("");
	}

	public boolean checkTaskToUpdate() {

		return new File(this.curDir.getAbsolutePath() + File.separator + this.fullFileName).exists();
	}

	public boolean checkFileToUpdateAgent() {

		return new File(this.curDir.getAbsolutePath() + File.separator + SoftFirmWareUpdater.getFullFileNameAgent()).exists();
	}

	public boolean checkFileToUpdateKKT() {

		return new File(this.curDir.getAbsolutePath() + File.separator + SoftFirmWareUpdater.getFullFileNameKKT()).exists();
	}

	private void deleteTaskFile(File file) {

		if (file.exists()) {
			if (file.delete()) {
				LOG.info("File deleteTask successful {}", file.getAbsoluteFile());
			} else {
				LOG.info("File is not deleteTask {}", file.getAbsoluteFile());
			}
		} else {
			LOG.info("File not exist {}", file.getAbsoluteFile());
		}
	}

	public void deleteTaskFile(String taskId) {

		File taskFile = null;
		// A null id targets the marker tasks/<name>.tsk; any other id targets
		// tasks/<name>-<id>.tsk, so id "7" gives tasks/<name>-7.tsk.
		if (taskId == null) {
			taskFile = new File(new File("").getAbsolutePath() + File.separator + baseFileName + shortFileName + fileExtension);
			deleteTaskFile(taskFile);
			return;
		}

		taskFile = null;
		try {
			taskFile = new File(
					new File("").getAbsolutePath() + File.separator + baseFileName + taskResultName + taskId + fileExtension);
		} catch (Exception e) {
		}
		deleteTaskFile(taskFile);

	}

	public TaskResult readResult() {

		File resultFile = null;
		try {
			// When no result file is found, getTaskFileName returns null and the path ends in
			// "null", so the exists check below normally skips reading.
			resultFile = new File(new File("").getAbsolutePath() + File.separator + baseFileName + getTaskFileName());
		} catch (Exception e) {
		}

		if (resultFile != null) {

			if (resultFile.exists()) {
				gson = new Gson();

				try {
					LOG.info("Start read task result data");
					br = new BufferedReader(new FileReader(resultFile.getAbsolutePath()));
					StringBuilder sb = new StringBuilder();
					String sCurrentLine;
					while ((sCurrentLine = br.readLine()) != null) {
						sb.append(sCurrentLine);
					}
					LOG.info("Read task result data :");
					LOG.info("{}", sb.toString());
					// Any occurrence of "error_code" in the text selects the subclass with error
					// fields; otherwise the plain TaskResult shape is used.
					if (sb.toString().contains("error_code")) {
						this.taskResult = gson.fromJson(sb.toString(), TaskResultWithErrorData.class);
					} else {
						this.taskResult = gson.fromJson(sb.toString(), TaskResult.class);
					}
				} catch (IOException e) {
					LOG.error("Read task result error {}", e);
				} finally {
					try {
						if (br != null)
							br.close();
						if (fr != null)
							fr.close();
					} catch (IOException ex) {
						LOG.error("Close file error {}", ex);
					}
				}
				LOG.info("End read task result data");
			}
		}

		// On a missing file or a read error, this returns the value left by an earlier call, which
		// is null on a fresh instance.
		return this.taskResult;
	}

	private String getTaskFileName() {

		String result = null;
		File taskdir = new File(new File("").getAbsolutePath() + File.separator + baseFileName);

		if (taskdir.exists()) {

			File[] foundFiles = taskdir.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					return name.startsWith(taskResultName);
				}
			});

			// Numbers are compared as integers, so between <prefix>3.tsk and <prefix>12.tsk the 12
			// wins. A result exists only when some number is above zero.
			int taskNumber = 0;
			for (File file : foundFiles) {

				int tmpTasknumber = getTaskNumber(file);
				if (tmpTasknumber > taskNumber) {
					taskNumber = tmpTasknumber;
				}
			}

			if (taskNumber != 0) {
				result = taskResultName + taskNumber + fileExtension;

				// The name is rebuilt from the number, so a file like <prefix>007.tsk parses to 7
				// but maps to <prefix>7.tsk; if that file does not exist, the result is null.
				if (!new File(new File("").getAbsolutePath() + File.separator + baseFileName + result).exists()) {
					result = null;
				}
			}
		}

		return result;
	}

	private int getTaskNumber(File file) {

		String fileName = file.getName();
		String data = "0";

		try {
			// Takes the text between the first dash and the first dot, so
			// upd_agent_task_result-5.tsk gives 5. Only the substring call is guarded: a
			// non-numeric segment makes Integer.valueOf throw NumberFormatException out through
			// readResult.
			int i = fileName.indexOf("-") + 1;
			int j = fileName.indexOf(".");
			data = fileName.substring(i, j);
		}catch (Exception e) {
			LOG.error("Error read task number {} {}",e.getMessage());
		}
		return Integer.valueOf(data);
	}
}
