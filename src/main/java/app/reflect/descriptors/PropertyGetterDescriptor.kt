/*
 * Describes a property from a getter function: modality, visibility and source come from
 * getterMethod, the name comes from overriddenProperty, and whether a setter exists is passed as a
 * flag, with empty annotations and DECLARATION kind.
 */
package app.reflect.descriptors

import app.reflect.model.CallableMemberDescriptor
import app.reflect.model.ClassDescriptor
import app.reflect.model.FunctionDescriptor
import app.reflect.model.PropertyDescriptor
import app.reflect.types.Annotations

class PropertyGetterDescriptor(
    ownerDescriptor: ClassDescriptor,
    private val getterMethod: FunctionDescriptor,
    private val setter: FunctionDescriptor?,
    private val overriddenProperty: PropertyDescriptor
) : PropertyDescriptorBase(
    ownerDescriptor,
    Annotations.EMPTY,
    getterMethod.modality,
    getterMethod.visibility,
    setter != null,
    overriddenProperty.name,
    getterMethod.source,
    null,
    CallableMemberDescriptor.Kind.DECLARATION,
    false,
    null
)
