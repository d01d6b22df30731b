/*
 * Local notification store that also feeds the offline action queue. Reads and full replacement go
 * straight to NotificationRepository; marking read updates the local row first and then queues a
 * READ_NOTIFICATION action whose JSON payload holds the notification id, so a later sync can
 * replay it. The singleton depends on PendingActionService.get(), so that service is created
 * first.
 */
package com.nexus.desktop.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nexus.desktop.api.JsonMapper;
import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedNotification;
import com.nexus.desktop.models.PendingActionType;
import com.nexus.desktop.repository.NotificationRepository;

import java.util.List;
import java.util.Map;

public final class NotificationCacheService {

    private static final NotificationCacheService INSTANCE =
            new NotificationCacheService(SqliteDataSource.get(), PendingActionService.get());

    private final NotificationRepository repository;
    private final PendingActionService pendingActions;

    public NotificationCacheService(SqliteDataSource db, PendingActionService pendingActions) {
        // The repository is built here from the data source, not injected like the pending-action
        // service.
        this.repository = new NotificationRepository(db);
        this.pendingActions = pendingActions;
    }

    public static NotificationCacheService get() {
        return INSTANCE;
    }

    /** Cache-first read — always returns what we have locally right now. */
    public List<CachedNotification> getCachedNotifications() {
        return repository.findAll();
    }

    /** Replace the cache with a fresh server-sourced list. */
    public void replaceAll(List<CachedNotification> notifications) {
        repository.replaceAll(notifications);
    }

    /** Mark a notification read locally AND record it as an outstanding offline action. */
    public void markReadLocally(long serverId) {
        // Local update happens first; if queuing then throws, the row stays marked read with no
        // queued action.
        repository.markReadLocally(serverId);
        pendingActions.saveOfflineDraft(PendingActionType.READ_NOTIFICATION, toPayload(serverId));
    }

    private static String toPayload(long serverId) {
        try {
            // Produces a payload such as {"notificationId":15}.
            return JsonMapper.get().writeValueAsString(Map.of("notificationId", serverId));
        } catch (JsonProcessingException e) {
            // Serialisation failure becomes an unchecked exception that escapes markReadLocally.
            throw new IllegalStateException(e);
        }
    }
}
