package com.nexus.desktop.models;

/**
 * Kinds of offline write deferred until the user reconnects.
 */
public enum PendingActionType {
    /** A topic drafted while offline. */
    DRAFT_TOPIC,
    /** A reply drafted while offline. */
    DRAFT_REPLY,
    SAVED_RECOMMENDATION,
    READ_NOTIFICATION,
    RESOURCE_BOOKMARK,
    /** Quiz answers recorded offline. */
    QUIZ_SUBMISSION
}
