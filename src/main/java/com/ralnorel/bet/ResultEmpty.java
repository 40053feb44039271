/*
 * No-op IResult that silently discards every result and error callback.
 */
package com.ralnorel.bet;

class ResultEmpty<T, E> implements IResult<T, E> {
    public void OnError(E result) {

    }

    public void OnResult(T result) {

    }
}
