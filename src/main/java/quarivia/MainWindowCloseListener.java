package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainWindowCloseListener extends WindowAdapter
{
	final quarivia_2 outer;
	
	MainWindowCloseListener(final quarivia_2 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public void windowClosing(WindowEvent evt)
	{
		quarivia_2.stopfromapi = 2;	
		
		try 
		{
			if (quarivia_2.mainframe != null)
			{
				try
				{
					quarivia_2.mainframe.setVisible(false);
				}
				catch (Throwable tx) 
				{
				}
			}
			
			if (quarivia_2.appletx != null)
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
			if (quarivia_2.mainframe != null)
			{
				quarivia_2.mainframe.dispose();
			}
		}
		catch (Throwable tx) 
		{
		}
		
		try
		{
			quarivia_2.appletx = null;
			quarivia_2.mainframe = null;
		}
		catch (Throwable tx) 
		{
		}
		
		try
		{
			CommonContext.shutdownAll();
		} 
		catch (Throwable tx ) 
		{
		}
	}
}
