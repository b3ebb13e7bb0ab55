/*
 * Forwards each callback of i_2.b_2 to a lambda supplied at construction. The cancel, error and
 * success callbacks also call doOnEnd, passing true only on success. Builder defaults every lambda
 * to a no-op and exposes only setOnEnd.
 */
package app.callbacks

import u.f
import u.i_2
import u.q_2

class RequestListener(
  private val doOnStart: (i_2) -> Unit,
  private val doOnCancel: (i_2) -> Unit,
  private val doOnError: (i_2, f) -> Unit,
  private val doOnSuccess: (i_2, q_2) -> Unit,
  private val doOnEnd: (i_2, Boolean) -> Unit
): i_2.b_2{

  override fun b(request: i_2) {
    doOnStart.invoke(request)
  }

  /**
   * doOnCancel runs first, so the end hook fires after the cancel hook has returned.
   */
  override fun d(request: i_2) {
    doOnCancel.invoke(request)
    doOnEnd.invoke(request, false)
  }

  override fun a(request: i_2, result: f) {
    doOnError.invoke(request, result)
    doOnEnd.invoke(request, false)
  }

  override fun c(request: i_2, result: q_2) {
    doOnSuccess.invoke(request, result)
    doOnEnd.invoke(request, true)
  }


  class Builder{

    private var onStart: (i_2) -> Unit = {}
    private var onCancel: (i_2) -> Unit = {}
    private var onError: (i_2, f) -> Unit = { _, _ -> }
    private var onSuccess: (i_2, q_2) -> Unit = { _, _ -> }
    private var onEnd: (i_2, Boolean) -> Unit = { _, _ -> }

    fun setOnEnd(block: (i_2, Boolean) -> Unit): Builder = apply {
      onEnd = block
    }

    /**
     * The start, cancel, error and success hooks have no setters here, so built listeners always
     * keep their no-op defaults for them.
     */
    fun build() = RequestListener(
      doOnStart = onStart,
      doOnCancel = onCancel,
      doOnError = onError,
      doOnSuccess = onSuccess,
      doOnEnd = onEnd
    )

  }

}
