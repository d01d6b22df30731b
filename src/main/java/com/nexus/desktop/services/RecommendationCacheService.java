/*
 * Gives cached recommendations a service entry point by delegating to a RecommendationRepository
 * over the shared SQLite data source. Reads return every stored recommendation, and writes hand
 * the full new list to the repository's replaceAll.
 */
package com.nexus.desktop.services;

import com.nexus.desktop.database.SqliteDataSource;
import com.nexus.desktop.models.CachedRecommendation;
import com.nexus.desktop.repository.RecommendationRepository;

import java.util.List;

public final class RecommendationCacheService {
    private static final RecommendationCacheService INSTANCE = new RecommendationCacheService(SqliteDataSource.get());

    private final RecommendationRepository repository;

    public RecommendationCacheService(SqliteDataSource db) {
        this.repository = new RecommendationRepository(db);
    }

    public static RecommendationCacheService get() {
        return INSTANCE;
    }

    public List<CachedRecommendation> getCachedRecommendations() {
        return repository.findAll();
    }

    public void replaceAll(List<CachedRecommendation> recommendations) {
        repository.replaceAll(recommendations);
    }
}
