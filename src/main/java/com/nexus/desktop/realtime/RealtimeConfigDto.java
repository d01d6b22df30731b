package com.nexus.desktop.realtime;

/**
 * Server-side connection parameters for Reverb, returned by
 * {@code /desktop/realtime/config}.
 */
public record RealtimeConfigDto(boolean enabled, String key, String host, Integer port, String scheme) {}
