/*
 * Stand-in for the maker's log service client (com.aliyun.openservices.log), which can't be used
 * here: the items to write to one project and logstore.
 */
package com.aliyun.openservices.log.request;

import com.aliyun.openservices.log.common.LogItem;

import java.util.List;

public class PutLogsRequest {
    private final String project;
    private final String logStore;
    private final String topic;
    private final List<LogItem> logItems;

    public PutLogsRequest(String project, String logStore, String topic, List<LogItem> logItems) {
        this.project = project;
        this.logStore = logStore;
        this.topic = topic;
        this.logItems = logItems;
    }

    public String getProject() {
        return project;
    }

    public String getLogStore() {
        return logStore;
    }

    public String getTopic() {
        return topic;
    }

    public List<LogItem> getLogItems() {
        return logItems;
    }
}
