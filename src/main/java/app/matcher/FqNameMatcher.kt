/*
 * Annotations view that reports a match for one fully qualified name while claiming to be
 * non-empty yet iterating nothing.
 */
package app.matcher

import annotations.AnnotationDescriptor
import annotations.Annotations
import names.FqName

class FqNameMatcher(fqNameToMatch: FqName) : Annotations {
    /**
     * FQ-имя аннотации, которую хотим находить
     */
    private val target = fqNameToMatch

    /**
     * Only a name equal to target gives MatchedAnnotation; any other name gives null.
     */
    override fun findByFqName(fqName: FqName): MatchedAnnotation? =
        when (fqName) {
            target -> MatchedAnnotation
            else -> null
        }

    override fun isEmpty(): Boolean = false

    override fun iterator(): Iterator<AnnotationDescriptor> = emptyList<AnnotationDescriptor>().iterator()
}
