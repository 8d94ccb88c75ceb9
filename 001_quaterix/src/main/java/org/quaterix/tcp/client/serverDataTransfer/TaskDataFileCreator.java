/*
 * Writes and removes the .tsk files kept in a tasks folder under the working directory. create()
 * with no task writes an empty marker named after the constructor argument. create(task) writes
 * <name>-<task id>.tsk, which holds a JSON TaskResult with an empty result. deleteAllTaskDataFiles
 * later scans that folder, turns each task data file of the matching kind into a SUCCESS result
 * queued on ServerTrafficHolder, and deletes it along with the other matching files. Both create
 * and deleteAllTaskDataFiles rewrite the filename field, so what getFileName, getExistFileName and
 * the delete methods act on depends on which of them ran before.
 */
package org.quaterix.tcp.client.serverDataTransfer;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.TaskResult;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskDataFileCreator {

	private static final Logger LOG = LoggerFactory.getLogger(TaskDataFileCreator.class);
	private String filename = "";
	private String idFileName = "";
	private String baseFileName = "tasks" + File.separator;
	private String fileExtension = ".tsk";
	private Gson gson = null;

	public TaskDataFileCreator(String filename) {

		this.filename = filename;
		// A name containing "agent" links this instance to the agent task data id, and any other
		// name links it to the KKT one. deleteAllTaskDataFiles uses this id to pick the files
		// whose results are queued.
		if (filename.contains("agent")) {
			idFileName = FileNames.upd_agent_task_data.toString();
		} else {
			idFileName = FileNames.upd_kkt_task_data.toString();
		}
	}

	public void create() throws IOException {
		create(null);
	}

	public void create(Task task) throws IOException {

		LOG.info("Start create task file");

		BufferedWriter output = null;
		try {
			File curDir = new File("");
			File taskDir = new File(curDir.getAbsolutePath() + File.separator + "tasks");
			// The result of mkdir is ignored: an existing folder is fine, and if creation fails,
			// createNewFile below throws. The relative path built next resolves against the same
			// working directory.
			taskDir.mkdir();

			if (task != null) {
				// For example, name "upd_agent_task_data" with task id 42 gives
				// tasks/upd_agent_task_data-42.tsk (with the platform separator). Without a task,
				// the result is tasks/upd_agent_task_data.tsk.
				this.filename = this.baseFileName + this.filename + "-" + task.getTask_id() + this.fileExtension;
			} else {
				this.filename = this.baseFileName + this.filename + this.fileExtension;
			}
			File file = new File(this.filename);
			// createNewFile leaves an existing file untouched and returns false without error. For
			// a task, the FileWriter below then replaces the file's content rather than appending
			// to it.
			file.createNewFile();
			LOG.debug("File is " + this.filename + " created");

			if (task != null) {
				this.gson = new Gson();
				// The result text starts empty; deleteAllTaskDataFiles sets it to SUCCESS when it
				// queues this record.
				TaskResult taskResult = new TaskResult(task.getTask_id(), "");
				String jsonTaskResult = this.gson.toJson(taskResult);
				output = new BufferedWriter(new FileWriter(file));
				output.write(jsonTaskResult);

			}
			LOG.debug("End create task result data");

		} catch (IOException e) {
			String error = "Error create file " + e.getMessage();
			LOG.error(error);
			throw new IOException(error);
		} finally {
			// Closing in finally flushes the buffered JSON to the file, and it happens even when
			// the write throws.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					LOG.error("Error close file {}", e.getMessage());
				}
			}
		}
	}

	/**
	 * Both delete methods remove whatever path filename holds now: the tasks/... path after
	 * create, or the bare constructor name before it. A missing file is ignored, since File.delete
	 * just returns false.
	 */
	public void deleteTask() {
		File file = new File(this.filename);
		file.delete();
	}

	public void deleteFile() {
		File file = new File(this.filename);
		file.delete();
	}

	/**
	 * Removes each direct entry of the tasks folder, then the folder itself once it is empty; a
	 * non-empty subfolder cannot be removed by File.delete, so the folder would then stay. If
	 * tasks is not a directory, the plain delete removes a stray file, or does nothing when the
	 * path is absent.
	 */
	public static void deleteFolder() {

		File curDir = new File("");
		File taskDir = new File(curDir.getAbsolutePath() + File.separator + "tasks");
		if (taskDir.isDirectory()) {
			if (taskDir.list().length == 0) {
				taskDir.delete();
				System.out.println("Directory is deleted : " + taskDir.getAbsolutePath());
			} else {
				String filesDelete[] = taskDir.list();
				for (String temp : filesDelete) {

					File fileDelete = new File(taskDir, temp);
					fileDelete.delete();
				}
				if (taskDir.list().length == 0) {
					taskDir.delete();
					System.out.println("Directory is deleted : " + taskDir.getAbsolutePath());
				}
			}

		} else {
			taskDir.delete();
			System.out.println("File is deleted : " + taskDir.getAbsolutePath());
		}
	}

	public String getExistFileName() {

		File file = new File(this.filename);
		if (file.exists()) {
			return this.filename;
		} else
			return "";
	}

	public void deleteAllTaskDataFiles() {

		try {
			LOG.debug("Delete all task data files  for" + this.filename);
			// On an instance whose create has not run, filename is the bare name. The added dash
			// then matches task data files such as <name>-42.tsk but not the marker <name>.tsk.
			this.filename = this.filename + "-";
			File curDir = new File("");
			File taskDir = new File(curDir.getAbsolutePath() + File.separator + "tasks");
			// listFiles gives null when the folder is missing; Arrays.asList then throws, and the
			// catch below only logs.
			File[] arrFiles = taskDir.listFiles();
			List<File> lst = Arrays.asList(arrFiles);
			for (File f : lst) {
				if (f.getName().contains(this.filename) || f.getName().contains(this.idFileName)) {

					// Only files carrying idFileName are parsed and queued. If readData returns
					// null, setResult throws and the catch ends the whole scan, leaving the
					// remaining files in place.
					if (f.getName().contains(idFileName)) {
						TaskResult taskResult = readData(f);
						taskResult.setResult("SUCCESS");
						ServerTrafficHolder.getInstance().addResult(taskResult);
						LOG.info("Put task {} to queue", taskResult.getTask_id());
					}

					// Deleting after queueing means each data file yields its result once. If the
					// delete fails, the file stays and is queued again on the next scan.
					if (f.delete()) {
						LOG.debug("File is " + f.getName() + " deleted");
					} else {
						LOG.debug("Can not " + f.getName() + " deleteTask");
					}
				}
			}
		} catch (Exception e) {
			LOG.error("Error deleteAllTaskDataFiles " + e.getMessage());
		}
	}

	/**
	 * Joins all lines without separators and parses the text as one TaskResult. Returns null when
	 * the file is null or missing or reading fails. Gson also yields null for an empty file such
	 * as a marker, and malformed JSON throws an unchecked exception to the caller.
	 */
	private TaskResult readData(File taskfile) {

		LOG.info("Start read task data");
		TaskResult taskResult = null;
		BufferedReader br = null;

		if (taskfile != null) {
			if (taskfile.exists()) {

				String dataFilename = taskfile.getAbsolutePath();
				try {
					br = new BufferedReader(new FileReader(dataFilename));
					StringBuilder sb = new StringBuilder();
					String sCurrentLine;
					while ((sCurrentLine = br.readLine()) != null) {
						sb.append(sCurrentLine);
					}
					LOG.info("Read task data data : {}", sb.toString());
					gson = new Gson();
					taskResult = gson.fromJson(sb.toString(), TaskResult.class);
					LOG.info("End read task data");
					return taskResult;
				} catch (IOException e) {
					LOG.error("Read task data error {}", e);
				} finally {
					try {
						if (br != null)
							br.close();

					} catch (IOException ex) {
						LOG.error("Close file error {}", ex);
					}
				}
			}
		}
		LOG.info("Task don't have task file");
		return taskResult;
	}

	public String getFileName() {
		return this.filename;

	}

}
