// Stand-in for com.google.firebase.components.ComponentRegistrar (Firebase components, served only
// from Google's Maven): the registrar type app.core.ComponentProvider hands out.
package com.google.firebase.components;

public interface ComponentRegistrar {
}
