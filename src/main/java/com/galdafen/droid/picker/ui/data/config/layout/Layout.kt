/*
 * Describes how a picker arranges its items through a sealed set of three parcelable layout
 * variants: list, grid and staggered grid. Each variant carries an optional extras bundle and an
 * optional item margin, and the grid variants add a title flag and a span count. Instances come
 * from per-variant builders, and buildUpon copies an existing instance back into a builder for
 * editing. Every variant writes its fields to a Parcel in a fixed order that its CREATOR reads
 * back in that same order.
 */
package com.galdafen.droid.picker.ui.data.config.layout

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.TypedValue
import androidx.annotation.Keep

sealed class Layout private constructor(
    private val extras: Bundle?,
    open val itemMargin: Int?
) : Parcelable {

  companion object {

    /**
     * Runs the lambda on a fresh builder and then builds. With the default empty lambda the result
     * has null extras and a null margin.
     */
    fun listLayout(action: ListLayout.Builder.() -> Unit = {}): ListLayout {
      return ListLayout.Builder().apply(action).build()
    }

    fun gridLayout(action: GridLayout.Builder.() -> Unit = {}): GridLayout {
      return GridLayout.Builder().apply(action).build()
    }
  }

  /**
   * A set margin is clamped at zero, so -5 gives 0. A null margin falls back to 8 dp converted to
   * pixels and truncated, so at density 2.0 it gives 16.
   */
  fun getItemMarginCompat(context: Context): Int {
    return itemMargin?.coerceAtLeast(0) ?: TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        8f,
        context.resources.displayMetrics
    ).toInt()
  }

  @Keep
  data class ListLayout(
      val extras: Bundle?,
      override val itemMargin: Int?
  ) : Layout(extras, itemMargin) {

    fun buildUpon() = Builder(this)

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
      writeBundle(extras)
      // A nullable int is written as a presence flag followed by the value. Null writes a single
      // 0, and 12 writes 1 then 12. The reader relies on this exact shape.
      itemMargin.let {
        if (it == null) {
          writeInt(0)
        } else {
          writeInt(1)
          writeInt(it)
        }
      }
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<ListLayout> = object : Parcelable.Creator<ListLayout> {
        override fun createFromParcel(parcel: Parcel): ListLayout = with(parcel) {
          // The arguments run left to right, matching the write order. The flag is read first, and
          // the second readInt happens only when the flag is nonzero.
          ListLayout(
              readBundle(ListLayout::class.java.classLoader),
              if (readInt() == 0) null else readInt()
          )
        }

        override fun newArray(size: Int) = arrayOfNulls<ListLayout>(size)
      }
    }

    class Builder() {

      private val extras: Bundle = Bundle()

      private var itemMargin: Int? = null

      constructor(layout: ListLayout) : this() {
        // The entries are copied into the builder's own Bundle, so adding keys in the builder
        // leaves the source layout's bundle unchanged.
        layout.extras?.let { extras.putAll(it) }
        itemMargin = layout.itemMargin
      }

      fun build(): ListLayout {
        // An empty bundle becomes null, so a layout built with no extras parcels a null bundle.
        return ListLayout(extras.takeIf { !it.isEmpty }, itemMargin)
      }
    }
  }

  @Keep
  data class GridLayout(
      val extras: Bundle?,
      override val itemMargin: Int?,
      val showTitle: Boolean,
      val spanCount: Int
  ) : Layout(extras, itemMargin) {

    fun buildUpon() = Builder(this)

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
      writeBundle(extras)
      itemMargin.let {
        if (it == null) {
          writeInt(0)
        } else {
          writeInt(1)
          writeInt(it)
        }
      }
      // The title flag is written as 1 or 0. On read, any nonzero value counts as true.
      writeInt(if (showTitle) 1 else 0)
      writeInt(spanCount)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<GridLayout> = object : Parcelable.Creator<GridLayout> {
        override fun createFromParcel(parcel: Parcel): GridLayout = with(parcel) {
          GridLayout(
              readBundle(GridLayout::class.java.classLoader),
              if (readInt() == 0) null else readInt(),
              readInt() != 0,
              readInt()
          )
        }

        override fun newArray(size: Int) = arrayOfNulls<GridLayout>(size)
      }
    }

    class Builder() {

      private val extras: Bundle = Bundle()

      private var itemMargin: Int? = null
      /**
       * These fields are nullable so that build can tell an unset value apart from an explicit one
       * and apply its defaults.
       */
      private var showTitle: Boolean? = null
      private var spanCount: Int? = null

      constructor(layout: GridLayout) : this() {
        layout.extras?.let { extras.putAll(it) }
        itemMargin = layout.itemMargin
        showTitle = layout.showTitle
        spanCount = layout.spanCount
      }

      fun build(): GridLayout {
        // Unset values default to no title and three spans.
        return GridLayout(
            extras.takeIf { !it.isEmpty },
            itemMargin,
            showTitle ?: false,
            spanCount ?: 3
        )
      }

      fun setItemMargin(itemMargin: Int?) = apply {
        this.itemMargin = itemMargin
      }

      fun setSpanCount(spanCount: Int) = apply {
        // Zero or a negative count throws IllegalArgumentException here. A span count copied in
        // through buildUpon is not checked.
        require(spanCount >= 1) { "Span count must be greater than or equal to 1" }
        this.spanCount = spanCount
      }
    }

  }

  @Keep
  data class StaggeredGridLayout(
      val extras: Bundle?,
      override val itemMargin: Int?,
      val showTitle: Boolean,
      val spanCount: Int
  ) : Layout(extras, itemMargin) {

    fun buildUpon() = Builder(this)

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
      writeBundle(extras)
      itemMargin.let {
        if (it == null) {
          writeInt(0)
        } else {
          writeInt(1)
          writeInt(it)
        }
      }
      writeInt(if (showTitle) 1 else 0)
      writeInt(spanCount)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<StaggeredGridLayout> =
        object : Parcelable.Creator<StaggeredGridLayout> {
          // This reads the same four values in the same order that writeToParcel above emits them.
          override fun createFromParcel(parcel: Parcel): StaggeredGridLayout = with(parcel) {
            StaggeredGridLayout(
                readBundle(StaggeredGridLayout::class.java.classLoader),
                if (readInt() == 0) null else readInt(),
                readInt() != 0,
                readInt()
            )
          }

          override fun newArray(size: Int) = arrayOfNulls<StaggeredGridLayout>(size)
        }
    }

    class Builder() {

      private val extras: Bundle = Bundle()

      private var itemMargin: Int? = null
      private var showTitle: Boolean? = null
      private var spanCount: Int? = null

      /**
       * All four fields are copied, so building from this builder without changes keeps the
       * source's values.
       */
      constructor(layout: StaggeredGridLayout) : this() {
        layout.extras?.let { extras.putAll(it) }
        itemMargin = layout.itemMargin
        showTitle = layout.showTitle
        spanCount = layout.spanCount
      }

    }
  }
}
