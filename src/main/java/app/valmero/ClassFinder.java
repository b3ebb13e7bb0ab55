/*
 * Lookup that returns ClassInfo for a given ClassId.
 */
package app.valmero;

import app.names.ClassId;

public interface ClassFinder {
    ClassInfo findClass(ClassId classId);
}
