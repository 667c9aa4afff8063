/*
 * Returns the position given to a newly added item.
 */
package com.solderia.broker.webui.dto;

/**
 * Result of an "add" ReST call.
 */
public class AddResult {
    int index;

    public AddResult(int index) {
        this.index = index;
    }
}
