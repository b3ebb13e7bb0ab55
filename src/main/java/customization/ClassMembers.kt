/*
 * Declares four lookups a class descriptor can be given extra members through: constructors,
 * nested classes, functions and supertypes, each returned as a collection of unspecified element
 * type, with NoClassMembers answering every lookup with nothing.
 */
package customization

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name

/**
 * Supplies additional members of a class described by a [ClassDescriptor].
 */
interface ClassMembers {
   fun constructors(classDescriptor: ClassDescriptor): Collection<*>
   fun nestedClasses(classDescriptor: ClassDescriptor): Collection<*>
   /**
    * Unlike the other lookups, this one also receives a Name, so an implementation can answer per
    * function name.
    */
   fun functions(name: Name, classDescriptor: ClassDescriptor): Collection<*>

   fun supertypes(classDescriptor: ClassDescriptor): Collection<*>

   /** Implementation of [ClassMembers] that always returns an empty collection.
    */
   object NoClassMembers : ClassMembers {
      // An empty list of Nothing fits the Collection<*> return type shared by all four lookups.
      override fun constructors(classDescriptor: ClassDescriptor): Collection<*> = emptyList<Nothing>()
      override fun nestedClasses(classDescriptor: ClassDescriptor): Collection<*> = emptyList<Nothing>()
      override fun functions(name: Name, classDescriptor: ClassDescriptor): Collection<*> = emptyList<Nothing>()
      override fun supertypes(classDescriptor: ClassDescriptor): Collection<*> = emptyList<Nothing>()
   }
}
