/*
 * The HTTP methods a request can use.
 */
package com.ralnorel.bet;

enum RequestType {
    POST,
    GET,
    DELETE
}
