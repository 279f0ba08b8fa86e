/*
 * Holds the default FirebaseFunctions instance, fetched once when the client is built.
 */
package app.core

import android.content.Context
import com.google.firebase.functions.FirebaseFunctions

public class FunctionsClient(context: Context) {
    public val functions: FirebaseFunctions = FirebaseFunctions.getInstance()
}
