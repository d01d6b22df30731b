package com.nexus.desktop.lecturer;

/** One tier of the engagement distribution; key is the engagement map key. */
record EngagementTier(String key, String label, String color) {
}
