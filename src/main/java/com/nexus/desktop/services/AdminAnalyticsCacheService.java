/*
 * Wraps an AdminAnalyticsSummaryRepository so callers can read and replace the cached admin
 * analytics summary. get returns a shared instance that is built at class load on
 * SqliteDataSource.get(), while the public constructor lets another data source be supplied.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedAdminAnalyticsSummary;
import com.nexus.desktop.repository.AdminAnalyticsSummaryRepository;

import java.util.Optional;

/**
 * UI-friendly local-cache access for admin analytics summaries.
 *
 * <p>This layer keeps controllers away from repository wiring.</p>
 */
public final class AdminAnalyticsCacheService {

    /**
     * Created eagerly when the class initialises, so SqliteDataSource.get() runs on the first use
     * of this class.
     */
    private static final AdminAnalyticsCacheService INSTANCE =
            new AdminAnalyticsCacheService(SqliteDataSource.get());

    private final AdminAnalyticsSummaryRepository repository;

    public AdminAnalyticsCacheService(SqliteDataSource db) {
        this.repository = new AdminAnalyticsSummaryRepository(db);
    }

    public static AdminAnalyticsCacheService get() {
        return INSTANCE;
    }

    public Optional<CachedAdminAnalyticsSummary> getCachedSummary() {
        return repository.find();
    }

    public void replace(CachedAdminAnalyticsSummary summary) {
        repository.replace(summary);
    }
}
