package io.talbevo.sdk.core.domain.base

/**
 * Base class for use cases producing [T] from [Params].
 */
internal abstract class UseCase<out T, in Params> {
    abstract suspend fun execute(params: Params): T

    /**
     * Lets a use case be called as useCase(params); it only forwards to execute.
     */
    suspend operator fun invoke(params: Params): T = execute(params)
}
