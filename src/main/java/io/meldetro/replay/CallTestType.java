/*
 * Lists the HTTP verbs that a plan's callTestType can name.
 */
package io.meldetro.replay;

public enum CallTestType {
    GET, POST, PUT, DELETE, PATCH
}
