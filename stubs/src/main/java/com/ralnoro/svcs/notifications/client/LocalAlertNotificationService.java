// Stand-in for the platform's alert notification service: the notifications of the table
// platform_notification of the data source it is given, each read or not.
package com.ralnoro.svcs.notifications.client;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class LocalAlertNotificationService implements AlertNotificationRetrievalServiceInterface {

    private final JdbcTemplate jdbc;

    public LocalAlertNotificationService(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Override
    public boolean exists(long notificationId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM platform_notification WHERE notification_id = ?",
            Integer.class, notificationId) > 0;
    }

    @Override
    public void markAsRead(long notificationId) {
        jdbc.update("UPDATE platform_notification SET read_flg = TRUE WHERE notification_id = ?", notificationId);
    }
}
