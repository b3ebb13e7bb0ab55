package app.descriptors

/**
 * Checks whether the first value parameter of the method has the type java.lang.Object.
 * Returns `false` if there is no such parameter or its type can't be resolved.
 */
private fun hasObjectParameter(function: FunctionDescriptor): Boolean {
    // A parameter type that is not a SimpleType returns false here.
    val objectType = function.valueParameters.firstOrNull()?.type as? SimpleType ?: return false
    // A classifier that is not a class descriptor gives a null name.
    val objectName = (objectType.classifier as? ClassDescriptor)?.fqNameSafe
    // Compares full names as strings; a null name compares unequal.
    return "java.lang.Object" == objectName?.asString()
}

/**
 * Checks whether given method is [Any] method.
 * Returns `true` if the method is one of the methods declared by java.lang.Object.
 * Returns `false` in other cases.
 */
private fun isObjectMethod(function: FunctionDescriptor): Boolean = when (function.name.asString()) {
    "equals" -> hasObjectParameter(function)
    "hashCode", "toString" -> function.valueParameters.isEmpty()
    else -> false
}

/**
 * Returns `true` if this is a real function member that is one of
 * java.lang.Object's `equals`, `hashCode` or `toString`.
 */
fun CallableMemberDescriptor.isOverridingAny(): Boolean =
    kind.isReal &&
            this is FunctionDescriptor &&
            isObjectMethod(this)
