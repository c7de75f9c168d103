/*
 * Declares a single accessor for an Integer identifier on implementing types.
 */
package com.talrovan.Intelsys;

public interface Identifiable {
    Integer getId();
}
