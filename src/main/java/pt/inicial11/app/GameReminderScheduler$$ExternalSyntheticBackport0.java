/*
 * Declares an empty final class in the app package, with no members.
 */
package pt.inicial11.app;

public final class GameReminderScheduler$$ExternalSyntheticBackport0 {
}
