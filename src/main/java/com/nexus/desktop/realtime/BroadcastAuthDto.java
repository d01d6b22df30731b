package com.nexus.desktop.realtime;

/** The {@code auth} handshake part of a private/presence channel subscription. */
public record BroadcastAuthDto(String auth, String channelData) {}
