package org.quaterix.tcp.client.pollAPI.v3.poll;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.PollData;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.TaskResult;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.ResponseTasks;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.ResponseTasksDeserializer;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.Task;
import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.TaskDeserializer;
import org.quaterix.tcp.client.vikiAPI.BaseApiMethod;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;

/**
 * poll API v3
 */
public class Poll extends BaseApiMethod
{
    @SerializedName("data")
    private PollData pollData;

    /**
     * Constructor методу опитування стану підключеного пристрою
     *
     */
    public Poll ()
    {
        LOG.debug("****** Create Poll ******");
        this.versionApi = "v3";
        try
        {
            LinkedList<TaskResult> taskResults = new LinkedList<>();
            pollData = new PollData(taskResults);
            requestUUIDFromFR();    // При создании класса Poll, у ФР запрашивается UUID
            LOG.debug("****** Poll created ******");
        } catch (Exception e) {
            LOG.error("Error create Poll ", e.getMessage());
        }
    }

    /**
     * Constructor методу опитування стану підключеного пристрою без списку результатів тасок
     * @param uuid - идентификатор клиента
     *
     */
    public Poll(String uuid) {
        this.versionApi = "v3";
        try
        {
            setUUID(uuid);
            LinkedList<TaskResult> taskResults = new LinkedList<>();
            pollData = new PollData(taskResults);
        } catch (Exception e) {
            LOG.error("Error create Poll ", e.getMessage());
        }
    }

    /**
     * Constructor методу опитування стану підключеного пристрою со списком результатов тасок
     *
     * @param taskResults - список результатов тасок
     */
    public Poll ( LinkedList<TaskResult> taskResults) {
        LOG.debug("****** Create Poll ******");
        this.versionApi = "v3";

        try
        {
            // The list is stored as given, not copied, so later changes by the caller show up in
            // the request data.
            this.pollData = new PollData(taskResults);
            requestUUIDFromFR();    // При создании класса Poll, у ФР запрашивается UUID
            LOG.debug("****** Poll created ******");
        } catch (Exception e) {
            LOG.error("Error create Poll ", e.getMessage());
        }
    }

    /**
     * Constructor методу опитування стану підключеного пристрою со списком результатов тасок
     *
     * @param taskResults - список результатов тасок
     * @param uuid - идентификатор клиента
     */
    public Poll (String uuid, LinkedList<TaskResult> taskResults) {
        this.versionApi = "v3";

        try
        {
            setUUID(uuid);
            this.pollData = new PollData(taskResults);
        } catch (Exception e) {
            LOG.error("Error create Poll ", e.getMessage());
        }
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getVersionApi() {
        return this.versionApi;
    }

    @Override
    public Class<? extends BaseApiResponse> getClassResponse() {
        return PollResponse.class;
    }

    /**
     * PollResponse, Task and ResponseTasks are parsed by custom adapters. A new Gson is built on
     * every call.
     */
    @Override
    public Gson getGsonForResponse() {
        return new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(PollResponse.class, new PollResponseDeserializer())
                .registerTypeAdapter(Task.class, new TaskDeserializer())
                .registerTypeAdapter(ResponseTasks.class, new ResponseTasksDeserializer())
                .create();
    }

    @Override
    public String toString() {
        return "poll";
    }

    /**
     * Получение UUID пристрою из ФР
     * @throws Exception ошибка исполнения метода
     */
    private void requestUUIDFromFR() throws Exception
    {
        // Starts as an empty array, so a failed query reaches the exception below instead of
        // setting a UUID.
        String[] result = new String[0];
        try {
            LOG.info("RequestInfoFromFR ");
            // Получение UUID
            result = requestAnswerFromFR(sendDataToFR("A7", ""));

            LOG.info("End requestInfoFromFR ");
        } catch (Exception e) {
            LOG.error(e.getMessage());
        }

        // A null or empty answer becomes an exception, which the calling constructors catch and
        // log.
        if (result != null && result.length > 0) {
            setUUID(result[0]);
        } else {
            throw new Exception("Error read Info From FR - A7");
        }
    }
}
