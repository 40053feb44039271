/*
 * Same shape as IResult: OnResult takes T, OnError takes E.
 */
package com.ralnorel.bet;

interface IResultObserver<T, E>
{
  void OnResult(T result);
  void OnError(E error);
}
