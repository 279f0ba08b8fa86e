/*
 * Builds the auth activity's Compose UI as a Function2 whose body is chosen by index. Any index
 * other than 0 wraps everything in MaterialThemeHost.AppTheme. It hands AppTheme a remembered
 * composable lambda that is a second instance with index 0 over the same activity. Index 0
 * remembers one string state that starts as "splash" and picks the screen to show from its value.
 * StateSetter and LoginClickAction callbacks are given that same state, so when its value changes,
 * the next recomposition shows a different screen; unknown values show nothing.
 */
package app.core;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.fenlalin.nativo.AuthActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Both bodies are reached through this one class. The index-0 instance is created inside the
 * themed body, so constructing one with 0 directly would skip the theme wrapper.
 */
public final class AuthActivityContent implements Function2 {
    /**
     * Captured by ClickHandler and LoginClickAction and passed to composer.changed, so a new
     * activity instance rebuilds those callbacks instead of reusing ones that hold the old
     * activity.
     */
    public final AuthActivity activity;
    /**
     * 0 selects the screen-switching body; every other value selects the themed wrapper.
     */
    public final int index;

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Unboxes the change flags from the generic Function2 call and returns Unit, so the object
        // can be passed to rememberComposableLambda as a composable body.
        invoke((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public AuthActivityContent(AuthActivity authActivity, int i) {
        this.index = i;
        this.activity = authActivity;
    }

    /**
     * i carries Compose change flags; only its low two bits are read here, to decide whether the
     * whole body can be skipped.
     */
    private void invoke(Composer composer, int i) {
        switch (this.index) {
            case 0:
                // When the low two bits equal 2 and the composer reports it may skip, nothing is
                // emitted and the previous output stays; any other pattern runs the body again.
                if ((i & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                    return;
                }
                // The matching traceEventEnd at the end of this branch sits behind the same check,
                // so a started trace section is closed before the method returns.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(234715965, i, -1, "com.fenlalin.nativo.AuthActivity.onCreate.<anonymous>.<anonymous> (AuthActivity.kt:32)");
                }
                composer.startReplaceGroup(578144137);
                // The state sits in its own replace group so it survives recompositions: on the
                // first pass the slot is empty and a new state starting at "splash" is stored, and
                // later passes read back the same object.
                Object objRememberedValue = composer.rememberedValue();
                if (objRememberedValue == Composer.Companion.getEmpty()) {
                    objRememberedValue = SnapshotStateKt.mutableStateOf("splash", SnapshotStateKt.structuralEqualityPolicy());
                    composer.updateRememberedValue(objRememberedValue);
                }
                MutableState mutableState = (MutableState) objRememberedValue;
                composer.endReplaceGroup();
                AuthActivity authActivity = this.activity;
                // Reading the value during composition records a read, so a later write to this
                // state makes Compose recompose this body.
                String str = (String) mutableState.getValue();
                // Dispatches on the string's hashCode and then checks equals, because distinct
                // strings can share a hash. Each case constant is the hash of the literal compared
                // below it, so renaming a route means changing both. A hash hit with a different
                // string lands in the same empty group as default.
                switch (str.hashCode()) {
                    case -129799852:
                        if (str.equals("subscription_status")) {
                            // Each route wraps its screen in an outer replace group with its own
                            // key, so switching routes replaces the whole subtree rather than
                            // reusing slots from the previous screen.
                            composer.startReplaceGroup(744286302);
                            composer.startReplaceGroup(578208250);
                            // On an unchanged activity the remembered ClickHandler is reused; a
                            // changed activity forces a new one.
                            boolean zChanged = composer.changed(authActivity);
                            Object objRememberedValue2 = composer.rememberedValue();
                            if (zChanged || objRememberedValue2 == Composer.Companion.getEmpty()) {
                                objRememberedValue2 = new ClickHandler(authActivity, 0);
                                composer.updateRememberedValue(objRememberedValue2);
                            }
                            Function0 function0 = (Function0) objRememberedValue2;
                            Object objRememberedValue3 = ComposerGroups.nextRememberedValue(composer, 578202167);
                            if (objRememberedValue3 == Composer.Companion.getEmpty()) {
                                // Remembered without a changed check because it depends only on
                                // mutableState, which is itself remembered and stays the same
                                // object across recompositions.
                                objRememberedValue3 = new StateSetter(mutableState, 5);
                                composer.updateRememberedValue(objRememberedValue3);
                            }
                            Function0 function01 = (Function0) objRememberedValue3;
                            composer.endReplaceGroup();
                            SubscriptionStatusScreen.SubscriptionStatusScreen(function0, function01, null, composer, 48);
                            composer.endReplaceGroup();
                        } else {
                            composer.startReplaceGroup(745121566);
                            composer.endReplaceGroup();
                        }
                        break;
                    case 3208415:
                        if (str.equals("home")) {
                            composer.startReplaceGroup(744838474);
                            composer.startReplaceGroup(578218839);
                            Object objRememberedValue6 = composer.rememberedValue();
                            if (objRememberedValue6 == Composer.Companion.getEmpty()) {
                                // Home gets a single StateSetter, index 6, on the shared state.
                                objRememberedValue6 = new StateSetter(mutableState, 6);
                                composer.updateRememberedValue(objRememberedValue6);
                            }
                            Function0 function03 = (Function0) objRememberedValue6;
                            composer.endReplaceGroup();
                            HomeScreenUi.HomeScreen(function03, composer, 6);
                            composer.endReplaceGroup();
                        } else {
                            composer.startReplaceGroup(745121566);
                            composer.endReplaceGroup();
                        }
                        break;
                    case 2041217302:
                        if (str.equals("activation")) {
                            composer.startReplaceGroup(743818605);
                            composer.startReplaceGroup(578187241);
                            Object objRememberedValue8 = composer.rememberedValue();
                            if (objRememberedValue8 == Composer.Companion.getEmpty()) {
                                // Activation gets two StateSetter callbacks on the shared state,
                                // indices 3 and 4, remembered in the same inner group.
                                objRememberedValue8 = new StateSetter(mutableState, 3);
                                composer.updateRememberedValue(objRememberedValue8);
                            }
                            Function0 function05 = (Function0) objRememberedValue8;
                            Object objRememberedValue9 = ComposerGroups.nextRememberedValue(composer, 578191706);
                            if (objRememberedValue9 == Composer.Companion.getEmpty()) {
                                objRememberedValue9 = new StateSetter(mutableState, 4);
                                composer.updateRememberedValue(objRememberedValue9);
                            }
                            Function0 function051 = (Function0) objRememberedValue9;
                            composer.endReplaceGroup();
                            ActivationScreen.ActivationScreen(function05, function051, null, composer, 54);
                            composer.endReplaceGroup();
                        } else {
                            composer.startReplaceGroup(745121566);
                            composer.endReplaceGroup();
                        }
                        break;
                    case -895866265:
                        if (str.equals("splash")) {
                            composer.startReplaceGroup(742732985);
                            composer.startReplaceGroup(578150975);
                            Object objRememberedValue10 = composer.rememberedValue();
                            if (objRememberedValue10 == Composer.Companion.getEmpty()) {
                                // Splash is the initial route and receives three StateSetter
                                // callbacks, indices 0 to 2. Each is remembered once, since none
                                // depends on the activity.
                                objRememberedValue10 = new StateSetter(mutableState, 0);
                                composer.updateRememberedValue(objRememberedValue10);
                            }
                            Function0 function06 = (Function0) objRememberedValue10;
                            Object objRememberedValue11 = ComposerGroups.nextRememberedValue(composer, 578153604);
                            if (objRememberedValue11 == Composer.Companion.getEmpty()) {
                                objRememberedValue11 = new StateSetter(mutableState, 1);
                                composer.updateRememberedValue(objRememberedValue11);
                            }
                            Function0 function07 = (Function0) objRememberedValue11;
                            Object objRememberedValue12 = ComposerGroups.nextRememberedValue(composer, 578156190);
                            if (objRememberedValue12 == Composer.Companion.getEmpty()) {
                                objRememberedValue12 = new StateSetter(mutableState, 2);
                                composer.updateRememberedValue(objRememberedValue12);
                            }
                            Function0 function071 = (Function0) objRememberedValue12;
                            composer.endReplaceGroup();
                            SplashScreenUi.splashScreen(function06, function07, function071, null, composer, 438);
                            composer.endReplaceGroup();
                        } else {
                            composer.startReplaceGroup(745121566);
                            composer.endReplaceGroup();
                        }
                        break;
                    case 103149417:
                        if (str.equals("login")) {
                            composer.startReplaceGroup(743118222);
                            composer.startReplaceGroup(578163440);
                            // The login action captures both the activity and the state, so like
                            // the subscription callback it is rebuilt when the activity changes.
                            boolean zChanged4 = composer.changed(authActivity);
                            Object objRememberedValue14 = composer.rememberedValue();
                            if (zChanged4 || objRememberedValue14 == Composer.Companion.getEmpty()) {
                                objRememberedValue14 = new LoginClickAction(0, authActivity, mutableState);
                                composer.updateRememberedValue(objRememberedValue14);
                            }
                            Function0 function09 = (Function0) objRememberedValue14;
                            composer.endReplaceGroup();
                            LoginUi.LoginScreen(function09, null, composer, 0);
                            composer.endReplaceGroup();
                        } else {
                            composer.startReplaceGroup(745121566);
                            composer.endReplaceGroup();
                        }
                        break;
                    default:
                        // An unknown route still opens and closes a group with a fixed key, so the
                        // slot table keeps a consistent shape while no screen is drawn.
                        composer.startReplaceGroup(745121566);
                        composer.endReplaceGroup();
                        break;
                }
                // Closes the trace section opened at the top of this branch before returning.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
            default:
                // Same skip rule as the screen body: with the low two bits at 2 and skipping
                // allowed, the themed tree is left as it was.
                if ((i & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                    return;
                }
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1544047584, i, -1, "com.fenlalin.nativo.AuthActivity.onCreate.<anonymous> (AuthActivity.kt:31)");
                }
                // The inner lambda is remembered under key 234715965, the same key its trace event
                // uses, so recompositions of the theme reuse one lambda object wrapping a new
                // index-0 instance over the same activity.
                MaterialThemeHost.INSTANCE.AppTheme(false, false, (Function2) ComposableLambdaKt.rememberComposableLambda(234715965, true, new AuthActivityContent(this.activity, 0), composer, 54), composer, 384, 0);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
        }
    }
}
