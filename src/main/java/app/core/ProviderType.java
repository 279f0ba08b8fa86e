/*
 * Names two provider kinds, UNKNOWN and ANDROID_FIREBASE, with no data.
 */
package app.core;

public enum ProviderType {

    UNKNOWN,

    ANDROID_FIREBASE

}
