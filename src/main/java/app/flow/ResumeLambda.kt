/*
 * Calls one of two owner loaders through invoke: kind 0 loads and maps failures to FailureResult,
 * any other kind fetches a step. A true argument swaps the fixed index for a fresh id from the
 * owner's id source.
 */
package app.flow

import kotlin.coroutines.cancellation.CancellationException

class ResumeLambda(private val kind: Int, private val owner: StateHolder, private val index: Int) {
  suspend operator fun invoke(value: Boolean): Any? {
    return if (kind == 0) resumeFailure(value) else resumeStep(value)
  }

  private suspend fun resumeFailure(value: Boolean): Pair<LoadResult, Boolean> {
    // A failed load becomes a FailureResult; when value is set its index comes from the owner's id source
    val result: LoadResult = try {
      owner.load(value)
    } catch (e: CancellationException) {
      // Cancellation is rethrown so that a cancelled coroutine is not reported as a failed load.
      throw e
    } catch (t: Throwable) {
      if (!value) {
        FailureResult(t, index)
      } else {
        FailureResult(t, owner.idSource().nextId())
      }
    }
    return Pair(result, value)
  }

  private suspend fun resumeStep(value: Boolean): StepResult {
    val value1: Any? = owner.fetchStep()
    val index = if (value) owner.idSource().nextId() else index
    return StepResult(value1?.hashCode() ?: 0, index, value1)
  }
}
