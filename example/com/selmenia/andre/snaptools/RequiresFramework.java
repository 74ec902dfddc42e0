package com.selmenia.andre.snaptools;

/** The framework version that a method needs. */
public @interface RequiresFramework {
    int value();
}
