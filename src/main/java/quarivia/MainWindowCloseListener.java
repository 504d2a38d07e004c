/*
 * Handles closing of the main window by tearing the application down in order. It hides the frame
 * and applet, flags stop and exit on the shared engine, stops and destroys the applet, disposes
 * the frame and clears the static references. The last step shuts every engine down. Each step has
 * its own catch, so a failure in one step does not skip the steps after it.
 */
package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainWindowCloseListener extends WindowAdapter
{
	final QuariVia phone;
	
	MainWindowCloseListener(final QuariVia phone)
	{
		this.phone = phone;
	}
	
	@Override
	public void windowClosing(WindowEvent evt)
	{
		// Set first, so it is in place even if a later step throws.
		QuariVia.stopfromapi = 2;	
		
		try 
		{
			if (QuariVia.mainframe != null)
			{
				try
				{
					QuariVia.mainframe.setVisible(false);
				}
				catch (Throwable tx) 
				{
				}
			}
			
			// Stop and destroy are called on the listener's own phone instance; appletx is only
			// checked for null.
			if (QuariVia.appletx != null)
			{
				try
				{
					phone.setVisible(false);
				}
				catch (Throwable tx) 
				{
				}
				
				if (phone.common != null)
				{
					try
					{
						phone.common.stopRequested = true;
						if (phone.common != null)
						{
							phone.common.exitRequested = true;
						}
					}
					catch (Throwable tx) 
					{
					}
				}
				try
				{
					phone.stop();
				}
				catch (Throwable tx) 
				{
				}
				try
				{
					phone.destroy();
				}
				catch (Throwable tx) 
				{
				}
			}
		} 
		catch (Throwable tx) 
		{
		}
		
		try
		{
			if (QuariVia.mainframe != null)
			{
				QuariVia.mainframe.dispose();
			}
		}
		catch (Throwable tx) 
		{
		}
		
		try
		{
			// Cleared after dispose so no later code reaches the disposed frame through these
			// statics.
			QuariVia.appletx = null;
			QuariVia.mainframe = null;
		}
		catch (Throwable tx) 
		{
		}
		
		try
		{
			PhoneEngine2.shutdownAll();
		} 
		catch (Throwable tx ) 
		{
		}
	}
}
