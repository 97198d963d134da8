package com.belrarex.model;

/**
 * Mutable pair of a name and a size, held in public fields.
 */
public class NamedSize {
    public String name;
    public long size;
    public NamedSize(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
