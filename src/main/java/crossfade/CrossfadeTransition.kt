package crossfade

import source.DataSource
import drawable.CrossfadeDrawable
import request.ErrorResult
import request.ImageResult
import request.SuccessResult

/**
- CrossfadeTransition
- Enables crossfade between the current drawable in [target] and the [result] drawable.
-
- @param durationMillis The duration of the crossfade animation in milliseconds.
 */
class CrossfadeTransition(
  private val target: TransitionTarget,
  private val result: ImageResult,
  private val durationMillis: Int,
  private val allowFade: Boolean,
) : AnalyticsTracker {
  
  /**
   * A zero or negative duration throws IllegalArgumentException when the transition is built.
   */
  init {
    require(durationMillis > 0) { "durationMillis must be > 0." }
  }
  
  override fun transition() {
    val initialDrawable = target.drawable
    // Only a SuccessResult carries the placeholder-cached flag; an ErrorResult always fades in
    // from the start drawable.
    val isPlaceholderCached = if (result is SuccessResult) result.isPlaceholderCached else false
    val crossfadeDrawable = CrossfadeDrawable(
      start = initialDrawable,
      end = result.drawable,
      fitScale = result.request.scale,
      durationMillis = durationMillis,
      fadeStart = !isPlaceholderCached,
      fadeExact = allowFade,
    )
    // The same crossfade drawable goes to onSuccess or onError, according to the result type.
    when (result) {
      is SuccessResult -> target.onSuccess(crossfadeDrawable)
      is ErrorResult -> target.onError(crossfadeDrawable)
    }
  }
  
  /** A [AnalyticsTracker.MultiPermissionCallback] that creates [CrossfadeTransition] instances. */
  class Factory(
    private val durationMillis: Int = 100,
    private val allowFade: Boolean = false,
  ) : AnalyticsTracker.MultiPermissionCallback {
    
    init {
      require(durationMillis > 0) { "durationMillis must be > 0." }
    }
    
    override fun create(target: TransitionTarget, result: ImageResult): AnalyticsTracker {
      if (result !is SuccessResult) {
        // Animations should only run on images that load successfully.
        return AnalyticsTracker.MultiPermissionCallback.NONE.create(target, result)
      }
      
      // A memory-cache hit falls back to NONE, so the image appears at once with no fade.
      if (result.dataSource == DataSource.MEMORY_CACHE) {
        // Never animate images loaded from the memory cache.
        return AnalyticsTracker.MultiPermissionCallback.NONE.create(target, result)
      }
      
      return CrossfadeTransition(
        target = target,
        result = result,
        durationMillis = durationMillis,
        allowFade = allowFade,
      )
    }
    
    /**
     * Factories with the same duration and fade flag compare equal, so either can stand in for the
     * other.
     */
    override fun equals(other: Any?) =
      this === other || (other is Factory &&
        durationMillis == other.durationMillis &&
        allowFade == other.allowFade)
    
    /**
     * Matches equals. With the defaults this is 100 * 31 + false.hashCode(), which is 3100 + 1237
     * = 4337.
     */
    override fun hashCode() = durationMillis * 31 + allowFade.hashCode()
  }
}
