package com.adobe.fmdita.postprocess.version;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A worker that takes queued jobs whose payload no other worker currently holds.
 */
public class PostProcessVersionThread implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(PostProcessVersionThread.class);
	private final LinkedList<PostProcessVersion> queue;
	private final String[] processing;
	private final int id;

	private volatile boolean isRunning=false;

	public PostProcessVersionThread(int id,LinkedList<PostProcessVersion> queue,String[] processing)
	{
		this.queue=queue;
		this.id=id;
		this.processing=processing;
		this.isRunning=true;
	}

	public PostProcessVersion getNextTask() {

		PostProcessVersion found=null;

		while(isRunning && found==null)
		{
			synchronized (queue) {

				// Releases this worker's previous payload while holding the queue lock, so other
				// workers can take it from here on.
				processing[id]=null;

				Iterator<PostProcessVersion> iter=queue.iterator();

				while(iter.hasNext())
				{
					PostProcessVersion next=iter.next();

					// Skip payloads that another thread is already processing
					if(!Arrays
							.asList(processing)
							.stream()
							.filter(p->p!=null &&p.equals(next.getPayload()))
							.findFirst()
							.isPresent()) {
						found=next;
						iter.remove();
						processing[id]=next.getPayload();
						break;
					}
				}

				// Also returns here after notifyAll from abort. The loop condition then stops the
				// worker and null is returned.
				if(found==null)//Wait until new work is queued or the thread is aborted
				{
					try{
						queue.wait();
					}
					catch (InterruptedException e) {
						log.warn("Error: Thread has been interrupted while waiting",e);
					}
				}
			}
		}


		return found;
	}

	@Override
	public void run() {

		while(isRunning)
		{
			PostProcessVersion next=getNextTask();
			// A null task means the worker was aborted; the loop then ends because isRunning is
			// false.
			if(next==null)
			{
				continue;
			}
			else
			{
				next.run();
			}
		}

	}

	public void abort() {

		isRunning=false;

	}



}
