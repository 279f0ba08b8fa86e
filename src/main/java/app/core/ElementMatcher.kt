package app.core

import kotlin.coroutines.CoroutineContext

/** Folding step that keeps the first [MatchedElement] found in a coroutine context. */
val elementMatcher: (MatchedElement?, CoroutineContext.Element) -> MatchedElement? =
    { found, element ->
        found ?: element as? MatchedElement
    }
