/*
 * Runs added jobs one at a time, each started when the previous one reports, then passes the last
 * successful result to the caller of Run. index is never reset, so a second Run reports at once.
 */
package com.ralnorel.bet;

import java.util.ArrayList;
import java.util.List;

class SequanceJob<T,E> implements Job<T,E>, IResultObserver<T,E>
{
    List<Job<T,E>>jobs =new ArrayList<>();
    int index =0;
    IResult< T, E> result;
    T lastResult;

    void Add(Job<T,E> job)
    {
        jobs.add(job);
    }

    @Override
    public void Run(IResult<T, E> result) {

        this.result =result;
        RunNext();
    }

    private void RunNext()
    {
        if(index < jobs.size()) jobs.get(index).Run(new Result<>(this));
        else this.result.OnResult(lastResult);
    }

    @Override
    public void OnError(E error) {

        ++index;
        RunNext();
    }

    @Override
    public void OnResult(T lastResult) {

        this.lastResult =lastResult;
        ++index;
        RunNext();
    }
}
