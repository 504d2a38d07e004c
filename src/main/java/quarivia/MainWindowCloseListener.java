package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainWindowCloseListener extends WindowAdapter
{
	final QuariVia outer;
	
	MainWindowCloseListener(final QuariVia outer)
	{
		this.outer = outer;
	}
	
	@Override
	public void windowClosing(WindowEvent evt)
	{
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
			
			if (QuariVia.appletx != null)
			{
				try
				{
					outer.setVisible(false);
				}
				catch (Throwable tx) 
				{
				}
				
				if (outer.common != null)
				{
					try
					{
						outer.common.stopRequested = true;
						if (outer.common != null)
						{
							outer.common.exitRequested = true;
						}
					}
					catch (Throwable tx) 
					{
					}
				}
				try
				{
					outer.stop();
				}
				catch (Throwable tx) 
				{
				}
				try
				{
					outer.destroy();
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
