package jc.una.addons.sync.tools;

/**
 * Called after each block is written, with the bytes done so far and the expected total.
 */
public interface ITransferListener
{
	/**
	 * 
	 * @param pDone
	 * @param pTotal
	 * @return	false to abort the transfer
	 */
	public boolean iTransferListener_progress(long pDone, long pTotal);
}
