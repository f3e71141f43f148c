package collada;

import com.ixledex.io.IStreamCallback;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.cache.Cache;
import com.ixledex.io.log.Log;
import com.ixledex.threading.TaskQueue;

import java.io.File;

/** This class can be used to set the cache as default stream callback
	to fetch stream data via the cache implicitly.*/
public final class CacheStreamCallback implements IStreamCallback
{
	@Override public final void close(final StreamCloseState state,final Stream stream)
	{

	}
	/**
	 * Only the Opening state is handled. When the path is neither a classpath resource nor an
	 * existing file, the data is fetched through the cache. Otherwise the given stream is returned
	 * unchanged.
	 */
	@Override public final Stream open(final StreamOpenState state,final Stream stream)
	{
		switch(state)
		{
			case Opening:
				//check if stream can be accessed in a normal way
				if(this.getClass().getResource(stream.getPath())==null && (new File(stream.getPath())).exists()==false)
				{
					final Cache cache = Cache.get();
					//queue an asynchronous cache-fetch-operation to get the data
					final Cache.AsyncStream fetch = cache.get(stream);
					//wait for the data to be available, yielding while the fetch is already computing
					int tryNum;
					// This allows up to numRetries + 1 attempts. An idle task is run to completion
					// on the cache worker, while a task that is already computing is only yielded
					// to. The first ready result replaces the stream.
					for(tryNum = 0; tryNum<=cache.numRetries; tryNum++)
					{
						if(fetch.getTask().isComputing()==false)
						{
							final TaskQueue queue = new TaskQueue();
							queue.queue(fetch.getTask(),cache.worker);
							queue.waitQueueEmpty();
						}
						else
							ParserUtils.yield();
						if(fetch.getTask().isReady())
							return fetch.getTask().get();
					}
					// When every attempt fails, a message is logged and the original stream is
					// still returned.
					if(tryNum>cache.numRetries)
						Log.printf("Cache: Stream not found %s\n",stream);
				}
				break;
			default:
				break;
		}
		return stream;
	}
}
