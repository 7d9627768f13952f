package jc.una.addons.sync.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Each request: one request byte, then one response byte, then the payload. Any unexpected
 * response byte becomes an IOException on the client.
 */
public class Protocol
{
	public static final byte RESP_FAIL = 0;
	
	public static final byte REQ_FILES_LIST = 1;
	public static final byte RESP_FILES_LIST = 2;
	
	public static final byte REQ_FILE_DOWNLOAD = 3;
	public static final byte RESP_FILE_DOWNLOAD = 4;

	/**
	 * Request the list of files from the server.
	 * @param pS
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static ArrayList<UnaFile> requestFiles(MiniSocket pS) throws IOException, ClassNotFoundException
	{
		//request:
		pS.OS.writeByte(REQ_FILES_LIST);
		pS.OS.flush();
		
		//response:
		byte resp = pS.IS.readByte();
		if(resp != RESP_FILES_LIST)
		{
			pS.close();
			throw new IOException("File list request failed!");
		}
		@SuppressWarnings("unchecked")
		ArrayList<UnaFile> ret = (ArrayList<UnaFile>)pS.IS.readObject();
		
		pS.close();
		
		return ret;
	}
	
	
	public static void replyFiles(ObjectOutputStream pOos, ArrayList<UnaFile> pFiles) throws IOException
	{
		pOos.writeByte(RESP_FILES_LIST);
		pOos.writeObject(pFiles);
		pOos.flush();
	}
	

	public static void requestDownloadFile(MiniSocket pS, UnaFile pFile, String pParentDir, ITransferListener pListener) throws IOException
	{
		String realFileName = pParentDir + pFile.Name;
		// Rejects names that would land anywhere but directly in pParentDir, e.g. "../x" or
		// "sub/x", before anything is sent.
		if(isDirectChild(pParentDir, realFileName) == false)
		{
			pS.close();
			throw new IOException("Invalid file name: " + pFile.Name);
		}

		//request:
		pS.OS.writeByte(REQ_FILE_DOWNLOAD);
		pS.OS.writeUTF(pFile.Name);
		pS.OS.flush();
		
		//response:
		byte resp = pS.IS.readByte();
		if(resp != RESP_FILE_DOWNLOAD)
		{
			pS.close();
			throw new IOException("File download request failed!");
		}
		
		//do the download into temp file (to preserve our current file)
		String tempFileName = realFileName + ".unasync.tmp";
		File real = new File(realFileName);
		// The server sends the length first. transfer reads until that many bytes have arrived.
		long size = pS.IS.readLong();
		try(FileOutputStream fos = new FileOutputStream(tempFileName))
		{
			// ok is true only if exactly size bytes arrived. Otherwise nothing is renamed and the
			// temp file is deleted.
			boolean ok = transfer(pS.IS, fos, size, pListener);
			fos.close();
			if(ok)
			{
				//move new to old:
				boolean deleted = real.delete();
				System.out.println(real);
				System.out.println("	deleted: " + deleted);
				boolean renamed = new File(tempFileName).renameTo(real);
				System.out.println("	renamed: " + renamed);
				
				// The server's modification time is applied after the rename, so it lands on the
				// final file, and only on a file that did arrive.
				//update file time to match server time:
				real.setLastModified(pFile.Time);
			}
			else
			{
				new File(tempFileName).delete();
			}
		}
		finally
		{
			pS.close();
		}
	}


	public static void replyDownloadFile(ObjectOutputStream pOos, File pFile, ITransferListener pListener) throws IOException
	{
		// A null file marks a name the caller rejected. Null and missing files get RESP_FAIL with
		// no length.
		if(pFile != null &&
				pFile.exists())
		{
			//response:
			pOos.writeByte(RESP_FILE_DOWNLOAD);
			
			long total = pFile.length();
			pOos.writeLong(total);
			
			try(FileInputStream fis = new FileInputStream(pFile))
			{
				transfer(fis, pOos, total, pListener);
			}
		}
		else
		{
			pOos.writeByte(RESP_FAIL);
		}
	}


	private static boolean isDirectChild(String pParentDir, String pFileName)
	{
		try
		{
			Path base = Paths.get(pParentDir).toAbsolutePath().normalize();
			Path target = Paths.get(pFileName).toAbsolutePath().normalize();
			// The parent of the normalized target must equal the normalized base. "base/a" passes;
			// "base/sub/a" and "base/../a" fail.
			return base.equals(target.getParent());
		}
		catch(RuntimeException e)
		{
			// Invalid path syntax counts as not a direct child.
			return false;
		}
	}


	private static boolean transfer(InputStream pSource, OutputStream pSink, long pBytesToTransfer, ITransferListener pListener) throws IOException
	{
		long done = 0;
		// Moves data in blocks of 20480 bytes.
		final int SIZE = 1024 * 20;
		byte[] buf = new byte[SIZE];
		while(done < pBytesToTransfer)
		{
			int bytes = pSource.read(buf);
			if(bytes < 0)
			{
				//stream end reached.
				break;
			}
			pSink.write(buf, 0, bytes);
			done += bytes;
			if(pListener != null)
			{
				//pListener intends to prevent/abort transfering.
				//so if listener returns false, we're done immediately.
				if(pListener.iTransferListener_progress(done, pBytesToTransfer) == false)
				{
					break;
				}
			}
		}
		
		// Returns true only when exactly the expected byte count was moved.
		if(done == pBytesToTransfer)
		{
			return true;
		}
		return false;
	}
}
