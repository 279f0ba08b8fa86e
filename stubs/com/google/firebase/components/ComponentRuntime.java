// Stand-in for com.google.firebase.components.ComponentRuntime (Firebase components, served only
// from Google's Maven): the two lookups app.core.ComponentProvider calls, each of which
// resolves a registrar provider to the registrar it was made for.
package com.google.firebase.components;

public class ComponentRuntime {
    /** Resolves a registrar given to the runtime as a list entry. */
    public static ComponentRegistrar resolveRegistrar(ComponentRegistrar registrar) {
        return registrar;
    }

    public static class Builder {
        /** Resolves a registrar added to the builder. */
        public static ComponentRegistrar resolveRegistrar(ComponentRegistrar registrar) {
            return registrar;
        }
    }
}
