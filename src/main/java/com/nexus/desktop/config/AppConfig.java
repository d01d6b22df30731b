package com.nexus.desktop.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * Immutable application configuration loaded from {@code config.properties}.
 *
 * <p>Resolution order for each key (first match wins):
 * <ol>
 *   <li>Environment variable — {@code api.base_url} → {@code NEXUS_API_BASE_URL}</li>
 *   <li>JVM system property — {@code -Dapi.base_url=…}</li>
 *   <li>External {@code config.properties} sitting next to the jar
 *       (also looked up in the current working directory)</li>
 *   <li>Bundled {@code /config.properties} on the classpath</li>
 * </ol>
 *
 * <p>The external file is optional; when no source provides a value the
 * hardcoded defaults are used.
 */
public final class AppConfig {

    private static final System.Logger LOG = System.getLogger(AppConfig.class.getName());

    // We hardcode a sensible default here so the app still starts even if
    // someone removed the bundled config.properties entirely.
    private static final String  DEFAULT_BASE_URL           = "http://localhost:8000/api";
    private static final int     DEFAULT_TIMEOUT_SECONDS    = 10;
    private static final boolean DEFAULT_REMEMBER_ME_ENABLED = true;
    private static final String  DEFAULT_APP_VERSION        = "0.0.0-dev";

    /**
     * Must stay below LOG. The constructor logs, and static fields initialise in textual order, so
     * a LOG declared later would still be null here. Every source is read once at class load, and
     * later changes need a restart.
     */
    private static final AppConfig INSTANCE = new AppConfig();

    private final String  baseUrl;
    private final String  webUrl;
    private final int     timeoutSeconds;
    private final boolean rememberMeEnabled;
    private final String  appVersion;

    private AppConfig() {
        Properties bundled = loadBundledProperties();
        Properties local   = loadLocalProperties();

        String resolvedBaseUrl = resolveString("api.base_url", local, bundled);
        // Assigned before resolveWebUrl runs, because its fallback reads this field.
        this.baseUrl = resolvedBaseUrl != null ? resolvedBaseUrl : DEFAULT_BASE_URL;

        // Defaults to the API base URL with any trailing "/api" path segment stripped.
        this.webUrl = resolveWebUrl(local, bundled);

        // Any integer is accepted, including zero or negative; there is no range check here.
        this.timeoutSeconds = parseIntOrDefault(
                resolveString("api.timeout_seconds", local, bundled),
                DEFAULT_TIMEOUT_SECONDS
        );
        // Only "true", in any case, enables this; a value such as "yes" or "1" disables it.
        this.rememberMeEnabled = parseBoolOrDefault(
                resolveString("app.remember_me_enabled", local, bundled),
                DEFAULT_REMEMBER_ME_ENABLED
        );
        // The version comes only from version.properties; environment variables, system properties
        // and config files cannot override it.
        this.appVersion = loadAppVersion();
    }

    public static AppConfig get() {
        return INSTANCE;
    }

    public String getBaseUrl()           { return baseUrl; }
    public String getWebUrl()            { return webUrl; }
    public int     getTimeoutSeconds()   { return timeoutSeconds; }
    public boolean isRememberMeEnabled() { return rememberMeEnabled; }
    public String  getAppVersion()       { return appVersion; }

    // ------------------------------------------------------------------
    // File loaders
    // ------------------------------------------------------------------

    /**
     * Reads {@code config.properties} from next to the running jar (or the
     * current working directory). Missing file = returns empty Properties.
     */
    private Properties loadLocalProperties() {
        Properties props = new Properties();
        Path external = findExternalConfigFile();
        // A read failure is logged rather than thrown, so startup continues with bundled values
        // and defaults.
        if (external != null) {
            try (InputStream in = Files.newInputStream(external)) {
                props.load(in);
                LOG.log(System.Logger.Level.INFO,
                        "Loaded local config override from " + external);
            } catch (IOException e) {
                LOG.log(System.Logger.Level.WARNING,
                        "Failed to read " + external + " (" + e.getMessage() + ") — ignoring.");
            }
        }
        return props;
    }

