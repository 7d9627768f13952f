/*
 * Lists the regular files directly inside a folder, ignoring subfolders, as UnaFile entries with
 * name, modification time and size.
 */
package jc.una.addons.sync.tools;

import java.io.File;
import java.util.ArrayList;

public class SharedTool
{

	public static ArrayList<UnaFile> readLocalFiles(String pParentFolder)
	{
		File dir = new File(pParentFolder);
		// listFiles returns null when the path is not a readable directory, and the loop then
		// throws NullPointerException.
		File[] files = dir.listFiles();
		ArrayList<UnaFile> ret = new ArrayList<>();
		for(File f : files)
		{
			if(f.isFile() == false)
			{
				continue;
			}
			String name = f.getName();
			long time = f.lastModified();
			long size = f.length();
			UnaFile uf = new UnaFile(name, time, size);
			ret.add(uf);
		}
		return ret;
	}

}
