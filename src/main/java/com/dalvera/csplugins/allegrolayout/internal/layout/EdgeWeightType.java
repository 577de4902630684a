/*
 * Four edge-weight transforms, each holding a display label that spells out its formula.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout;

public enum EdgeWeightType {
    LINEAR("Linear: x => x"),
    INV_LINEAR("Inverse Linear: x => - x"),
    LOG("Log: x => Log10(x)"),
    INV_LOG("Inverse Log: x => -Log10(x)");

    private String name;

    EdgeWeightType(String s) {
        this.name = s;
    }

    /**
     * Returns that label instead of the constant name, so printing LOG yields its formula text.
     */
    public String toString() {
        return name;
    }
}
