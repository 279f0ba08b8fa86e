/*
 * Saves the settings screen's state when invoked. Numeric fields are parsed from text, with a
 * fixed fallback for each, and every value is written to SharedPreferences and committed.
 * OverlayService is then sent a REFRESH_SETTINGS intent. After that, currentSettings is replaced
 * with a map of the raw strings, five display settings are logged through FirebaseManager, and a
 * confirmation toast is shown. The constructor only captures the state holders, and each invoke
 * reads their current values, so one instance serves repeated saves.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.MutableState;

import com.fenlalin.nativo.OverlayService;
import com.fenlalin.nativo.firebase.FirebaseManager;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * As a Function0 it takes no arguments, so the Kotlin caller can use it as a plain callback.
 */
public final class SettingsSaveAction implements Function0 {
    public final SharedPreferences sharedPreferences;
    public final Context ctx;
    public final MutableState targetEarningsHourStr;
    public final MutableState fuelPriceGalStr;
    public final MutableState kmPerGalonStr;
    /**
     * A float state, but it is stored truncated to an int, so 18.9 is saved and reported as 18.
     */
    public final MutableFloatState desiredFontSize;
    public final MutableState currentWidgetSide;
    public final MutableState useFreeMovement;
    public final MutableState useDescriptiveMode;
    public final MutableState autoHideWidget;
    public final MutableState currentColorMode;
    public final MutableState targetPriceKmStr;
    public final MutableState contextualShortLimitKmStr;
    public final MutableState contextualLongLimitKmStr;
    public final MutableState contextualShortPriority;
    public final MutableState contextualMediumPriority;
    public final MutableState contextualLongPriority;
    /**
     * Receives the text and stringified values after each save, not the parsed floats or the
     * fallbacks.
     */
    public final MutableState currentSettings;

