/*
 * Backs the FXML login form. It reads the credentials, runs password sign-in on a daemon thread,
 * and turns the AuthResult into either the role's shell or a message in the form's message box.
 * Google sign-in goes through GoogleSignInDialog but ends in the same result handler, so both
 * paths share the success, offline and error handling. The register, forgot-password and
 * web-version links only open web URLs in the system browser. The password has a masked field and
 * a plain field bound to the same text, and a toggle shows one at a time.
 */
package com.nexus.desktop.controllers;

import com.nexus.desktop.config.AppConfig;
import com.nexus.desktop.models.AuthResult;
import com.nexus.desktop.services.AuthService;
import com.nexus.desktop.ui.SceneManager;
import com.nexus.desktop.ui.components.Icons;
import com.nexus.desktop.ui.components.LoadingView;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;

public class LoginController {

    private static final System.Logger LOG = System.getLogger(LoginController.class.getName());

    @FXML
    private TextField emailField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private TextField visiblePasswordField;
    @FXML
    private Label emailIconLabel;
    @FXML
    private Label passwordIconLabel;
    @FXML
    private Button passwordVisibilityButton;
    @FXML
    private CheckBox rememberMeCheckbox;
    @FXML
    private Button signInButton;
    @FXML
    private Button googleSignInButton;
    @FXML
    private VBox formMessageBox;

    /**
     * Records which of the two password fields is showing, so the toggle can flip it.
     */
    private boolean passwordVisible;

    @FXML
    private void initialize() {
        // When remember-me is disabled in config, the checkbox is hidden and takes no space, but
        // its isSelected value is still read on sign-in.
        boolean rememberMeEnabled = AppConfig.get().isRememberMeEnabled();
        rememberMeCheckbox.setVisible(rememberMeEnabled);
        rememberMeCheckbox.setManaged(rememberMeEnabled);
        // The bidirectional binding keeps both fields holding the same text, so switching
        // visibility never loses typed characters and sign-in can read the masked field alone.
        visiblePasswordField.textProperty().bindBidirectional(passwordField.textProperty());
        // For both fields, managed follows visible, so the hidden field leaves no gap in the
        // layout.
        visiblePasswordField.managedProperty().bind(visiblePasswordField.visibleProperty());
        passwordField.managedProperty().bind(passwordField.visibleProperty());
        emailIconLabel.setGraphic(Icons.node("mail"));
        passwordIconLabel.setGraphic(Icons.node("lock"));
        googleSignInButton.setGraphic(Icons.googleLogo(18));
        // Starts masked and requests no focus at load.
        setPasswordVisible(false, false);
    }

    public void showNotice(String message) {
        showFormMessage(alert(message, "nexus-alert-info"));
    }

    @FXML
    private void handleSignIn() {
        // The email is trimmed, with null becoming empty; the password is passed untrimmed.
        String email = emailField.getText() == null ? "" : emailField.getText().trim();
        String password = currentPasswordText();
        boolean rememberMe = rememberMeCheckbox.isSelected();

        // Values are read on the FX thread before the task starts. The button stays disabled until
        // handleResult re-enables it, which blocks double submits.
        signInButton.setDisable(true);
        showFormMessage(new LoadingView("Signing in..."));

        Task<AuthResult> loginTask = new Task<>() {
            @Override
            protected AuthResult call() {
                return AuthService.get().login(email, password, rememberMe);
            }
        };
        // Both handlers run on the FX thread. An exception from login becomes a generic failure,
        // so the form always leaves its loading state.
        loginTask.setOnSucceeded(e -> handleResult(loginTask.getValue()));
        loginTask.setOnFailed(e -> handleResult(
                AuthResult.failure("Something went wrong. Please try again.")));

        Thread thread = new Thread(loginTask, "login-request");
        thread.setDaemon(true);
        thread.start();
    }

    @FXML
    private void togglePasswordVisibility() {
        setPasswordVisible(!passwordVisible, true);
    }

