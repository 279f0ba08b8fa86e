package app.core

/** Common supertype of the app's contracts (SettingsContract). */
interface BaseContract
