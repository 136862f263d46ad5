/*
 * A serializable name-value pair for one XML attribute, with both strings fixed at construction.
 */
package com.solrinix.xml;

import java.io.Serializable;

/**
 * <p>XML元素的一个属性：名称和值。</p>
 *
 * @see Element
 */
public class Attribute implements Serializable {

    private final String name;

    private final String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