    public SettingsSaveAction(SharedPreferences sharedPreferences, Context ctx, MutableState targetEarningsHourStr, MutableState fuelPriceGalStr, MutableState kmPerGalonStr, MutableFloatState desiredFontSize, MutableState currentWidgetSide, MutableState useFreeMovement, MutableState useDescriptiveMode, MutableState autoHideWidget, MutableState currentColorMode, MutableState targetPriceKmStr, MutableState contextualShortLimitKmStr, MutableState contextualLongLimitKmStr, MutableState contextualShortPriority, MutableState contextualMediumPriority, MutableState contextualLongPriority, MutableState currentSettings) {
        this.sharedPreferences = sharedPreferences;
        this.ctx = ctx;
        this.targetEarningsHourStr = targetEarningsHourStr;
        this.fuelPriceGalStr = fuelPriceGalStr;
        this.kmPerGalonStr = kmPerGalonStr;
        this.desiredFontSize = desiredFontSize;
        this.currentWidgetSide = currentWidgetSide;
        this.useFreeMovement = useFreeMovement;
        this.useDescriptiveMode = useDescriptiveMode;
        this.autoHideWidget = autoHideWidget;
        this.currentColorMode = currentColorMode;
        this.targetPriceKmStr = targetPriceKmStr;
        this.contextualShortLimitKmStr = contextualShortLimitKmStr;
        this.contextualLongLimitKmStr = contextualLongLimitKmStr;
        this.contextualShortPriority = contextualShortPriority;
        this.contextualMediumPriority = contextualMediumPriority;
        this.contextualLongPriority = contextualLongPriority;
        this.currentSettings = currentSettings;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        SharedPreferences sharedPreferences = this.sharedPreferences;
        Context ctx = this.ctx;
        MutableState targetEarningsHourStr = this.targetEarningsHourStr;
        MutableState fuelPriceGalStr = this.fuelPriceGalStr;
        MutableState kmPerGalonStr = this.kmPerGalonStr;
        MutableState targetPriceKmStr = this.targetPriceKmStr;
        MutableFloatState desiredFontSize = this.desiredFontSize;
        MutableState currentWidgetSide = this.currentWidgetSide;
        MutableState useFreeMovement = this.useFreeMovement;
        MutableState useDescriptiveMode = this.useDescriptiveMode;
        MutableState autoHideWidget = this.autoHideWidget;
        MutableState currentColorMode = this.currentColorMode;
        MutableState contextualShortLimitKmStr = this.contextualShortLimitKmStr;
        MutableState contextualLongLimitKmStr = this.contextualLongLimitKmStr;
        MutableState contextualShortPriority = this.contextualShortPriority;
        MutableState contextualMediumPriority = this.contextualMediumPriority;
        MutableState contextualLongPriority = this.contextualLongPriority;
        MutableState currentSettings = this.currentSettings;

        // A single editor collects every write, so they are all applied together by the one commit
        // below.
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Unparseable text falls back to a default. For example, "abc" or "" gives null from
        // toFloatOrNull, so 400.0 is stored, while "350.5" stores 350.5.
        Float targetEarnings = StringsKt.toFloatOrNull((String) targetEarningsHourStr.getValue());
        edit.putFloat("target_earnings", targetEarnings != null ? targetEarnings.floatValue() : 400.0f);
        Float fuelPrice = StringsKt.toFloatOrNull((String) fuelPriceGalStr.getValue());
        // The same fallback pattern applies, with 290.0 here and 37.0 for km_per_gallon.
        edit.putFloat("fuel_price", fuelPrice != null ? fuelPrice.floatValue() : 290.0f);
        Float kmPerGallon = StringsKt.toFloatOrNull((String) kmPerGalonStr.getValue());
        edit.putFloat("km_per_gallon", kmPerGallon != null ? kmPerGallon.floatValue() : 37.0f);
        edit.putInt("font_size", (int) desiredFontSize.getFloatValue());
        edit.putString("widget_side", (String) currentWidgetSide.getValue());
        // free_movement is read through ComposeStateUtils.getBoolean, while the other flags unbox
        // the state value directly.
        edit.putBoolean("free_movement", ComposeStateUtils.getBoolean(useFreeMovement));
        // A null in this state would throw NullPointerException on unboxing, ending invoke before
        // anything is committed.
        edit.putBoolean("descriptive_mode", ((Boolean) useDescriptiveMode.getValue()).booleanValue());
        edit.putBoolean("auto_hide_widget", ((Boolean) autoHideWidget.getValue()).booleanValue());
        // Stores the ColorMode constant's name, not its ordinal.
        edit.putString("color_mode", ((ColorMode) currentColorMode.getValue()).name());
        Float targetPriceKm = StringsKt.toFloatOrNull((String) targetPriceKmStr.getValue());
        // Defaults are 15.0 here, 10.0 for the short limit and 30.0 for the long limit, used
        // whenever the text does not parse.
        edit.putFloat("target_price_km", targetPriceKm != null ? targetPriceKm.floatValue() : 15.0f);
        Float contextualShortLimit = StringsKt.toFloatOrNull((String) contextualShortLimitKmStr.getValue());
        edit.putFloat("contextual_short_limit", contextualShortLimit != null ? contextualShortLimit.floatValue() : 10.0f);
        Float contextualLongLimit = StringsKt.toFloatOrNull((String) contextualLongLimitKmStr.getValue());
        edit.putFloat("contextual_long_limit", contextualLongLimit != null ? contextualLongLimit.floatValue() : 30.0f);
        // The priority strings are stored as they stand, with no parsing or fallback.
        edit.putString("contextual_short_priority", (String) contextualShortPriority.getValue());
        edit.putString("contextual_medium_priority", (String) contextualMediumPriority.getValue());
        edit.putString("contextual_long_priority", (String) contextualLongPriority.getValue());
        // commit writes synchronously, so the values are already stored when OverlayService is
        // started below.
        edit.commit();

        Intent refreshIntent = new Intent(ctx, OverlayService.class);
        refreshIntent.setAction("REFRESH_SETTINGS");
        // On API 26 and later, the foreground start through NotificationHelper is tried first, and
        // any exception falls back to a plain startService. Older versions only use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationHelper.startForegroundService(ctx, refreshIntent);
            } catch (Exception e) {
                ctx.startService(refreshIntent);
            }
        } else {
            ctx.startService(refreshIntent);
        }

        // This map keeps the raw text of each numeric field. An entry can therefore read "abc"
        // while preferences hold the 400.0 fallback. Booleans and the truncated font size are
        // turned into strings.
        Map map = MapsKt.mapOf(
                TuplesKt.to("target_earnings", (String) targetEarningsHourStr.getValue()),
                TuplesKt.to("fuel_price", (String) fuelPriceGalStr.getValue()),
                TuplesKt.to("km_per_gallon", (String) kmPerGalonStr.getValue()),
                TuplesKt.to("font_size", String.valueOf((int) desiredFontSize.getFloatValue())),
                TuplesKt.to("widget_side", (String) currentWidgetSide.getValue()),
                TuplesKt.to("free_movement", String.valueOf(((Boolean) useFreeMovement.getValue()).booleanValue())),
                TuplesKt.to("descriptive_mode", String.valueOf(((Boolean) useDescriptiveMode.getValue()).booleanValue())),
                TuplesKt.to("auto_hide_widget", String.valueOf(((Boolean) autoHideWidget.getValue()).booleanValue())),
                TuplesKt.to("color_mode", ((ColorMode) currentColorMode.getValue()).name()),
                TuplesKt.to("target_price_km", (String) targetPriceKmStr.getValue()),
                TuplesKt.to("contextual_short_limit", (String) contextualShortLimitKmStr.getValue()),
                TuplesKt.to("contextual_long_limit", (String) contextualLongLimitKmStr.getValue()),
                TuplesKt.to("contextual_short_priority", (String) contextualShortPriority.getValue()),
                TuplesKt.to("contextual_medium_priority", (String) contextualMediumPriority.getValue()),
                TuplesKt.to("contextual_long_priority", (String) contextualLongPriority.getValue())
        );
        // Assigning the state publishes the new map to any Compose code reading currentSettings.
        currentSettings.setValue(map);

        // Only five settings are logged, each with its current value as a string. The numeric
        // fields and the priorities are not logged.
        FirebaseManager firebaseManager = FirebaseManager.INSTANCE;
        firebaseManager.logSettingsChanged("widget_side", (String) currentWidgetSide.getValue());
        firebaseManager.logSettingsChanged("free_movement", String.valueOf(((Boolean) useFreeMovement.getValue()).booleanValue()));
        firebaseManager.logSettingsChanged("descriptive_mode", String.valueOf(((Boolean) useDescriptiveMode.getValue()).booleanValue()));
        firebaseManager.logSettingsChanged("auto_hide_widget", String.valueOf(((Boolean) autoHideWidget.getValue()).booleanValue()));
        firebaseManager.logSettingsChanged("color_mode", ((ColorMode) currentColorMode.getValue()).name());
        // The toast is reached only if storage, the service start and logging all finished without
        // throwing.
        Toast.makeText(ctx, "Configuración guardada", Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }
}
