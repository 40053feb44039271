/*
 * Unit of work that reports its outcome through an IResult callback typed by T and E.
 */
package com.ralnorel.bet;

interface Job<T, E>
{
	void Run(IResult<T, E> callback);
}
