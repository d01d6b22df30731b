package com.nexus.desktop.database;

import java.util.List;

/** Applies the offline cache schema from current user_version. */
public final class SchemaMigrator {

    /**
     * Private so the class is used only through its static migrate method.
     */
    private SchemaMigrator() {
    }

    /** Bump when the cache schema changes. */
    private static final int SCHEMA_VERSION = 7;

    /**
     * Steps run in one call and in fixed order, because later steps assume the tables from earlier
     * ones exist; for example, the version 6 ALTER needs cached_posts from step 5.
     */
    public static void migrate(SqliteDataSource db) {
        // Read once and never updated inside the method, so every guard below compares against the
        // version the file had on entry, not against the steps already taken in this run.
        int current = currentVersion(db);
        // Only a brand-new cache takes the base script, which creates every base table, including
        // cached_posts and pending_feed_actions in their current form.
        if (current < 1) {
            db.executeScript(SCHEMA_SQL);
        }
        // Drops whatever recommendations table exists, including the one the base script just
        // created on a fresh file, and rebuilds it with target and status columns instead of
        // category and title; rows already cached there are lost.
        if (current < 2) {
            db.executeScript("""
                    DROP TABLE IF EXISTS recommendations;
                    CREATE TABLE recommendations (
                        server_id INTEGER PRIMARY KEY,
                        target_type TEXT,
                        target_id INTEGER,
                        recommendation_type TEXT,
                        reason TEXT,
                        status TEXT,
                        created_at TEXT,
                        raw_json TEXT,
                        cached_at TEXT NOT NULL
                    );
                    """);
        }
        // Any run that takes this step also takes step 6, which drops this table again, and step
        // 7, which recreates it with the same columns.
        if (current < 3) {
            db.executeScript("""
                    CREATE TABLE IF NOT EXISTS admin_analytics_summary (
                        id INTEGER PRIMARY KEY CHECK (id = 1),
                        raw_json TEXT,
                        updated_at TEXT,
                        cached_at TEXT NOT NULL
                    );
                    """);
        }
        // One row per conversation, keyed by conversation_id; the updated_at index backs ordering
        // by recency.
        if (current < 4) {
            db.executeScript("""
                    CREATE TABLE IF NOT EXISTS recent_messages (
                        conversation_id INTEGER PRIMARY KEY,
                        conversation_title TEXT,
                        conversation_type TEXT,
                        sender_name TEXT,
                        preview TEXT,
                        unread_count INTEGER NOT NULL DEFAULT 0,
                        updated_at TEXT,
                        raw_json TEXT,
                        cached_at TEXT NOT NULL
                    );
                    CREATE INDEX IF NOT EXISTS idx_recent_messages_updated_at
                        ON recent_messages(updated_at);
                    """);
        }
        // On a fresh file both tables already exist from the base script, so IF NOT EXISTS turns
        // this step into a no-op; on a file at versions 1 to 4 it creates them with
        // author_avatar_url already present.
        if (current < 5) {
            db.executeScript("""
                    CREATE TABLE IF NOT EXISTS cached_posts (
                        server_id INTEGER PRIMARY KEY,
                        group_id INTEGER NOT NULL,
                        group_name TEXT,
                        title TEXT,
                        body TEXT,
                        author_name TEXT,
                        author_avatar_url TEXT,
                        image_url TEXT,
                        likes_count INTEGER NOT NULL DEFAULT 0,
                        comments_count INTEGER NOT NULL DEFAULT 0,
                        liked_by_me INTEGER NOT NULL DEFAULT 0,
                        mine INTEGER NOT NULL DEFAULT 0,
                        raw_json TEXT,
                        updated_at TEXT,
                        cached_at TEXT NOT NULL
                    );
                    CREATE INDEX IF NOT EXISTS idx_cached_posts_updated_at
                        ON cached_posts(updated_at);

                    CREATE TABLE IF NOT EXISTS pending_feed_actions (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        method TEXT NOT NULL,
                        path TEXT NOT NULL,
                        payload_json TEXT,
                        created_at TEXT NOT NULL
                    );
                    """);
        }
        // The lower bound limits this to a file at exactly version 5, whose cached_posts predates
        // the avatar column; files below 5 got the column from step 5 or the base script, and
        // SQLite rejects adding a column name that already exists.
        if (current >= 5 && current < 6) {
            db.executeScript("ALTER TABLE cached_posts ADD COLUMN author_avatar_url TEXT;\n");
        }
        // Discards the analytics summary for every file below 6, so a file at version 5 loses its
        // cached row here, while a file at 6 keeps its table.
        if (current < 6) {
            db.executeScript("DROP TABLE IF EXISTS admin_analytics_summary;");
        }
        // IF NOT EXISTS makes this a no-op for a file at version 6, whose table survived, and
        // rebuilds the table just dropped for anything lower.
        if (current < 7) {
            db.executeScript("""
                    CREATE TABLE IF NOT EXISTS admin_analytics_summary (
                        id INTEGER PRIMARY KEY CHECK (id = 1),
                        raw_json TEXT,
                        updated_at TEXT,
                        cached_at TEXT NOT NULL
                    );
                    """);
        }
        // Written only after every step has returned, so if a script throws, the stored version
        // stays unchanged and the next call retries from the same point. A new step guarded by
        // current < 8 needs SCHEMA_VERSION raised to 8, or it would run again on every start.
        db.executeScript("PRAGMA user_version = " + SCHEMA_VERSION);
    }

