/*
 * The three states a Resource reports through its status field.
 */
package com.gallaza.zalneLio.Networking;

public enum Status {
    SUCCESS,
    ERROR,
    LOADING
}
