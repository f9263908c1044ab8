package com.jalvelio.service.tasks;

/**
 * For tasks that keep no log, such as size calculations: their configuration attaches nothing and
 * their log page stays empty. MainApplicationContext makes the one bean, taskLogConfigurationFactory.
 */
public class TaskNoLogConfigurationFactory implements TaskLogConfigurationFactory {

    @Override
    public TaskLogConfiguration create() {
        return new TaskLogConfiguration() {
            @Override
            public TaskLog getMemoryLog() {
                return TaskLog.empty();
            }

            @Override
            public void attach(long date) {
                // no log to attach
            }

            @Override
            public boolean isAttached() {
                return true;
            }

            @Override
            public void close() {
                // nothing was attached
            }
        };
    }
}
