/*
 * Holds an immutable, ordered list of color entries, each pairing a color with a map of State to
 * Boolean, and turns it into a framework ColorStateList or passes it through a Parcel. Instances
 * come only from ColorStateListBuilder, which gathers ColorState values made by ColorStateBuilder,
 * or from the parcel creators. Raw state attributes are mapped back to State values by
 * resolveState in the companion. The parcel layout is a count followed by each entry, and the
 * creators must read it back in exactly the order writeToParcel writes it.
 */
package com.galdafen.droid.common.utils.color

import android.content.res.ColorStateList
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import app.log.logAndRethrow
import app.log.require
import com.galdafen.droid.common.utils.color.state.State

/**
 * The constructor is private, so a list can only come from the builder, which checks that it is
 * non-empty, or from a Parcel.
 */
@Suppress("MemberVisibilityCanBePrivate", "FunctionName")
@Keep
class ColorStateListCompat private constructor(
    val stateList: List<ColorState>
) : Parcelable {

    fun buildUpon() = ColorStateListBuilder(this)

    /**
     * Starts a builder seeded with the current entries, runs action on it and builds; new entries
     * are appended after the existing ones and none are removed.
     */
    fun copy(action: ColorStateListBuilder.() -> Unit = {}) = buildUpon().apply(action).build()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ColorStateListCompat

        // List equality is positional, so the same entries in a different order make the two lists
        // unequal.
        if (stateList != other.stateList) return false

        return true
    }

    override fun hashCode(): Int {
        return stateList.hashCode()
    }

    /**
     * Builds the two parallel arrays ColorStateList expects, where colors[i] belongs to states[i]
     * and each state map becomes an int array through toAttr on its key and flag. The framework
     * uses the first entry whose states match, so the order in which entries were added decides
     * precedence.
     */
    fun toColorStateList(): ColorStateList {
        val colors = stateList.map { it.color }.toIntArray()
        val states = stateList.map { e ->
            e.states.map { it.key.toAttr(it.value) }.toIntArray()
        }.toTypedArray()
        return ColorStateList(states, colors)
    }

    override fun toString(): String {
        return "ColorStateList(stateList=$stateList)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The count goes first so ColorStateListCreator knows how many ColorState records follow.
        out.writeInt(stateList.size)
        stateList.forEach {
            it.writeToParcel(out, flags)
        }
    }

    /**
     * One entry: a color plus the states that must be set (true) or not set (false); the map comes
     * from toMap in build, so later builder changes do not reach it.
     */
    @Keep
    class ColorState private constructor(
        @ColorInt val color: Int,
        val states: Map<State, Boolean>
    ) : Parcelable {

        fun buildUpon() = ColorStateBuilder(this)

        fun copy(action: ColorStateBuilder.() -> Unit = {}) = buildUpon().apply(action).build()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ColorState

            if (color != other.color) return false
            // Map equality ignores insertion order, so entries listing the same states in a
            // different order compare equal.
            if (states != other.states) return false

            return true
        }

        override fun hashCode(): Int {
            // For example, color 1 with an empty map (hash 0) gives 31 * 1 + 0 = 31.
            var result = color
            result = ((31 * result) + states.hashCode())
            return result
        }

        override fun toString(): String {
            return "ColorState(color=$color, states=$states)"
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(color)
            out.writeInt(states.size)
            states.forEach {
                // Each state is written by its enum name and a 0/1 flag; ColorStateCreator reads
                // the name back with State.valueOf, so the written name must still exist in State
                // when the parcel is read.
                out.writeString(it.key.name)
                out.writeInt(if (it.value) 1 else 0)
            }
        }

        /**
         * The color is fixed at construction; only states can change, and withState can only set
         * them to true.
         */
        class ColorStateBuilder {

            private val color: Int
            private val states: MutableMap<State, Boolean> = mutableMapOf()

            constructor(@ColorInt color: Int) {
                this.color = color
            }

            constructor(@ColorInt color: Int, action: ColorStateBuilder.() -> Unit)
                    : this(color) {
                apply(action)
            }

            constructor(@ColorInt color: Int, states: IntArray) : this(color) {
                // Each attribute is resolved to its State ignoring sign, and the flag is true only
                // when attr equals toAttr(true) for that state. If the same state appears twice,
                // the later attribute overwrites the earlier flag.
                states.forEach { attr ->
                    resolveState(attr).also {
                        this.states[it] = it.toAttr(true) == attr
                    }
                }
            }

            constructor(colorState: ColorState) : this(colorState.color) {
                // Seeds the map with an existing entry's states so copy keeps them and can add
                // more.
                states.putAll(colorState.states)
            }

            fun build(): ColorState = ColorState(color, states.toMap())

            fun withState(state: State) = apply {
                states[state] = true
            }

        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ColorState> = ColorStateCreator()
        }

        class ColorStateCreator : Parcelable.Creator<ColorState> {
            override fun createFromParcel(parcel: Parcel): ColorState {
                val color = parcel.readInt()
                val statesSize = parcel.readInt()
                // Each iteration reads the string and then the int, matching the pair order that
                // writeToParcel writes; a duplicate name keeps the last flag read.
                val states = (0 until statesSize).associate {
                    State.valueOf(parcel.readString()!!) to (parcel.readInt() != 0)
                }
                return ColorState(color, states)
            }

            override fun newArray(size: Int): Array<ColorState?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Collects entries in the order they are added, and that order becomes the precedence order in
     * toColorStateList.
     */
    class ColorStateListBuilder {

        private val colorStates: MutableList<ColorState> = mutableListOf()

        constructor()

        constructor(colorStateList: ColorStateListCompat) {
            colorStates.addAll(colorStateList.stateList)
        }

        /**
         * Builds an entry from a color and a lambda of withState calls, while addStates below
         * builds one from raw attribute ints.
         */
        fun addState(@ColorInt color: Int, action: ColorState.ColorStateBuilder.() -> Unit) =
            addColorState(ColorState.ColorStateBuilder(color, action).build())

        fun addStates(@ColorInt color: Int, vararg states: Int) =
            addColorState(ColorState.ColorStateBuilder(color, states).build())

        fun addColorState(colorState: ColorState) = apply {
            colorStates.add(colorState)
        }

        fun build(): ColorStateListCompat {
            // An empty list is refused here through require, using the module's log tag.
            require(colorStates.isNotEmpty(), "Color states can not be empty", "bcl_user_interface")
            return ColorStateListCompat(colorStates.toList())
        }

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ColorStateListCompat> = ColorStateListCreator()

        // Matches the attribute ignoring its sign, since a negative attribute marks a negated state
        private fun resolveState(attr: Int): State {
            // Seventeen states are recognised; any other value goes to logAndRethrow wrapped in an
            // IllegalArgumentException that names the original signed attr.
            return Math.abs(attr).let {
                when {
                    it == Math.abs(android.R.attr.state_focused) -> State.FOCUSED
                    it == Math.abs(android.R.attr.state_window_focused) -> State.WINDOW_FOCUSED
                    it == Math.abs(android.R.attr.state_enabled) -> State.ENABLED
                    it == Math.abs(android.R.attr.state_checkable) -> State.CHECKABLE
                    it == Math.abs(android.R.attr.state_checked) -> State.CHECKED
                    it == Math.abs(android.R.attr.state_selected) -> State.SELECTED
                    it == Math.abs(android.R.attr.state_pressed) -> State.PRESSED
                    it == Math.abs(android.R.attr.state_activated) -> State.ACTIVATED
                    it == Math.abs(android.R.attr.state_active) -> State.ACTIVE
                    it == Math.abs(android.R.attr.state_single) -> State.SINGLE
                    it == Math.abs(android.R.attr.state_first) -> State.FIRST
                    it == Math.abs(android.R.attr.state_middle) -> State.MIDDLE
                    it == Math.abs(android.R.attr.state_last) -> State.LAST
                    it == Math.abs(android.R.attr.state_accelerated) -> State.ACCELERATED
                    it == Math.abs(android.R.attr.state_hovered) -> State.HOVERED
                    it == Math.abs(android.R.attr.state_drag_can_accept) -> State.DRAG_CAN_ACCEPT
                    it == Math.abs(android.R.attr.state_drag_hovered) -> State.DRAG_HOVERED
                    else -> logAndRethrow(
                        IllegalArgumentException("No valid state found for: $attr"),
                        tag = "bcl_user_interface"
                    )
                }
            }
        }

    }

    internal class ColorStateListCreator : Parcelable.Creator<ColorStateListCompat> {
        override fun createFromParcel(parcel: Parcel): ColorStateListCompat {
            val stateCount = parcel.readInt()
            // Hands each record to ColorState.CREATOR in sequence, reading exactly the count that
            // was written first.
            val states = (0 until stateCount).map {
                ColorState.CREATOR.createFromParcel(parcel)
            }
            return ColorStateListCompat(states)
        }

        override fun newArray(size: Int): Array<ColorStateListCompat?> {
            return arrayOfNulls(size)
        }
    }

}
