package app.core

import kotlinx.coroutines.CoroutineScope

/**
 * Bloque de corrutina que llama a `execute(null)` sobre el caso de uso
 * de inicio de sesión del [SignInViewModel].
 *
 * @param scope Ámbito de corrutina del bloque.
 */
class CollectLambda(val viewModel: SignInViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until signInUseCase.execute(null) returns, and the result is discarded.
        viewModel.signInUseCase.execute(null)
    }
}
