package com.aliyun.ram.itgov.reporter;

import com.aliyun.ram.itgov.model.BaseReportInfo;

/**
 * itgov 数据 reporter
 */
public interface ItgovDataReporter {


    /**
     * action 为空的情况
     */
    String EMPTY_ACTION = "#EmptyAction";
    /**
     * 错误action 个数的情况
     */
    String ERROR_NUMBER_ACTIONS = "#ErrorNumberActions";

    /**
     * 是否需要上报
     *
     * @param reportInfo 数据
     * @return 是否需要上报，如果启用开关设置成关闭，那么直接退出
     */
    boolean needReport(BaseReportInfo reportInfo);


    /**
     * 上报数据
     *
     * @param reportInfo 数据
     */
    void report(BaseReportInfo reportInfo);

    /**
     * 关闭后释放资源，清理数据
     */
    void shutdown();
}
