/*
 * Gives cached quiz storage a service entry point by delegating to a QuizRepository built over the
 * shared SQLite data source. Reads return one course group's quizzes, and writes hand a group's
 * whole list to the repository's replaceForGroup.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedQuiz;
import com.nexus.desktop.repository.QuizRepository;

import java.util.List;

public final class QuizCacheService {
    private static final QuizCacheService INSTANCE = new QuizCacheService(SqliteDataSource.get());

    private final QuizRepository repository;

    public QuizCacheService(SqliteDataSource db) {
        this.repository = new QuizRepository(db);
    }

    public static QuizCacheService get() {
        return INSTANCE;
    }

    public List<CachedQuiz> getCachedQuizzes(long groupId) {
        return repository.findByGroupId(groupId);
    }

    public void replaceForGroup(long groupId, List<CachedQuiz> quizzes) {
        repository.replaceForGroup(groupId, quizzes);
    }
}
