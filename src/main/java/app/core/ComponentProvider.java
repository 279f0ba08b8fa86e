package app.core;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.inject.Provider;

/** {@link Provider} that resolves a {@link ComponentRegistrar} through {@link ComponentRuntime}; {@code kind} picks the lookup. */
public final class ComponentProvider implements Provider {
  public final int kind;
  public final ComponentRegistrar registrar;

  public ComponentProvider(ComponentRegistrar registrar, int kind) {
        this.kind = kind;
    this.registrar = registrar;
  }

  @Override
  public final Object get() {
      // kind 0 goes to ComponentRuntime.resolveRegistrar; every other value, including negatives,
      // goes to ComponentRuntime.Builder.resolveRegistrar.
      switch (this.kind) {
        case 0:
          return ComponentRuntime.resolveRegistrar(registrar);
        default:
          return ComponentRuntime.Builder.resolveRegistrar(registrar);
      }
    }
}
