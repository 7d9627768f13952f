/*
 * Opens one connection to the server with object streams on both directions. The input stream's
 * resolveClass accepts only ArrayList and UnaFile and throws InvalidClassException for any other
 * class. Each instance carries a single request, and Protocol closes it afterwards.
 */
package jc.una.addons.sync.tools;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

class MiniSocket
{
	public final Socket SOCKET;
	public final ObjectInputStream IS;
	public final ObjectOutputStream OS;

	public MiniSocket(String pHost, int pPort) throws UnknownHostException, IOException
	{
		SOCKET = new Socket(pHost, pPort);
		// Built before the input stream, so this side's stream header goes out before the input
		// constructor waits for the server's header.
		OS = new ObjectOutputStream(SOCKET.getOutputStream());
		IS = new ObjectInputStream(SOCKET.getInputStream())
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass pDesc) throws IOException, ClassNotFoundException
			{
				String name = pDesc.getName();
				if(ArrayList.class.getName().equals(name) == false &&
						UnaFile.class.getName().equals(name) == false)
				{
					throw new InvalidClassException(name, "Unexpected class in stream");
				}
				return super.resolveClass(pDesc);
			}
		};
	}
	
	public void close() throws IOException
	{
		SOCKET.close();
	}
}