    /**
     * A new SQLite file reports user_version 0, which sends it through every step.
     */
    private static int currentVersion(SqliteDataSource db) {
        List<Integer> rows = db.query("PRAGMA user_version", row -> row.getInt(1));
        // An empty result is treated as version 0, the same as a fresh file.
        return rows.isEmpty() ? 0 : rows.get(0);
    }

    /**
     * Version 1 base schema, run only when current is below 1. Tables whose id carries CHECK (id =
     * 1) can hold a single row. Its recommendations table is always replaced by step 2 in the same
     * run, so the columns that file ends up with are the ones from step 2.
     */
    private static final String SCHEMA_SQL = """
            CREATE TABLE IF NOT EXISTS user_profile (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                server_user_id INTEGER NOT NULL,
                name TEXT,
                email TEXT,
                role TEXT,
                cached_at TEXT NOT NULL
            );

            CREATE TABLE IF NOT EXISTS course_groups (
                server_id INTEGER PRIMARY KEY,
                name TEXT,
                description TEXT,
                role_in_group TEXT,
                raw_json TEXT,
                updated_at TEXT,
                cached_at TEXT NOT NULL
            );

            CREATE TABLE IF NOT EXISTS topics (
                server_id INTEGER PRIMARY KEY,
                group_id INTEGER NOT NULL,
                title TEXT,
                body TEXT,
                author_name TEXT,
                status TEXT,
                raw_json TEXT,
                updated_at TEXT,
                cached_at TEXT NOT NULL
            );
            CREATE INDEX IF NOT EXISTS idx_topics_group_id ON topics(group_id);

            CREATE TABLE IF NOT EXISTS replies (
                server_id INTEGER PRIMARY KEY,
                topic_id INTEGER NOT NULL,
                body TEXT,
                author_name TEXT,
                raw_json TEXT,
                updated_at TEXT,
                cached_at TEXT NOT NULL
            );
            CREATE INDEX IF NOT EXISTS idx_replies_topic_id ON replies(topic_id);

            CREATE TABLE IF NOT EXISTS resources (
                server_id INTEGER PRIMARY KEY,
                group_id INTEGER NOT NULL,
                title TEXT,
                file_type TEXT,
                url TEXT,
                raw_json TEXT,
                updated_at TEXT,
                cached_at TEXT NOT NULL
            );
            CREATE INDEX IF NOT EXISTS idx_resources_group_id ON resources(group_id);

            CREATE TABLE IF NOT EXISTS quizzes (
                server_id INTEGER PRIMARY KEY,
                group_id INTEGER NOT NULL,
                title TEXT,
                status TEXT,
                due_at TEXT,
                raw_json TEXT,
                updated_at TEXT,
                cached_at TEXT NOT NULL
            );
            CREATE INDEX IF NOT EXISTS idx_quizzes_group_id ON quizzes(group_id);

            CREATE TABLE IF NOT EXISTS notifications (
                server_id INTEGER PRIMARY KEY,
                title TEXT,
                body TEXT,
                is_read INTEGER NOT NULL DEFAULT 0,
                raw_json TEXT,
                created_at TEXT,
                cached_at TEXT NOT NULL
            );

            CREATE TABLE IF NOT EXISTS recommendations (
                server_id INTEGER PRIMARY KEY,
                category TEXT,
                title TEXT,
                raw_json TEXT,
                updated_at TEXT,
                cached_at TEXT NOT NULL
            );

            CREATE TABLE IF NOT EXISTS pending_actions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                action_type TEXT NOT NULL,
                payload_json TEXT NOT NULL,
                status TEXT NOT NULL DEFAULT 'PENDING',
                attempt_count INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                created_at TEXT NOT NULL,
                updated_at TEXT NOT NULL
            );

            CREATE TABLE IF NOT EXISTS sync_logs (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                entity TEXT NOT NULL,
                direction TEXT NOT NULL,
                outcome TEXT NOT NULL,
                message TEXT,
                started_at TEXT NOT NULL,
                finished_at TEXT
            );

            CREATE TABLE IF NOT EXISTS cached_posts (
                server_id INTEGER PRIMARY KEY,
                group_id INTEGER NOT NULL,
                group_name TEXT,
                title TEXT,
                body TEXT,
                author_name TEXT,
                author_avatar_url TEXT,
                image_url TEXT,
                likes_count INTEGER NOT NULL DEFAULT 0,
                comments_count INTEGER NOT NULL DEFAULT 0,
                liked_by_me INTEGER NOT NULL DEFAULT 0,
                mine INTEGER NOT NULL DEFAULT 0,
                raw_json TEXT,
                updated_at TEXT,
                cached_at TEXT NOT NULL
            );
            CREATE INDEX IF NOT EXISTS idx_cached_posts_updated_at ON cached_posts(updated_at);

            CREATE TABLE IF NOT EXISTS pending_feed_actions (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                method TEXT NOT NULL,
                path TEXT NOT NULL,
                payload_json TEXT,
                created_at TEXT NOT NULL
            );
            """;
}
