/*
 * Runs a group of jobs as one job: each added job is run with a Result built on this observer,
 * successes and errors are counted alike, and when the count reaches the number of jobs the last
 * successful value is passed to the caller's result.
 */
package com.ralnorel.bet;

import java.util.ArrayList;
import java.util.List;

class BatchJob<T,E> implements Job<T, E>, IResultObserver<T, E> {

	int resultCount = 0;
	List<Job<T,E>> jobs = new ArrayList<Job<T,E>>();
	T lastResult;
	IResult<T, E> result;
	
	void Add(Job<T,E> job){
		jobs.add(job);
	}
	
	
	@Override
	public void Run(IResult<T, E> result) {
		this.result = result; 
		
		for( int i = 0; i < jobs.size(); ++i  )
			jobs.get(i).Run(new Result<T,E>(this));
	}
	
	/**
	 * With no jobs the count is never compared, so the caller's result is never called; if every
	 * job fails, null is delivered.
	 */
	private void Check(){
		if ( resultCount == jobs.size() ){
			result.OnResult(lastResult);
		}
	}

	@Override
	public void OnError(E error) {
		++resultCount;
		Check();		
	}

	@Override
	public void OnResult(T result) {
		++resultCount;
		this.lastResult = result;
		Check();
	}

}
