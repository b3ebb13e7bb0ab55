/*
 * A keyed bitmap transformation at a target size, written in Kotlin's suspend style with a
 * Continuation.
 */
package image;

import kotlin.coroutines.Continuation;

import android.graphics.Bitmap;

import viewsize.Size2;

public interface BitmapTransform {

	   String getKey();

	   Object transform(Bitmap bitmap, Size2 size, Continuation continuation);
	}
