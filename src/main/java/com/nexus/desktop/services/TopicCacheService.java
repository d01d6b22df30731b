/*
 * Passes reads and writes for the locally cached topics and replies on to two repositories that
 * share one SqliteDataSource. Topics can be read by group, by server id or all at once, and
 * replies by topic. Writes replace a group's topics, every topic, or one topic's replies, or
 * upsert a single topic. How existing rows are treated is left to the repositories.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedReply;
import com.nexus.desktop.models.CachedTopic;
import com.nexus.desktop.repository.ReplyRepository;
import com.nexus.desktop.repository.TopicRepository;

import java.util.List;

/**
 * Facade over {@link TopicRepository} and {@link ReplyRepository} for the
 * locally cached topics and replies.
 */
public final class TopicCacheService {

    private final TopicRepository topics;
    private final ReplyRepository replies;

    /**
     * Both repositories are built on the data source passed here, so they read and write the same
     * database.
     */
    public TopicCacheService(SqliteDataSource db) {
        this.topics = new TopicRepository(db);
        this.replies = new ReplyRepository(db);
    }

    /**
     * Although it is declared after the constructor, this field is still initialized at class
     * load, so SqliteDataSource.get() must succeed by then.
     */
    private static final TopicCacheService INSTANCE =
            new TopicCacheService(SqliteDataSource.get());

    public static TopicCacheService get() {
        return INSTANCE;
    }

    public List<CachedTopic> getCachedTopics(long groupId) {
        return topics.findByGroupId(groupId);
    }

    public List<CachedTopic> getAllCachedTopics() {
        return topics.findAll();
    }

    public CachedTopic findTopicById(long serverId) {
        return topics.findById(serverId);
    }

    public List<CachedReply> getCachedReplies(long topicId) {
        return replies.findByTopicId(topicId);
    }

    public void replaceTopicsForGroup(long groupId, List<CachedTopic> freshTopics) {
        topics.replaceForGroup(groupId, freshTopics);
    }

    public void replaceAllTopics(List<CachedTopic> freshTopics) {
        topics.replaceAll(freshTopics);
    }

    public void upsertTopic(CachedTopic topic) {
        topics.upsert(topic);
    }

    public void replaceRepliesForTopic(long topicId, List<CachedReply> freshReplies) {
        replies.replaceForTopic(topicId, freshReplies);
    }
}
