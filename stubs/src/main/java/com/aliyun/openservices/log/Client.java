/*
 * Stand-in for the maker's log service client (com.aliyun.openservices.log), which can't be used
 * here. PutLogs posts the request as JSON to https://<endpoint>/PutLogs (the stub server's log
 * listener); the JVM's truststore decides which certificate is trusted.
 */
package com.aliyun.openservices.log;

import com.aliyun.openservices.log.common.LogItem;
import com.aliyun.openservices.log.exception.LogException;
import com.aliyun.openservices.log.request.PutLogsRequest;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Client {
    private final String endpoint;
    private final String accessKeyId;

    /**
     * The access key secret is never stored or used in this stub, unlike the log service's real
     * client, which signs each request with it.
     */
    public Client(String endpoint, String accessKeyId, String accessKeySecret) {
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
    }

    public void PutLogs(PutLogsRequest request) throws LogException {
        List<Map<String, String>> logs = new ArrayList<Map<String, String>>();
        for (LogItem item : request.getLogItems()) {
            logs.add(item.getContents());
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("AccessKeyId", accessKeyId);
        body.put("Project", request.getProject());
        body.put("LogStore", request.getLogStore());
        body.put("Topic", request.getTopic());
        body.put("Logs", logs);
        try {
            // This stub posts a plain JSON body to a fixed PutLogs path on the endpoint, unlike
            // the real client, which sends a signed request to the logstore's own path.
            HttpURLConnection connection = (HttpURLConnection) new URL("https://" + endpoint + "/PutLogs").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(new ObjectMapper().writeValueAsBytes(body));
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status / 100 != 2) {
                throw new LogException("PutLogs failed with HTTP status " + status, null);
            }
        } catch (IOException e) {
            throw new LogException("PutLogs failed: " + e.getMessage(), e);
        }
    }
}
