/*
 * Sets up the shared course-groups list for students and lecturers by passing the base class an
 * access flag, a role description and a click handler that opens the chosen group's detail screen.
 */
package com.nexus.desktop.student;

import com.nexus.desktop.support.CourseGroupsScreenBase;
import com.nexus.desktop.support.GroupDetailScreen;
import com.nexus.desktop.support.RoleGuard;
import com.nexus.desktop.ui.NavigationController;

/**
 * Student-facing course groups list.
 * Clicking a group navigates to the shared {@link com.nexus.desktop.support.GroupDetailScreen}.
 */
public final class StudentCourseGroupsScreen extends CourseGroupsScreenBase {

  public StudentCourseGroupsScreen() {
    super(
        RoleGuard.isStudent() || RoleGuard.isLecturer(),
        "student or lecturer",
        group -> NavigationController.get().navigate(
            new GroupDetailScreen(group.serverId(),
                RoleGuard.isLecturer() ? "lecturer" : "student")));
  }
}
