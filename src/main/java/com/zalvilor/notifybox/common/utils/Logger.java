/*
 * Static logging front end that writes to Android's Log only while the shared enabled flag is
 * true; otherwise each public method returns -1 without building a message. Each public method
 * picks a fixed log tag and builds its text through formatMessage, formatWithLocation or
 * formatEvent. These append the calling class, method, file and line, read from the stack trace of
 * a fresh Throwable.
 */
package com.zalvilor.notifybox.common.utils;

import android.util.Log;

public class Logger {
    /**
     * Public and mutable, so any code can switch all logging on or off at run time; it starts off.
     */
    public static boolean enabled = false;

	public static int error(String message)
	{
		if(enabled)
		{
			return Log.e("ntmgr",formatMessage(null, message) );
		}
		else
		{
			return -1;
		}
	}

	public static int debug(String message)
	{
		if(enabled)
		{
			return Log.d("ntmgr", formatMessage(null,message) );
		}
		else
		{
			return -1;
		}
	}

	public static int info(String tag,String message)
	{
		if(enabled)
		{
			return Log.i("ntmgr",formatMessage(tag, message) );
		}
		else
		{
			return -1;
		}
	}

	public static int errorAt(String tag,String message)
	{
		if(enabled)
		{
			return Log.e("ntmgr",formatWithLocation(tag,message) );
		}
		else
		{
			return -1;
		}
	}

	public static int errorTrace(String message)
	{
		if(enabled)
		{
			return Log.e("nt_hu0hu",formatWithLocation("nt_hu0hu", message) );
		}
		else
		{
			return -1;
		}
	}

	public static int debugTrace(String message)
	{
		if(enabled)
		{
			return Log.d("nt_hu0hu",formatWithLocation("nt_hu0hu",message) );
		}
		else
		{
			return -1;
		}
	}

	public static int logEvent(String eventName)
	{
		if(enabled)
		{
			return Log.d("NT_EVENT",formatEvent(eventName) );
		}
		else
		{
			return -1;
		}
	}

	public static int verbose(String message)
	{
		if(enabled)
		{
			return Log.v("nt_dev",formatWithLocation("nt_dev", message) );
		}
		else
		{
			return -1;
		}
	}

	public static int warn(String tag,String message)
	{
		if(enabled)
		{
			return Log.w("ntmgr",formatMessage(tag, message));
		}
		else
		{
			return -1;
		}
	}

	private static String formatMessage(String tag,String message)
	{
		if(tag==null)
		{
			// Without a tag the location leads the text; with one, the tag is bracketed in front
			// and the location trails. The tag argument never becomes the Log tag, which is
			// "ntmgr" for every caller of this method.
			return callerLocation() + "[MESSAGE] "+message+"\n ";
		}
		else
		{
			return "["+tag+"] "+message+callerLocation();
		}
	}

	// frame 3 is the code that called the public logging method
	private static String callerLocation()
	{
		Throwable t = new Throwable();
		StackTraceElement[] elements = t.getStackTrace();
		// A trace of three frames or fewer has no caller frame, so no location is added.
		if(elements.length<=3)
		{
			return "";
		}
		else
		{
			return " at "+elements[3].getClassName()+"."+elements[3].getMethodName()+"("+elements[3].getFileName()+":"+elements[3].getLineNumber()+")\n";
		}
	}

	/**
	 * The tag only selects the layout; unlike formatMessage, this method does not write the tag
	 * into the text.
	 */
	private static String formatWithLocation(String tag,String message)
	{
		if(tag==null)
		{
			return  message+"\n "+callerTrace();
		}
		else
		{
			return message+callerTrace();
		}
	}

	// frame 3 is the code that called the public logging method
	private static String callerTrace()
	{
		Throwable t = new Throwable();
		StackTraceElement[] elements = t.getStackTrace();
		if(elements.length<=3)
		{
			return "";
		}
		else
		{
			// Example suffix: "      -->Foo.bar(Foo.java:42)".
			return "      -->"+elements[3].getClassName()+"."+elements[3].getMethodName()+"("+elements[3].getFileName()+":"+elements[3].getLineNumber()+")";
		}
	}

	private static String formatEvent(String eventName)
	{
		return "EventName = "+eventName+callerTrace();
	}
}
