/*
 * Empty abstract base with no members; subclasses inherit nothing.
 */
package com.galdafen.cropvideos.blur.data;

public abstract class BlurStateBase {

}