    @FXML
    private void handleGoogleSignIn() {
        // show blocks in showAndWait, and handleResult runs only if the user approves in the
        // browser.
        GoogleSignInDialog.show(this::handleResult);
    }

    // Registration and password recovery live in the web app; these hand off to it in the
    // user's default browser. No API call is made.

    @FXML
    private void handleOpenWebVersion() {
        openInBrowser(AppConfig.get().getWebUrl());
    }

    @FXML
    private void handleRegister() {
        openInBrowser(AppConfig.get().getWebUrl() + "/register");
    }

    @FXML
    private void handleForgotPassword() {
        openInBrowser(AppConfig.get().getWebUrl() + "/forgot-password");
    }

    private void openInBrowser(String url) {
        // When browsing is unsupported or the launch fails, the URL is both logged and shown, so
        // the user can open it by hand.
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                LOG.log(System.Logger.Level.WARNING, "Desktop browsing isn't supported on this platform; can't open " + url);
                showFormMessage(alert("Couldn't open a browser automatically. Visit " + url + " manually.",
                        "nexus-alert-warning"));
            }
        } catch (IOException | URISyntaxException | UnsupportedOperationException e) {
            LOG.log(System.Logger.Level.WARNING, "Failed to open " + url + ": " + e.getMessage());
            showFormMessage(alert("Couldn't open a browser automatically. Visit " + url + " manually.",
                    "nexus-alert-warning"));
        }
    }

    /**
     * Re-enables the button first, on every outcome, including the Google path, where it was never
     * disabled.
     */
    private void handleResult(AuthResult result) {
        signInButton.setDisable(false);
        if (result.isSuccess()) {
            clearFormMessage();
            // On success, the message box is cleared and the scene switches to the shell chosen by
            // the result's role.
            SceneManager.get().showShell(result.getRole());
            return;
        }

        // Offline failures get a banner with a Retry button; every other failure shows its message
        // as a danger alert.
        if (result.isOffline()) {
            showFormMessage(offlineBanner(result.getMessage()));
            return;
        }

        showFormMessage(alert(result.getMessage(), "nexus-alert-danger"));
    }

    private void showFormMessage(Node content) {
        // setAll replaces whatever was shown, so only one message or loading view is visible at a
        // time.
        formMessageBox.getChildren().setAll(content);
        formMessageBox.setManaged(true);
        formMessageBox.setVisible(true);
    }

    private void clearFormMessage() {
        formMessageBox.getChildren().clear();
        formMessageBox.setManaged(false);
        formMessageBox.setVisible(false);
    }

    private VBox offlineBanner(String message) {
        Button retry = new Button("Retry");
        retry.getStyleClass().add("nexus-btn-secondary");
        // Retry calls handleSignIn again, so it reads the fields as they are when clicked, not as
        // they were when the banner was built.
        retry.setOnAction(e -> handleSignIn());
        return new VBox(8, alert(message, "nexus-alert-warning"), retry);
    }

    private Label alert(String message, String styleClass) {
        Label label = new Label(message);
        label.getStyleClass().add(styleClass);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    /**
     * Reads the masked field, which holds the same text as the plain one through the binding.
     */
    private String currentPasswordText() {
        String value = passwordField.getText();
        return value == null ? "" : value;
    }

    private void setPasswordVisible(boolean visible, boolean requestFocus) {
        passwordVisible = visible;
        visiblePasswordField.setVisible(visible);
        passwordField.setVisible(!visible);
        // The button shows only an icon; the accessible text carries its label for screen readers.
        passwordVisibilityButton.setText("");
        passwordVisibilityButton.setGraphic(Icons.node(visible ? "eyeOff" : "eye"));
        passwordVisibilityButton.setAccessibleText(visible ? "Hide password" : "Show password");

        if (requestFocus) {
            TextInputControl activeField = visible ? visiblePasswordField : passwordField;
            activeField.requestFocus();
            // Moves the caret to the end of the text, treating null as empty, so typing continues
            // where it left off.
            activeField.positionCaret(activeField.getText() == null ? 0 : activeField.getText().length());
        }
    }
}
