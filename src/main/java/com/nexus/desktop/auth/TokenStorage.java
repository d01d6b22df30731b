package com.nexus.desktop.auth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/**
 * Persists the session token on local disk so the desktop app can
 * log in again automatically.
 *
 * <p>Stored inside a {@code session.properties} file at {@code %APPDATA%\NexusDesktop\}.
 * When {@code APPDATA} is not set the file lands under {@code ~/.nexus-desktop/}.
 * The file is restricted to owner-only permissions. This is NOT an encrypted
 * store — it relies on the OS file permissions.
 */
public final class TokenStorage {

    private static final System.Logger LOG = System.getLogger(TokenStorage.class.getName());
    private static final String        TOKEN_KEY = "token";
    /**
     * The path is fixed when the class loads, so a later APPDATA change is not picked up.
     */
    private static final TokenStorage  INSTANCE  = new TokenStorage();

    private final Path storageFile;

    private TokenStorage() {
        this.storageFile = resolveStorageFile();
    }

    public static TokenStorage get() {
        return INSTANCE;
    }

    /**
     * Replaces any existing file. I/O failures are only logged, so callers cannot tell that a save
     * failed.
     */
    public void save(String token) {
        try {
            Files.createDirectories(storageFile.getParent());
            Properties props = new Properties();
            // Properties rejects a null token with NullPointerException, which the IOException
            // handler does not catch.
            props.setProperty(TOKEN_KEY, token);
            try (OutputStream out = Files.newOutputStream(storageFile)) {
                props.store(out, "Nexus Desktop session — do not share this file.");
            }
            // Permissions are tightened only after writing, so the file briefly carries default
            // permissions.
            restrictPermissions();
            LOG.log(System.Logger.Level.INFO, "Saved session token to local storage.");
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING, "Could not persist session token: " + e.getMessage());
        }
    }

    public Optional<String> load() {
        // An empty result covers a missing or unreadable file, an I/O error, a missing key and a
        // blank token.
        if (!Files.isReadable(storageFile)) {
            return Optional.empty();
        }
        try (InputStream in = Files.newInputStream(storageFile)) {
            Properties props = new Properties();
            props.load(in);
            String token = props.getProperty(TOKEN_KEY);
            return (token == null || token.isBlank()) ? Optional.empty() : Optional.of(token);
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING, "Could not read stored session token: " + e.getMessage());
            return Optional.empty();
        }
    }

    public void clear() {
        try {
            // A missing file is not an error and logs nothing.
            boolean deleted = Files.deleteIfExists(storageFile);
            if (deleted) {
                LOG.log(System.Logger.Level.INFO, "Cleared stored session token.");
            }
        } catch (IOException e) {
            LOG.log(System.Logger.Level.WARNING, "Could not clear stored session token: " + e.getMessage());
        }
    }

    private Path resolveStorageFile() {
        String appData = System.getenv("APPDATA");
        Path dir;
        if (appData != null && !appData.isBlank()) {
            dir = Path.of(appData, "NexusDesktop");
        } else {
            dir = Path.of(System.getProperty("user.home"), ".nexus-desktop");
        }
        return dir.resolve("session.properties");
    }

    /**
     * Return values are ignored, so if the file system refuses these changes the file keeps its
     * old permissions.
     */
    private void restrictPermissions() {
        File file = storageFile.toFile();
        // Best-effort: revoke read/write for everyone, then grant them back to the owner only.
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
    }
}
