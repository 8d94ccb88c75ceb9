/*
 * Works on task files in the tasks folder under the working directory. The first test writes a
 * task's data file and the update_agent file, then checks the JSON the data file holds and that
 * the reader reports a pending update. Running CheckUpdateFile with no new jar should then push a
 * SUCCESS result to ServerTrafficHolder and remove both signs of the task. The second test expects
 * readResult to pick the id 12 file and keep its error fields, and deleteTaskFile to remove only
 * that id.
 */
package org.quaterix.tcp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quaterix.ProxyModel;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.TaskResult;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.TaskResultWithErrorData;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.Task;
import org.quaterix.tcp.client.serverDataTransfer.CheckUpdateFile;
import org.quaterix.tcp.client.serverDataTransfer.FileNames;
import org.quaterix.tcp.client.serverDataTransfer.ServerTrafficHolder;
import org.quaterix.tcp.client.serverDataTransfer.TaskDataFileCreator;
import org.quaterix.tcp.client.serverDataTransfer.TaskDataFileReader;

/** Task files in <cwd>/tasks (surefire runs in target/): names the reader finds, results it reads. */
public class TaskFilesTest {

    @AfterEach
    void clean() {
        // Deleting the folder and draining the holder's results keeps one test's files and results
        // from reaching the next test.
        TaskDataFileCreator.deleteFolder();
        while (ServerTrafficHolder.getInstance().getResult() != null) { }
    }

    @Test
    void hubTaskFilesAreFoundAndWithoutANewAgentTheTaskIsReportedDone() throws Exception {
        // Task id 7 sets the file name, upd_agent_task_data-7.tsk, and the result starts as an
        // empty string.
        new TaskDataFileCreator(FileNames.upd_agent_task_data.toString()).create(new Task("7", "", "update_software", null));
        new TaskDataFileCreator(FileNames.update_agent.toString()).create();
        Path data = Paths.get("tasks", "upd_agent_task_data-7.tsk");
        assertEquals("{\"task_id\":\"7\",\"result\":\"\"}", new String(Files.readAllBytes(data), "UTF-8"));
        assertTrue(new TaskDataFileReader(FileNames.update_agent.toString()).checkTaskToUpdate());

        // Without QuateRix_new.jar in the working directory there is nothing to update, so the
        // task is reported as SUCCESS and its file is removed.
        new CheckUpdateFile(new ProxyModel()).run(); // no QuateRix_new.jar here
        TaskResult result = ServerTrafficHolder.getInstance().getResult();
        assertEquals("7", result.getTask_id());
        assertEquals("SUCCESS", result.getResult());
        assertFalse(Files.exists(data));
        assertFalse(new TaskDataFileReader(FileNames.update_agent.toString()).checkTaskToUpdate());
    }

    @Test
    void newestResultFileIsReadWithItsErrorDataAndDeletedById() throws Exception {
        Files.createDirectories(Paths.get("tasks"));
        // Two result files: id 3 plain, id 12 with message and error_code, which is read as
        // TaskResultWithErrorData.
        Files.write(Paths.get("tasks", "upd_kkt_task_result-3.tsk"), "{\"task_id\":\"3\",\"result\":\"SUCCESS\"}".getBytes());
        Files.write(Paths.get("tasks", "upd_kkt_task_result-12.tsk"),
                "{\"task_id\":\"12\",\"result\":\"ERROR\",\"message\":\"no file\",\"error_code\":\"1\"}".getBytes());
        TaskDataFileReader reader = new TaskDataFileReader(FileNames.upd_kkt_task_result.toString());
        TaskResult result = reader.readResult();
        assertEquals("12", result.getTask_id());
        assertEquals("1", ((TaskResultWithErrorData) result).getError_code());
        // Deleting by id removes only the file with that suffix; id 3 must remain.
        reader.deleteTaskFile("12");
        assertFalse(Files.exists(Paths.get("tasks", "upd_kkt_task_result-12.tsk")));
        assertTrue(Files.exists(Paths.get("tasks", "upd_kkt_task_result-3.tsk")));
    }
}