    /**
     * Reads the bundled {@code /config.properties} from the classpath. It can
     * be bypassed by a local override next to the jar.
     */
    private Properties loadBundledProperties() {
        Properties props = new Properties();
        try (InputStream in = AppConfig.class.getResourceAsStream("/config.properties")) {
            // getResourceAsStream returns null for a missing resource instead of throwing.
            if (in != null) {
                props.load(in);
                LOG.log(System.Logger.Level.INFO,
                        "Loaded bundled default config.properties.");
            } else {
                LOG.log(System.Logger.Level.WARNING,
                        "No bundled config.properties found on the classpath — using hardcoded defaults.");
            }
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING,
                    "Failed to read bundled config.properties (" + e.getMessage()
                            + ") — using hardcoded defaults.");
        }
        return props;
    }

    /**
     * Reads version metadata from the bundled {@code /version.properties} file.
     * Missing values fall back to a development label.
     */
    private String loadAppVersion() {
        Properties props = new Properties();
        try (InputStream in = AppConfig.class.getResourceAsStream("/version.properties")) {
            if (in != null) {
                props.load(in);
                String version = props.getProperty("app.version");
                // A missing file, a missing key or a blank value falls back without any log entry;
                // only an I/O error is logged.
                if (version != null && !version.isBlank()) {
                    return version.trim();
                }
            }
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING,
                    "Failed to read bundled version.properties ("
                            + e.getMessage() + ") — using default app version.");
        }
        return DEFAULT_APP_VERSION;
    }

    /**
     * Finds a {@code config.properties} sitting next to the running jar (or
     * the current working directory). Returns null if none exists.
     */
    private Path findExternalConfigFile() {
        // First try next to the jar
        try {
            // The location is the jar file when packaged, or the classes directory when run from a
            // build tree. A missing code source or a non-file URI throws here and is caught below,
            // which leaves only the working-directory lookup.
            URI location = AppConfig.class.getProtectionDomain()
                                          .getCodeSource()
                                          .getLocation()
                                          .toURI();
            Path path = Path.of(location);
            Path dir = Files.isDirectory(path) ? path : path.getParent();
            if (dir != null) {
                Path candidate = dir.resolve("config.properties");
                if (Files.isReadable(candidate)) {
                    return candidate;
                }
            }
        } catch (Exception e) {
            LOG.log(System.Logger.Level.DEBUG,
                    "Could not resolve jar location: " + e.getMessage());
        }
        // Fallback: the current working directory
        Path cwdCandidate = Path.of("config.properties");
        // The relative path resolves against the working directory of the process.
        return Files.isReadable(cwdCandidate) ? cwdCandidate : null;
    }

    // ------------------------------------------------------------------
    // Resolution helpers
    // ------------------------------------------------------------------

    /**
     * Resolves a logical key (dot-separated, e.g. {@code api.base_url}) to a
     * value by walking the precedence chain documented on the class. The
     * environment-variable form is the key uppercased with dots replaced by
     * underscores and a {@code NEXUS_} prefix (e.g. {@code api.base_url} →
     * {@code NEXUS_API_BASE_URL}).
     */
    private static String resolveString(String key, Properties local, Properties bundled) {
        // 1. Environment variable
        String envKey = "NEXUS_" + key.toUpperCase(Locale.ROOT).replace('.', '_');
        String envOverride = System.getenv(envKey);
        // A blank value counts as unset and falls through, so no source can blank out a value from
        // a lower one.
        if (envOverride != null && !envOverride.isBlank()) {
            LOG.log(System.Logger.Level.INFO,
                    "Using " + key + " override from env var " + envKey + ".");
            return envOverride.trim();
        }
        // 2. JVM system property
        String sysOverride = System.getProperty(key);
        // System properties use the dotted key unchanged, e.g. -Dapi.timeout_seconds=30.
        if (sysOverride != null && !sysOverride.isBlank()) {
            LOG.log(System.Logger.Level.INFO,
                    "Using " + key + " override from -D" + key + ".");
            return sysOverride.trim();
        }
        // 3. External config.properties next to the jar
        String localValue = local.getProperty(key);
        if (localValue != null && !localValue.isBlank()) {
            return localValue.trim();
        }
        // 4. Bundled default from classpath
        String bundledValue = bundled.getProperty(key);
        if (bundledValue != null && !bundledValue.isBlank()) {
            return bundledValue.trim();
        }
        // Null means no source had a value, and each caller applies its own default.
        return null;
    }

    private String resolveWebUrl(Properties local, Properties bundled) {
        String resolved = resolveString("web.base_url", local, bundled);
        if (resolved != null) return resolved;

        // Fallback: derive from API base URL by stripping trailing "/api".
        return baseUrl.endsWith("/api")
                ? baseUrl.substring(0, baseUrl.length() - "/api".length())
                : baseUrl;
    }

    /**
     * Example: "30" gives 30; "30s" logs a warning and returns the fallback.
     */
    private static int parseIntOrDefault(String value, int fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            LOG.log(System.Logger.Level.WARNING,
                    "Invalid integer config value '" + value + "' — using default " + fallback);
            return fallback;
        }
    }

    /**
     * Unlike integers, an unrecognised value is not logged; it simply reads as false.
     */
    private static boolean parseBoolOrDefault(String value, boolean fallback) {
        return (value == null || value.isBlank()) ? fallback : Boolean.parseBoolean(value.trim());
    }
}
