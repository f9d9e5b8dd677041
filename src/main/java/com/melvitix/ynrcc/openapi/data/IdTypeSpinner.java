/*
 * Pairs a name string with a value string, with Lombok-generated accessors, equality and toString.
 */
package com.melvitix.ynrcc.openapi.data;

import lombok.Data;

@Data
public class IdTypeSpinner {

    public String name;
    public String value;

    public IdTypeSpinner(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
