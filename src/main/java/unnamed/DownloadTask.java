/*
 * Wraps a MediaPlayerWrapper worker, built from either a resource id or a file path, and passes
 * start, stop, close and state queries to it. A loop count of -1 makes doStart ask the worker to
 * loop. doClose closes the worker only when its state code is nonzero, and only then may it delete
 * the file.
 */
package unnamed;

import java.io.File;

public final class DownloadTask extends BasePlayer
{
	
	private final String			filePath;
	
	/** Delete partial file on aborting */
	private final boolean			deleteOnCancel;
	
	/** Data Worker thread */
	private final MediaPlayerWrapper	worker;
	
	/**
	 * The worker reads from a resource id, so deleteOnCancel is false and doClose never reaches
	 * the file deletion with a null filePath.
	 */
	public DownloadTask(int rpId, String name, int mediaTimeUnit)
	{
		super(name, mediaTimeUnit);
		filePath = null;
		deleteOnCancel = false;
		worker = new MediaPlayerWrapper(this, name, rpId);
	}
	
	public DownloadTask(String filePath, String name, int mediaTimeUnit, boolean deleteOnCancel)
	{
		super(name, mediaTimeUnit);
		this.filePath = filePath;
		this.deleteOnCancel = deleteOnCancel;
		worker = new MediaPlayerWrapper(this, name, filePath);
	}
	
	@Override
	public final long runTask(long mediaTime) throws MediaException
	{
		// If checkMediaTimeState throws, the error is printed and 0 is returned instead of the
		// given media time.
		try
		{
			checkMediaTimeState();
		}
		catch(Throwable th)
		{
			th.printStackTrace();
			mediaTime = 0;
		}
		return mediaTime;
	}
	
	@Override
	public final int getState()
	{
		// Gives the worker's own state code, or 100 when there is no worker.
		return worker != null ? worker.getStateCode() : 100;
	}
	
	@Override
	public final void setLevel(int count)
	{
		setLoopCount(count);
		// Sets the value through setLoopCount and also stores it in loopCount, which doStart
		// reads.
		loopCount = count;
	}
	
	@Override
	public final void doClose() throws Exception
	{
		
		boolean closed = false;
		if(getState() != 0)
		{
			worker.close();
			closed = true;
		}
		if(closed && deleteOnCancel)
		{
			// if Download is cancelled, then delete the file forever
			File file = new File(filePath);
			file.delete();
		}
	}
	
	@Override
	public final void doStart() throws Exception
	{
		// Does nothing while the state code is 400; otherwise loopCount -1 starts the worker
		// looping.
		if(getState() != 400)
		{
			worker.start(loopCount == -1);
		}
	}
	
	@Override
	public final void doStop() throws Exception
	{
		worker.stopPlayback();
	}
}
