/*
 * Marker interface extending BaseContract that adds no members of its own.
 */
package app.core;

public interface SettingsContract extends BaseContract {
}
