/*
 * Shows and edits the signed-in user's profile. The constructor fetches the profile, and then the
 * preferences, on background daemon threads; render then builds a hero card and six tabs from the
 * stored profile and preferences. Each save runs a Task off the UI thread. When the server returns
 * a new profile, the save replaces the stored copy and rebuilds the whole view, so every form
 * field is refilled from the server's data. The form controls are long-lived fields that each
 * render refills and places into freshly built layouts. Avatar changes are also pushed to the user
 * session and the main shell.
 */
package com.nexus.desktop.support;

import com.nexus.desktop.api.ApiResponse;
import com.nexus.desktop.api.dto.profile.ProfileDtos;
import com.nexus.desktop.controllers.MainShellController;
import com.nexus.desktop.models.UserSession;
import com.nexus.desktop.services.ProfileService;
import com.nexus.desktop.ui.components.AvatarNodes;
import com.nexus.desktop.ui.components.DashboardScrollPane;
import com.nexus.desktop.ui.components.ErrorStateView;
import com.nexus.desktop.ui.components.LoadingView;

import java.io.File;
import java.util.Locale;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * My Profile: a hero (avatar + badges) above tabs — Personal, Security,
 * Preferences, Academic, Notifications and Photo — built over
 * {@link ProfileService} and {@link UserSession}.
 */
public final class ProfileScreen extends BorderPane {

    /**
     * Toolbar status shared by loading, profile saves, validation messages and photo success
     * messages. The Security, Preferences, Notifications and Photo tabs report their own saves
     * through separate labels.
     */
    private final Label statusLabel = new Label();
    /**
     * Scrollable body whose children are always replaced as a whole: a loading view, an error view
     * with retry, or the hero plus tabs built by render.
     */
    private final VBox content = new VBox(16);
    /**
     * Stays null until the first successful load, and every build method dereferences it. Render
     * is only reached after load or a save has assigned it. Each successful save, upload or
     * removal replaces it with the server's reply.
     */
    private ProfileDtos.ProfileDto profile;
    /**
     * Holds either the server's preferences or the fallback built in loadPreferences. It is read
     * by the Preferences and Notifications tabs and replaced after a successful savePreferences.
     */
    private ProfileDtos.PreferenceDto preferences;

    // Personal fields.
    private final TextField nameField = new TextField();
    private final TextField emailField = new TextField();
    private final TextField usernameField = new TextField();
    private final TextArea bioField = new TextArea();
    private final TextField dateOfBirthField = new TextField();
    private final Label checklistPlaceholder = new Label();

    // Academic fields.
    private final TextField courseField = new TextField();
    /**
     * Shared by both roles. Students see it as "University" and lecturers as "Awarding
     * institution", and saveAcademic sends it in the same university slot for either role.
     */
    private final TextField academicUniversityField = new TextField();
    private final TextField yearOfStudyField = new TextField();
    private final TextField qualificationField = new TextField();
    private final TextField contactPhoneField = new TextField();
    private final TextField professionalTitleField = new TextField();
    private final TextArea expertiseField = new TextArea();
    private final TextArea publicationsField = new TextArea();
    private final TextArea industryExperienceField = new TextArea();
    private final TextArea awardsField = new TextArea();
    private final TextArea speakingEngagementsField = new TextArea();

    // Security fields.
    private final PasswordField currentPasswordField = new PasswordField();
    private final PasswordField newPasswordField = new PasswordField();
    private final PasswordField confirmPasswordField = new PasswordField();
    /**
     * Shown beside the Update password button, so password results never reach the toolbar status.
     */
    private final Label securityStatus = new Label();

    // Preferences and notification fields.
    private final TextField locationField = new TextField();
    private final TextField timezoneField = new TextField();
    private final TextField localeField = new TextField();
    /**
     * Its items are reset to the three visibility values on every Preferences tab build. Its
     * current value is sent with every preferences save, whichever tab triggered it.
     */
    private final ComboBox<String> visibilityBox = new ComboBox<>();
    private final CheckBox showEmailBox = new CheckBox("Show email on public profile");
    private final CheckBox showPhoneBox = new CheckBox("Show phone on public profile");
    private final CheckBox showOnlineStatusBox = new CheckBox("Show online status");
    /**
     * These four boxes live on the Notifications tab, but savePreferences reads them together with
     * the Preferences tab's controls in one request.
     */
    private final CheckBox notifyContactBox = new CheckBox("Email me about new contact requests");
    private final CheckBox notifyMessageBox = new CheckBox("Email me about new messages");
    private final CheckBox notifyAnnouncementBox = new CheckBox("Email me about announcements");
    private final CheckBox notifyBrowserBox = new CheckBox("Browser notifications");
    /**
     * This label and the next one let savePreferences report to whichever tab's button was
     * pressed, because both tabs post through the same method.
     */
    private final Label preferencesStatus = new Label();
    private final Label notificationsStatus = new Label();

    // Photo fields.
    private final Label avatarStatus = new Label();
    /**
     * Holds the file picked in the Photo tab. Every buildPhotoTab resets it to null, so after any
     * re-render the user must choose again. The upload takes its value when Upload is clicked,
     * before the task starts.
     */
    private final File[] selectedAvatarFile = new File[1];

