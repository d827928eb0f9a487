// Stand-in for the platform's notification client: tells whether a notification exists and marks it read.
package com.ralnoro.svcs.notifications.client;

public interface AlertNotificationRetrievalServiceInterface {

    boolean exists(long notificationId);

    void markAsRead(long notificationId);
}
