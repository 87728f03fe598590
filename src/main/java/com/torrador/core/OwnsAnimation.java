package com.torrador.core;

/**
 * Marca para comportamientos que conducen su propia animación.
 */
public interface OwnsAnimation {
}
