/*
 * Provides a user-agent string made of name/version pairs. Pairs from the injected set are joined
 * once at construction, and libraries from VersionSource are appended on each getUserAgent call.
 */
package app.libversion;

import app.component.Component;
import app.component.ComponentContainer;
import app.component.Dependency;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionPublisher implements UserAgentProvider {
    private final String versionString;
    private final VersionSource versionSource;

    public static Component component() {
        return Component.builder(UserAgentProvider.class).withDependency(Dependency.setOf(LibraryVersionBase.class)).withFactory(componentContainer -> create(componentContainer)).build();
    }

    private static UserAgentProvider create(ComponentContainer componentContainer) {
        return new LibraryVersionPublisher(componentContainer.setOf(LibraryVersionBase.class), VersionSource.getInstance());
    }

    LibraryVersionPublisher(Set<LibraryVersionBase> set, VersionSource versionSource) {
        this.versionString = buildVersionString(set);
        this.versionSource = versionSource;
    }

    @Override
    public String getUserAgent() {
        if (this.versionSource.getLibraries().isEmpty()) {
            return this.versionString;
        }
        // Example: a fixed part "a/1 b/2" and a source holding c/3 give "a/1 b/2 c/3"; an empty
        // source returns the fixed part alone.
        return this.versionString + ' ' + buildVersionString(this.versionSource.getLibraries());
    }

    private static String buildVersionString(Set<LibraryVersionBase> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersionBase> it = set.iterator();
        while (it.hasNext()) {
            LibraryVersionBase libraryVersion = it.next();
            sb.append(libraryVersion.getLibraryName());
            sb.append('/');
            sb.append(libraryVersion.getVersion());
            // A space goes only between entries, so there is no trailing space; an empty set
            // yields an empty string, and the order follows the set's iterator.
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
