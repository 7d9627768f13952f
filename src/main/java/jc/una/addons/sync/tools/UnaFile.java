package jc.una.addons.sync.tools;

import java.io.Serializable;

/**
 * One plain file of the addon folder, as the server lists it: its name, modification time and
 * size. Two UnaFiles are equal when all three are the same.
 */
public class UnaFile implements Serializable
{
	private static final long serialVersionUID = -2853413502911475537L;

	public final String Name;
	public final long Time;
	public final long Size;

	public UnaFile(String pName, long pTime, long pSize)
	{
		Name = pName;
		Time = pTime;
		Size = pSize;
	}


	@Override
	public boolean equals(Object pObj)
	{
		if(pObj instanceof UnaFile == false)
		{
			return false;
		}
		UnaFile other = (UnaFile)pObj;
		return Name.equals(other.Name) &&
				Time == other.Time &&
				Size == other.Size;
	}


	@Override
	public int hashCode()
	{
		return Name.hashCode() ^ Long.hashCode(Time) ^ Long.hashCode(Size);
	}
}