    /**
     * buildShell must run first so that content is already inside the scroll pane when load puts
     * the loading view into it.
     */
    public ProfileScreen() {
        buildShell();
        load();
    }

    private void buildShell() {
        Label title = new Label("Profile");
        title.getStyleClass().add("nexus-screen-title");
        statusLabel.getStyleClass().add("nexus-toolbar-status");
        Region spacer = new Region();
        // The growing spacer pushes the status label to the right edge of the toolbar.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, title, spacer, statusLabel);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(12));
        toolbar.getStyleClass().add("nexus-toolbar");

        content.setPadding(new Insets(14));
        content.getStyleClass().add("nexus-dashboard");
        DashboardScrollPane scroll = new DashboardScrollPane(content);

        setTop(toolbar);
        setCenter(scroll);
        getStyleClass().add("nexus-list-screen");
    }

    /**
     * Entry point for the profile fetch, also reused as the retry action of the error views. A
     * successful fetch chains straight into loadPreferences, so a retry restarts the whole
     * two-step sequence.
     */
    private void load() {
        statusLabel.setText("Loading...");
        content.getChildren().setAll(new LoadingView("Loading profile..."));
        Task<ApiResponse<ProfileDtos.ProfileDto>> profileTask = new Task<>() {
            @Override protected ApiResponse<ProfileDtos.ProfileDto> call() {
                return ProfileService.get().getProfile();
            }
        };
        // JavaFX runs Task success and failure handlers on the application thread, so UI updates
        // here are direct. A non-success response and a success without a body both end in the
        // error view. Only a network error picks the offline wording.
        profileTask.setOnSucceeded(e -> {
            ApiResponse<ProfileDtos.ProfileDto> response = profileTask.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                profile = response.getBody();
                loadPreferences();
            } else {
                statusLabel.setText("Could not load");
                content.getChildren().setAll(new ErrorStateView(
                        response.isNetworkError() ? "You're offline. Connect to view your profile."
                                : "Could not load your profile.", this::load));
            }
        });
        // Reached when call throws instead of returning a response. It shows the same retry view
        // with the generic message.
        profileTask.setOnFailed(e -> {
            statusLabel.setText("Could not load");
            content.getChildren().setAll(new ErrorStateView("Could not load your profile.", this::load));
        });
        Thread thread = new Thread(profileTask, "load-profile");
        // Daemon so that a pending request does not keep the JVM alive after the window closes.
        thread.setDaemon(true);
        thread.start();
    }

    private void loadPreferences() {
        Task<ApiResponse<ProfileDtos.PreferenceDto>> task = new Task<>() {
            @Override protected ApiResponse<ProfileDtos.PreferenceDto> call() {
                return ProfileService.get().getPreferences();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<ProfileDtos.PreferenceDto> response = task.getValue();
            // A failed or empty response falls back to defaults rather than an error, so the
            // screen still opens. Going by the argument order used in savePreferences, the
            // defaults are: visibility "university", show email off, show phone and online status
            // on, and all four notification options off. The toolbar keeps showing "Loading..."
            // until the queued render clears it.
            preferences = response.isSuccess() && response.getBody() != null
                    ? response.getBody()
                    : new ProfileDtos.PreferenceDto("university", false, true, true, false, false, false, false);
            // Render is queued for a later pass of the application thread, and only after it is
            // the toolbar status cleared.
            Platform.runLater(() -> {
                render();
                statusLabel.setText("");
            });
        });
        // Uses the same defaults as an unsuccessful response, so a thrown request still renders
        // the profile.
        task.setOnFailed(e -> {
            preferences = new ProfileDtos.PreferenceDto("university", false, true, true, false, false, false, false);
            Platform.runLater(() -> {
                render();
                statusLabel.setText("");
            });
        });
        Thread thread = new Thread(task, "load-profile-preferences");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Rebuilds the whole view from profile and preferences. It is called after loading and after
     * every successful profile save, upload or removal. Each tab builder refills its fields from
     * the stored data, so unsaved edits in any tab are overwritten. A new TabPane is created each
     * time, so the previously selected tab is not carried over.
     */
    private void render() {
        content.getChildren().clear();
        content.getChildren().add(buildHero());

        TabPane tabs = new TabPane();
        tabs.getStyleClass().add("nexus-flat-tabs");
        tabs.getTabs().add(fixedTab("Personal", buildPersonalTab()));
        tabs.getTabs().add(fixedTab("Security", buildSecurityTab()));
        tabs.getTabs().add(fixedTab("Preferences", buildPreferencesTab()));
        tabs.getTabs().add(fixedTab("Academic", buildAcademicTab()));
        tabs.getTabs().add(fixedTab("Notifications", buildNotificationsTab()));
        tabs.getTabs().add(fixedTab("Photo", buildPhotoTab()));

        // Size every tab to an equal fraction of the tab row.
        tabs.tabMinWidthProperty().bind(tabs.widthProperty()
                .divide(tabs.getTabs().size()).subtract(20));
        // Min and max widths are tied together, so each tab gets exactly the pane width divided by
        // the tab count, minus 20. For example, 900 px across 6 tabs gives 150 - 20 = 130 px per
        // tab.
        tabs.tabMaxWidthProperty().bind(tabs.tabMinWidthProperty());

        content.getChildren().add(tabs);
    }

    /**
     * Tabs are made non-closable, so the user cannot remove any of the six sections.
     */
    private Tab fixedTab(String label, Node body) {
        Tab tab = new Tab(label, body);
        tab.setClosable(false);
        return tab;
    }

    /**
     * Built from the stored profile only, not from the form, so it changes only when a save reply
     * triggers a re-render. A null name or email shows as an empty label.
     */
    private VBox buildHero() {
        Node avatar = AvatarNodes.profile(profile.initials(), profile.avatarUrl());

        Label name = new Label(profile.name() == null ? "" : profile.name());
        name.getStyleClass().add("nexus-hero-title");
        Label email = new Label(profile.email() == null ? "" : profile.email());
        email.getStyleClass().add("nexus-hero-subtitle");
        // A null or blank username shows as "@—" rather than a bare "@".
        Label username = new Label("@" + (profile.username() != null && !profile.username().isBlank() ? profile.username() : "—"));
        username.getStyleClass().add("nexus-inline-muted");

        // The role badge capitalizes the raw role string, while the display ID badge shows the
        // value unchanged.
        Label roleBadge = badge(capitalize(profile.role()), "nexus-badge-info");
        Label idBadge = badge(profile.displayId(), "nexus-badge-neutral");
        Label emailBadge = badge(profile.emailVerified() ? "Email verified" : "Email unverified",
                profile.emailVerified() ? "nexus-badge-success" : "nexus-badge-warning");
        HBox badges = new HBox(6, roleBadge, idBadge, emailBadge);
        // The extra badge appears only for verified profiles. For example, role "lecturer" gives
        // "✓ Verified Lecturer".
        if (profile.isVerified()) {
            badges.getChildren().add(badge("✓ Verified " + capitalize(profile.role()), "nexus-badge-success"));
        }
        badges.setAlignment(Pos.CENTER_LEFT);

        VBox copy = new VBox(3, name, email, username, badges);
        HBox hero = new HBox(14, avatar, copy);
        hero.setAlignment(Pos.CENTER_LEFT);
        hero.getStyleClass().add("nexus-hero");

        VBox wrap = new VBox(hero);
        wrap.getStyleClass().add("dashboard-card");
        return wrap;
    }

    private Label badge(String text, String tone) {
        Label label = new Label(text);
        label.getStyleClass().add(tone);
        return label;
    }

    /**
     * Uppercases only the first character, using Locale.ROOT so the result does not depend on the
     * machine's default locale. For example, "student" becomes "Student". Null or blank input
     * gives "", which also makes the role badge empty.
     */
    private String capitalize(String value) {
        if (value == null || value.isBlank()) return "";
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }

    // --- Personal ---

    private Node buildPersonalTab() {
        // Refills the Personal fields from the stored profile on every render, then lays out the
        // form on the left and two read-only cards on the right.
        nameField.setText(nullToEmpty(profile.name()));
        emailField.setText(nullToEmpty(profile.email()));
        usernameField.setText(nullToEmpty(profile.username()));
        bioField.setText(nullToEmpty(profile.bio()));
        bioField.setPromptText("A short bio about yourself...");
        bioField.setPrefRowCount(3);
        dateOfBirthField.setText(nullToEmpty(profile.dateOfBirth()));
        dateOfBirthField.setPromptText("YYYY-MM-DD");

        VBox section = formSection();
        // The account ID is display-only and is never part of the save request.
        Label accountIdRow = new Label("Account ID: " + nullToEmpty(profile.displayId()));
        accountIdRow.getStyleClass().add("nexus-inline-muted");
        section.getChildren().add(accountIdRow);
        addField(section, "Full name", nameField);
        addField(section, "Email address", emailField);
        addField(section, "Username", usernameField);
        addField(section, "Bio", bioField);
        addField(section, "Date of birth", dateOfBirthField);

        Button save = new Button("Save profile");
        save.getStyleClass().add("nexus-btn-primary");
        save.setOnAction(e -> savePersonal());
        HBox saveRow = new HBox(save);
        saveRow.setAlignment(Pos.CENTER_RIGHT);

        VBox left = new VBox(10, section, saveRow);
        // The right column prefers 300 px, and the form column takes the remaining width through
        // its grow priority.
        VBox right = new VBox(12, buildChecklistCard(), buildAcademicSummaryCard());
        right.setPrefWidth(300);

        HBox layout = new HBox(16, left, right);
        HBox.setHgrow(left, Priority.ALWAYS);
        layout.setPadding(new Insets(14, 0, 0, 0));
        return layout;
    }

    private VBox buildChecklistCard() {
        VBox card = new VBox(8);
        card.getStyleClass().add("dashboard-card");
        card.setPadding(new Insets(14));
        Label heading = new Label("PROFILE CHECKLIST");
        heading.getStyleClass().add("nexus-dashboard-section");
        card.getChildren().add(heading);
        // Each checklist state comes from the stored profile, not from the form fields. A row
        // flips only after a save reply re-renders the tab.
        card.getChildren().add(checklistRow("Full name set", profile.name() != null && !profile.name().isBlank()));
        card.getChildren().add(checklistRow("Email verified", profile.emailVerified()));
        card.getChildren().add(checklistRow("Username chosen", profile.username() != null && !profile.username().isBlank()));
        card.getChildren().add(checklistRow("Bio added", profile.bio() != null && !profile.bio().isBlank()));
        card.getChildren().add(checklistRow("Profile photo uploaded", profile.avatarUrl() != null && !profile.avatarUrl().isBlank()));
        return card;
    }

    private HBox checklistRow(String label, boolean done) {
        Label dot = new Label("●");
        // Completed items get a green dot and pending ones an amber dot, set as inline styles
        // rather than style classes.
        dot.setStyle(done ? "-fx-text-fill: #16A34A;" : "-fx-text-fill: #D97706;");
        Label text = new Label(label);
        text.getStyleClass().add("nexus-inline-value");
        HBox row = new HBox(8, dot, text);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private VBox buildAcademicSummaryCard() {
        VBox card = new VBox(6);
        card.getStyleClass().add("dashboard-card");
        card.setPadding(new Insets(14));
        Label heading = new Label("ACADEMIC SUMMARY");
        heading.getStyleClass().add("nexus-dashboard-section");
        card.getChildren().add(heading);

        // The student branch is checked first, so a profile carrying both records shows only the
        // student rows. The same order decides which fields buildAcademicTab shows.
        if (profile.student() != null) {
            card.getChildren().add(summaryRow("Course", profile.student().course()));
            card.getChildren().add(summaryRow("University", profile.student().university()));
            card.getChildren().add(summaryRow("Contact phone", profile.student().contactPhone()));
        } else if (profile.lecturer() != null) {
            ProfileDtos.LecturerProfileDto lecturer = profile.lecturer();
            card.getChildren().add(summaryRow("Qualification", lecturer.qualification()));
            card.getChildren().add(summaryRow("Awarding institution", lecturer.university()));
            card.getChildren().add(summaryRow("Professional title", lecturer.professionalTitle()));
            card.getChildren().add(summaryRow("Subject-matter expertise", lecturer.expertise()));
            card.getChildren().add(summaryRow("Publications", lecturer.publications()));
            card.getChildren().add(summaryRow("Industry experience", lecturer.industryExperience()));
            card.getChildren().add(summaryRow("Awards and honors", lecturer.awards()));
            card.getChildren().add(summaryRow("Past speaking engagements", lecturer.speakingEngagements()));
        } else {
            Label none = new Label("No academic profile on this account.");
            none.getStyleClass().add("nexus-inline-muted");
            card.getChildren().add(none);
        }
        return card;
    }

    private VBox summaryRow(String label, String value) {
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("nexus-inline-muted");
        // Null or blank values show as "Not provided yet" instead of an empty line.
        Label valueNode = new Label(value != null && !value.isBlank() ? value : "Not provided yet");
        valueNode.getStyleClass().add("nexus-inline-value");
        valueNode.setWrapText(true);
        // An unbounded max width lets long credential text wrap within the card's width.
        valueNode.setMaxWidth(Double.MAX_VALUE);
        return new VBox(2, labelNode, valueNode);
    }

    /**
     * Requires non-blank name and email and reports any failure on the toolbar without sending
     * anything. Name and email are trimmed. Username, bio and date of birth pass through
     * blankToNull, so clearing them sends null. Every other slot of the request is null.
     */
    private void savePersonal() {
        if (nameField.getText() == null || nameField.getText().isBlank()) {
            statusLabel.setText("Name is required.");
            return;
        }
        if (emailField.getText() == null || emailField.getText().isBlank()) {
            statusLabel.setText("Email is required.");
            return;
        }
        // Argument order, as used across this class: name, email, username, location, timezone,
        // locale, bio, date of birth, and then the eleven academic slots in the order saveAcademic
        // fills them.
        submitProfileUpdate(new ProfileDtos.ProfileUpdateRequestDto(
                nameField.getText().trim(),
                emailField.getText().trim(),
                blankToNull(usernameField.getText()),
                null, null, null,
                blankToNull(bioField.getText()),
                blankToNull(dateOfBirthField.getText()),
                null, null, null, null, null, null, null, null, null, null, null));
    }

    // --- Academic ---

    private Node buildAcademicTab() {
        // The role on the stored profile decides which fields appear. Fields of the other role are
        // neither refilled nor shown.
        VBox section = formSection();
        if (profile.student() != null) {
            ProfileDtos.StudentProfileDto student = profile.student();
            courseField.setText(nullToEmpty(student.course()));
            courseField.setPromptText("e.g. BSc Computer Science");
            academicUniversityField.setText(nullToEmpty(student.university()));
            academicUniversityField.setPromptText("e.g. Makerere University");
            // A null year of study becomes an empty field, and any stored number is shown as its
            // decimal text.
            yearOfStudyField.setText(student.yearOfStudy() == null ? "" : String.valueOf(student.yearOfStudy()));
            yearOfStudyField.setPromptText("1-4");
            contactPhoneField.setText(nullToEmpty(student.contactPhone()));
            addField(section, "Course", courseField);
            addField(section, "University", academicUniversityField);
            addField(section, "Year of study", yearOfStudyField);
            addField(section, "Contact phone", contactPhoneField);
        } else if (profile.lecturer() != null) {
            ProfileDtos.LecturerProfileDto lecturer = profile.lecturer();
            qualificationField.setText(nullToEmpty(lecturer.qualification()));
            qualificationField.setPromptText("e.g. PhD, MSc");
            academicUniversityField.setText(nullToEmpty(lecturer.university()));
            academicUniversityField.setPromptText("e.g. Makerere University");
            professionalTitleField.setText(nullToEmpty(lecturer.professionalTitle()));
            professionalTitleField.setPromptText("e.g. Professor of Economics, Lead Researcher");
            addField(section, "Highest qualification", qualificationField);
            addField(section, "Awarding institution", academicUniversityField);
            addField(section, "Professional title", professionalTitleField);
            // Each lecturer credential uses a wrapping three-row text area, prefilled from the
            // profile, with its own prompt.
            addCredentialField(section, "Subject-matter expertise", expertiseField,
                    lecturer.expertise(), "e.g. Development economics, monetary policy, econometric modelling");
            addCredentialField(section, "Publications", publicationsField,
                    lecturer.publications(), "Books, peer-reviewed articles or industry reports you authored — one per line");
            addCredentialField(section, "Industry experience", industryExperienceField,
                    lecturer.industryExperience(), "Years of field experience, leadership roles or consultancy work");
            addCredentialField(section, "Awards and honors", awardsField,
                    lecturer.awards(), "Recognitions, fellowships or awards from professional bodies and universities");
            addCredentialField(section, "Past speaking engagements", speakingEngagementsField,
                    lecturer.speakingEngagements(), "Conferences, forums or institutions where you have lectured — one per line");
        } else {
            Label none = new Label("No academic profile on this account.");
            none.getStyleClass().add("nexus-inline-muted");
            section.getChildren().add(none);
        }

        Button save = new Button("Save academic info");
        save.getStyleClass().add("nexus-btn-primary");
        save.setOnAction(e -> saveAcademic());
        HBox saveRow = new HBox(save);
        saveRow.setAlignment(Pos.CENTER_RIGHT);

        VBox layout = new VBox(10, section, saveRow);
        layout.setPadding(new Insets(14, 0, 0, 0));
        return layout;
    }

    private void saveAcademic() {
        // Name and email come from the stored profile, not from the Personal tab's fields. Unsaved
        // Personal edits are therefore not sent here, and the re-render after saving discards
        // them.
        boolean isStudent = profile.student() != null;
        boolean isLecturer = profile.lecturer() != null;
        Integer yearOfStudy = null;
        // Only students have the year parsed. For example, " 2 " is trimmed to 2. "two" stops the
        // save with a toolbar message, and a blank field leaves the year null.
        if (isStudent && !yearOfStudyField.getText().isBlank()) {
            try {
                yearOfStudy = Integer.parseInt(yearOfStudyField.getText().trim());
            } catch (NumberFormatException ex) {
                statusLabel.setText("Year of study must be a number.");
                return;
            }
        }
        // Student text fields go through blankToNull, so a cleared field sends null. Lecturer
        // fields and the shared university field go through trimmed, so a cleared field sends an
        // empty string. For an account with neither role, every academic slot is null.
        submitProfileUpdate(new ProfileDtos.ProfileUpdateRequestDto(
                profile.name(), profile.email(), null,
                null, null, null, null, null,
                isStudent ? blankToNull(courseField.getText()) : null,
                yearOfStudy,
                isLecturer ? trimmed(qualificationField.getText()) : null,
                (isStudent || isLecturer) ? trimmed(academicUniversityField.getText()) : null,
                isStudent ? blankToNull(contactPhoneField.getText()) : null,
                isLecturer ? trimmed(professionalTitleField.getText()) : null,
                isLecturer ? trimmed(expertiseField.getText()) : null,
                isLecturer ? trimmed(publicationsField.getText()) : null,
                isLecturer ? trimmed(industryExperienceField.getText()) : null,
                isLecturer ? trimmed(awardsField.getText()) : null,
                isLecturer ? trimmed(speakingEngagementsField.getText()) : null));
    }

    /**
     * Shared by the Personal, Academic and location saves. On a reply with a body, the stored
     * profile is replaced and the view rebuilt. On any other outcome the stored profile and fields
     * are left as they are, and the server's message or a generic one goes to the toolbar.
     */
    private void submitProfileUpdate(ProfileDtos.ProfileUpdateRequestDto request) {
        statusLabel.setText("Saving...");
        Task<ApiResponse<ProfileDtos.ProfileDto>> task = new Task<>() {
            @Override protected ApiResponse<ProfileDtos.ProfileDto> call() {
                return ProfileService.get().updateProfile(request);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<ProfileDtos.ProfileDto> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                profile = response.getBody();
                // Queued so that the toolbar reads "Saved." only after render has rebuilt the tabs
                // from the new profile.
                Platform.runLater(() -> {
                    render();
                    statusLabel.setText("Saved.");
                });
            } else {
                statusLabel.setText(response.getErrorMessage() != null ? response.getErrorMessage() : "Could not save your profile.");
            }
        });
        task.setOnFailed(e -> statusLabel.setText("Could not save your profile."));
        Thread thread = new Thread(task, "save-profile");
        thread.setDaemon(true);
        thread.start();
    }

    // --- Security ---

    private Node buildSecurityTab() {
        // Password fields and the status are cleared on every render, so a profile save elsewhere
        // also wipes anything typed here.
        currentPasswordField.clear();
        newPasswordField.clear();
        confirmPasswordField.clear();
        securityStatus.setText("");
        securityStatus.getStyleClass().add("nexus-toolbar-status");

        VBox section = formSection();
        addField(section, "Current password", currentPasswordField);
        addField(section, "New password", newPasswordField);
        addField(section, "Confirm new password", confirmPasswordField);

        Button save = new Button("Update password");
        save.getStyleClass().add("nexus-btn-primary");
        save.setOnAction(e -> savePassword());
        HBox saveRow = new HBox(10, securityStatus, save);
        saveRow.setAlignment(Pos.CENTER_RIGHT);

        VBox layout = new VBox(10, section, saveRow);
        layout.setPadding(new Insets(14, 0, 0, 0));
        return layout;
    }

    /**
     * Only the current and new passwords are checked for blankness. A blank confirmation against a
     * non-blank new password fails the match check instead, and so does "abc" against "abd".
     * Passwords are not trimmed, and all three values are sent.
     */
    private void savePassword() {
        if (currentPasswordField.getText().isBlank() || newPasswordField.getText().isBlank()) {
            securityStatus.setText("All fields are required.");
            return;
        }
        if (!newPasswordField.getText().equals(confirmPasswordField.getText())) {
            securityStatus.setText("New password and confirmation don't match.");
            return;
        }
        securityStatus.setText("Saving...");
        ProfileDtos.PasswordUpdateRequestDto request = new ProfileDtos.PasswordUpdateRequestDto(
                currentPasswordField.getText(), newPasswordField.getText(), confirmPasswordField.getText());
        Task<ApiResponse<Void>> task = new Task<>() {
            @Override protected ApiResponse<Void> call() {
                return ProfileService.get().updatePassword(request);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<Void> response = task.getValue();
            // Fields are cleared only on success. After a rejected or failed request the typed
            // values remain for another attempt.
            if (response.isSuccess()) {
                currentPasswordField.clear();
                newPasswordField.clear();
                confirmPasswordField.clear();
                securityStatus.setText("Password updated.");
            } else {
                securityStatus.setText(response.getErrorMessage() != null ? response.getErrorMessage() : "Could not update your password.");
            }
        });
        task.setOnFailed(e -> securityStatus.setText("Could not update your password."));
        Thread thread = new Thread(task, "save-password");
        thread.setDaemon(true);
        thread.start();
    }

    // --- Preferences ---

    private Node buildPreferencesTab() {
        // Location, timezone and locale come from the profile, while visibility and the three show
        // options come from preferences. The two groups are saved through different requests.
        locationField.setText(nullToEmpty(profile.location()));
        locationField.setPromptText("e.g. Kampala, Uganda");
        timezoneField.setText(nullToEmpty(profile.timezone()));
        timezoneField.setPromptText("e.g. Africa/Kampala");
        localeField.setText(nullToEmpty(profile.locale()));
        localeField.setPromptText("e.g. en");

        // setAll replaces the list, so repeated renders do not duplicate the three options.
        visibilityBox.getItems().setAll("public", "university", "private");
        visibilityBox.setValue(preferences.profileVisibility());
        showEmailBox.setSelected(preferences.showEmail());
        showPhoneBox.setSelected(preferences.showPhone());
        showOnlineStatusBox.setSelected(preferences.showOnlineStatus());

        VBox localeSection = formSection();
        addField(localeSection, "Location", locationField);
        addField(localeSection, "Timezone", timezoneField);
        addField(localeSection, "Locale", localeField);

        Button saveLocale = new Button("Save location settings");
        saveLocale.getStyleClass().add("nexus-btn-secondary");
        // Location settings go through the profile update, so success re-renders the whole screen
        // and reports on the toolbar, not in preferencesStatus.
        saveLocale.setOnAction(e -> saveLocaleFields());
        HBox saveLocaleRow = new HBox(saveLocale);
        saveLocaleRow.setAlignment(Pos.CENTER_RIGHT);

        VBox visibilityCard = new VBox(8);
        visibilityCard.getStyleClass().add("dashboard-card");
        visibilityCard.setPadding(new Insets(14));
        Label visibilityLabel = new Label("Profile visibility:");
        visibilityLabel.getStyleClass().add("nexus-inline-muted");
        visibilityCard.getChildren().addAll(visibilityLabel, visibilityBox,
                showEmailBox, showPhoneBox, showOnlineStatusBox);

        Button savePrefs = new Button("Save preferences");
        savePrefs.getStyleClass().add("nexus-btn-primary");
        savePrefs.setOnAction(e -> savePreferences(preferencesStatus));
        HBox savePrefsRow = new HBox(10, preferencesStatus, savePrefs);
        savePrefsRow.setAlignment(Pos.CENTER_RIGHT);

        VBox layout = new VBox(14, localeSection, saveLocaleRow, visibilityCard, savePrefsRow);
        layout.setPadding(new Insets(14, 0, 0, 0));
        return layout;
    }

    /**
     * Like saveAcademic, it resends name and email from the stored profile, not from the Personal
     * fields. Blank location, timezone or locale values are sent as null, and all other slots are
     * null.
     */
    private void saveLocaleFields() {
        submitProfileUpdate(new ProfileDtos.ProfileUpdateRequestDto(
                profile.name(), profile.email(), null,
                blankToNull(locationField.getText()),
                blankToNull(timezoneField.getText()),
                blankToNull(localeField.getText()),
                null, null, null, null, null, null, null, null, null, null, null, null, null));
    }

    // --- Notifications ---

    private Node buildNotificationsTab() {
        // All four checkboxes are set from preferences on every render, discarding unsaved
        // toggles.
        notifyContactBox.setSelected(preferences.notifyEmailContact());
        notifyMessageBox.setSelected(preferences.notifyEmailMessage());
        notifyAnnouncementBox.setSelected(preferences.notifyEmailAnnouncement());
        notifyBrowserBox.setSelected(preferences.notifyBrowser());

        VBox card = new VBox(10, notifyContactBox, notifyMessageBox, notifyAnnouncementBox, notifyBrowserBox);
        card.getStyleClass().add("dashboard-card");
        card.setPadding(new Insets(14));

        Button save = new Button("Save notification settings");
        save.getStyleClass().add("nexus-btn-primary");
        save.setOnAction(e -> savePreferences(notificationsStatus));
        HBox saveRow = new HBox(10, notificationsStatus, save);
        saveRow.setAlignment(Pos.CENTER_RIGHT);

        VBox layout = new VBox(14, card, saveRow);
        layout.setPadding(new Insets(14, 0, 0, 0));
        return layout;
    }

    /**
     * Builds one full request from the combo box and all seven checkboxes, whichever tab's button
     * was pressed. Saving notifications therefore also sends the Preferences tab's current,
     * possibly unsaved, visibility choices, and the reverse. A null visibility is sent as
     * "university". Success stores the reply without re-rendering, so the controls keep what the
     * user set.
     */
    private void savePreferences(Label targetStatus) {
        targetStatus.setText("Saving...");
        ProfileDtos.PreferenceDto request = new ProfileDtos.PreferenceDto(
                visibilityBox.getValue() == null ? "university" : visibilityBox.getValue(),
                showEmailBox.isSelected(),
                showPhoneBox.isSelected(),
                showOnlineStatusBox.isSelected(),
                notifyContactBox.isSelected(),
                notifyMessageBox.isSelected(),
                notifyAnnouncementBox.isSelected(),
                notifyBrowserBox.isSelected());
        Task<ApiResponse<ProfileDtos.PreferenceDto>> task = new Task<>() {
            @Override protected ApiResponse<ProfileDtos.PreferenceDto> call() {
                return ProfileService.get().updatePreferences(request);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<ProfileDtos.PreferenceDto> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                preferences = response.getBody();
                targetStatus.setText("Saved.");
            } else {
                targetStatus.setText(response.getErrorMessage() != null ? response.getErrorMessage() : "Could not save.");
            }
        });
        task.setOnFailed(e -> targetStatus.setText("Could not save."));
        Thread thread = new Thread(task, "save-preferences");
        thread.setDaemon(true);
        thread.start();
    }

    // --- Photo ---

    private Node buildPhotoTab() {
        // The pending file choice and status are cleared on every build, so any re-render,
        // including one from saving another tab, drops the chosen photo.
        selectedAvatarFile[0] = null;
        avatarStatus.setText("");
        avatarStatus.getStyleClass().add("nexus-toolbar-status");

        // The preview reflects the stored avatar URL, not the locally chosen file.
        Node preview = AvatarNodes.profile(profile.initials(), profile.avatarUrl());
        Label fileNameLabel = new Label("No file selected");
        fileNameLabel.getStyleClass().add("nexus-inline-muted");

        Button chooseButton = new Button("Choose photo...");
        chooseButton.getStyleClass().add("nexus-btn-secondary");
        chooseButton.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select a profile photo");
            // Only PNG and JPEG files are offered in the chooser.
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg"));
            // The dialog is owned by this screen's window when the screen is attached to a scene;
            // otherwise it opens with no owner.
            File chosen = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
            // Cancelling returns null, which keeps any earlier choice and its file name label
            // unchanged.
            if (chosen != null) {
                selectedAvatarFile[0] = chosen;
                fileNameLabel.setText(chosen.getName());
            }
        });

        Button uploadButton = new Button("Upload");
        uploadButton.getStyleClass().add("nexus-btn-primary");
        uploadButton.setOnAction(e -> uploadAvatar());

        Button removeButton = new Button("Remove photo");
        removeButton.getStyleClass().add("nexus-btn-secondary");
        removeButton.setOnAction(e -> removeAvatar());

        HBox chooseRow = new HBox(10, chooseButton, fileNameLabel, uploadButton);
        chooseRow.setAlignment(Pos.CENTER_LEFT);
        HBox removeRow = new HBox(removeButton);
        removeRow.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(14, preview, chooseRow, removeRow, avatarStatus);
        card.getStyleClass().add("dashboard-card");
        card.setPadding(new Insets(14));
        card.setAlignment(Pos.CENTER_LEFT);

        VBox layout = new VBox(card);
        layout.setPadding(new Insets(14, 0, 0, 0));
        return layout;
    }

    /**
     * Pushes the current avatar URL onto the singleton {@link UserSession} and
     * has the active shell refresh its avatar from it.
     */
    private void publishAvatarToShell() {
        // With no profile loaded, the session's avatar is set to null.
        UserSession.get().setAvatarUrl(profile == null ? null : profile.avatarUrl());
        MainShellController.refreshActiveShellAvatar();
    }

    /**
     * Needs a file chosen in the Photo tab. The chosen file is captured into a final local before
     * the task starts, so the upload always reads that one reference.
     */
    private void uploadAvatar() {
        if (selectedAvatarFile[0] == null) {
            avatarStatus.setText("Choose a photo first.");
            return;
        }
        avatarStatus.setText("Uploading...");
        final File file = selectedAvatarFile[0];
        Task<ApiResponse<ProfileDtos.ProfileDto>> task = new Task<>() {
            @Override protected ApiResponse<ProfileDtos.ProfileDto> call() {
                return ProfileService.get().uploadAvatar(file);
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<ProfileDtos.ProfileDto> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                profile = response.getBody();
                // The session and shell are updated before render. Success is reported on the
                // toolbar because render rebuilds the Photo tab and clears avatarStatus.
                Platform.runLater(() -> {
                    publishAvatarToShell();
                    render();
                    statusLabel.setText("Photo updated.");
                });
            } else {
                // On a rejected upload, the choice is kept, so the user can press Upload again
                // without choosing a new file.
                avatarStatus.setText(response.getErrorMessage() != null ? response.getErrorMessage() : "Could not upload photo.");
            }
        });
        task.setOnFailed(e -> avatarStatus.setText("Could not upload photo."));
        Thread thread = new Thread(task, "upload-avatar");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Needs no file choice or confirmation. It follows the same reply handling as uploadAvatar,
     * including updating the shell before re-rendering.
     */
    private void removeAvatar() {
        avatarStatus.setText("Removing...");
        Task<ApiResponse<ProfileDtos.ProfileDto>> task = new Task<>() {
            @Override protected ApiResponse<ProfileDtos.ProfileDto> call() {
                return ProfileService.get().removeAvatar();
            }
        };
        task.setOnSucceeded(e -> {
            ApiResponse<ProfileDtos.ProfileDto> response = task.getValue();
            if (response.isSuccess() && response.getBody() != null) {
                profile = response.getBody();
                Platform.runLater(() -> {
                    publishAvatarToShell();
                    render();
                    statusLabel.setText("Photo removed.");
                });
            } else {
                avatarStatus.setText(response.getErrorMessage() != null ? response.getErrorMessage() : "Could not remove photo.");
            }
        });
        task.setOnFailed(e -> avatarStatus.setText("Could not remove photo."));
        Thread thread = new Thread(task, "remove-avatar");
        thread.setDaemon(true);
        thread.start();
    }

    // --- Shared form helpers ---

    private VBox formSection() {
        VBox section = new VBox(12);
        section.getStyleClass().add("dashboard-card");
        section.setPadding(new Insets(14));
        return section;
    }

    /**
     * Puts a muted label 4 px above the control. TextField, and PasswordField since it extends
     * TextField, and TextArea are given an unbounded max width so they stretch across the card.
     * Other controls keep their own width.
     */
    private void addField(VBox section, String labelText, Node field) {
        Label fieldLabel = new Label(labelText);
        fieldLabel.getStyleClass().add("nexus-inline-muted");
        if (field instanceof TextField textField) {
            textField.setMaxWidth(Double.MAX_VALUE);
        } else if (field instanceof TextArea textArea) {
            textArea.setMaxWidth(Double.MAX_VALUE);
        }
        VBox fieldGroup = new VBox(4, fieldLabel, field);
        section.getChildren().add(fieldGroup);
    }

    /**
     * Fills the area with the stored value (null becomes empty) before adding it, so each render
     * shows the server copy.
     */
    private void addCredentialField(VBox section, String labelText, TextArea field, String value, String prompt) {
        field.setText(nullToEmpty(value));
        field.setPromptText(prompt);
        field.setPrefRowCount(3);
        field.setWrapText(true);
        addField(section, labelText, field);
    }

    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Trims kept values, so "  Jo " becomes "Jo". Null or whitespace-only input, such as "   ",
     * becomes null.
     */
    private String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Unlike blankToNull, it never returns null: "   " and null both become "", and "  PhD "
     * becomes "PhD".
     */
    private String trimmed(String value) {
        return value == null ? "" : value.trim();
    }
}
