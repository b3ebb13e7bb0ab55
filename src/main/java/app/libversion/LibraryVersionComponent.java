/*
 * Builds dependency components that supply LibraryVersionBase entries, either from a fixed name
 * and version or from a version read out of the Android Context.
 */
package app.libversion;

import app.component.Component;
import app.component.ComponentContainer;
import app.component.Dependency;

import android.content.Context;

public abstract class LibraryVersionComponent {

    public interface VersionExtractor {
        String extractVersion(Object obj);
    }

    public static Component createLibraryComponent(String libraryName, String version) {
        return Component.of(LibraryVersionBase.create(libraryName, version), LibraryVersionBase.class);
    }

    public static Component createContextComponent(final String libraryName, final VersionExtractor versionExtractor) {
        // Declares Context as a required dependency. The factory runs only when the container
        // builds the component; it fetches the Context and passes it to the extractor to get the
        // version string.
        return Component.builderIntoSet(LibraryVersionBase.class).withDependency(Dependency.required(Context.class)).withFactory(componentContainer -> createLibraryVersion(libraryName, versionExtractor, componentContainer)).build();
    }

    private static LibraryVersionBase createLibraryVersion(String libraryName, VersionExtractor versionExtractor, ComponentContainer componentContainer) {
        return LibraryVersionBase.create(libraryName, versionExtractor.extractVersion(componentContainer.get(Context.class)));
    }
}
