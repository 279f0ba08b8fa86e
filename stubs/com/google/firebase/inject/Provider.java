// Stand-in for com.google.firebase.inject.Provider (Firebase components, served only from
// Google's Maven): a lazily resolved value.
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
