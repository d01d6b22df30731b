/*
 * Exposes the locally cached course-group list through a process-wide instance built on the shared
 * SQLite source. Reads return whatever the repository currently holds. Writes hand the whole list
 * to the repository's replaceAll, so callers refresh the cache by supplying a complete new list.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedCourseGroup;
import com.nexus.desktop.repository.CourseGroupRepository;

import java.util.List;

/** Offline-first cache for the course-group list, backed by local SQLite. */
public final class CourseGroupCacheService {

    private static final CourseGroupCacheService INSTANCE = new CourseGroupCacheService(SqliteDataSource.get());

    private final CourseGroupRepository repository;

    public CourseGroupCacheService(SqliteDataSource db) {
        this.repository = new CourseGroupRepository(db);
    }

    public static CourseGroupCacheService get() {
        return INSTANCE;
    }

    public List<CachedCourseGroup> getCachedCourseGroups() {
        return repository.findAll();
    }

    public void replaceAll(List<CachedCourseGroup> groups) {
        repository.replaceAll(groups);
    }
}
