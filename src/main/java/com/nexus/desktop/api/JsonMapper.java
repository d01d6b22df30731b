package com.nexus.desktop.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

/**
 * Shared Jackson {@link ObjectMapper} for the whole desktop app.
 *
 * <p>Configured with {@link PropertyNamingStrategies#SNAKE_CASE}, so a Java
 * field named {@code teamName} round-trips to/from {@code team_name}
 * automatically without {@code @JsonProperty} on every field.
 *
 * <p>Reader is configured not to fail on unknown properties.
 */
public final class JsonMapper {

    /**
     * Built once and shared; unknown JSON fields are ignored so extra server fields do not make
     * parsing fail and turn a response into an error.
     */
    private static final ObjectMapper INSTANCE = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);

    private JsonMapper() {
    }

    public static ObjectMapper get() {
        return INSTANCE;
    }
}
