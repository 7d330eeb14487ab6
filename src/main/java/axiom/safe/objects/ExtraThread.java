package axiom.safe.objects;

public class ExtraThread extends Thread
{
	/**
	 * Set only through setID, and separate from Thread's own getId.
	 */
	private int ID;

	public ExtraThread(Runnable runnable)
	{
		super(runnable);
	}

	/**
	 * does nothing; the thread keeps running.
	 */
	public void safeStop()
	{
		return;
	}

	/**
	 * sets the ID of the thread.
	 * @param iID ID to set it to.
	 */
	public void setID(int iID)
	{
		ID = iID;
		return;
	}

	/**
	 * gets the ID of the thread.
	 */
	public int getID()
	{
		return ID;
	}
}
