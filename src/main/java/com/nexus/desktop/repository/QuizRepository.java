/*
 * Caches quizzes in SQLite one course group at a time. replaceForGroup, inside one transaction,
 * deletes the group's rows and inserts the new list through insert, leaving other groups' quizzes
 * untouched. findByGroupId reads one group back through map, ordered by due date, with timestamps
 * kept as Instant.toString text.
 */
package com.nexus.desktop.repository;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedQuiz;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

/** Persistence for the synced subset of quizzes ({@code quizzes} table). */
public final class QuizRepository {

    private final SqliteDataSource db;

    public QuizRepository(SqliteDataSource db) {
        this.db = db;
    }

    /** Replaces the cached quizzes for one course group with the supplied server snapshot. */
    public void replaceForGroup(long groupId, List<CachedQuiz> quizzes) {
        db.inTransaction(() -> {
            // The groupId parameter only scopes this delete; each inserted row takes its group_id
            // from the quiz itself.
            db.update("DELETE FROM quizzes WHERE group_id = ?", groupId);
            for (CachedQuiz quiz : quizzes) {
                insert(quiz);
            }
        });
    }

    private void insert(CachedQuiz quiz) {
        db.update("""
                INSERT INTO quizzes (server_id, group_id, title, status, due_at, raw_json, updated_at, cached_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """,
                quiz.serverId(),
                quiz.groupId(),
                quiz.title(),
                quiz.status(),
                quiz.dueAt() == null ? null : quiz.dueAt().toString(),
                quiz.rawJson(),
                quiz.updatedAt() == null ? null : quiz.updatedAt().toString(),
                quiz.cachedAt().toString());
    }

    /** All locally cached quizzes for a group, soonest due first. */
    public List<CachedQuiz> findByGroupId(long groupId) {
        // Ascending by due_at text; in SQLite NULL sorts first, so quizzes without a due date come
        // before dated ones.
        return db.query("""
                SELECT server_id, group_id, title, status, due_at, raw_json, updated_at, cached_at
                FROM quizzes WHERE group_id = ? ORDER BY due_at
                """, QuizRepository::map, groupId);
    }

    /**
     * dueAt and updatedAt are parsed only when present, while cached_at is parsed unconditionally.
     */
    private static CachedQuiz map(ResultSet row) throws SQLException {
        String dueAt = row.getString("due_at");
        String updatedAt = row.getString("updated_at");
        return new CachedQuiz(
                row.getLong("server_id"),
                row.getLong("group_id"),
                row.getString("title"),
                row.getString("status"),
                dueAt == null ? null : Instant.parse(dueAt),
                row.getString("raw_json"),
                updatedAt == null ? null : Instant.parse(updatedAt),
                Instant.parse(row.getString("cached_at")));
    }
}
