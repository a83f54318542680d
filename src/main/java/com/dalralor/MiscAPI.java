/*
 * Starts sharing actions from the activity given to setActivity. A tweet is opened as a web intent
 * URL, and an email is sent through an app chooser. Each action is started on the UI thread, and
 * each method only logs an error when no activity is set or it has been collected.
 */
package com.dalralor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;

public class MiscAPI 
{
	private static WeakReference<Activity> mainActivityWeakRef;

	private static Activity getActivity() {
		return (mainActivityWeakRef == null) ? null : mainActivityWeakRef.get();
	}
	
    public static void setActivity(Activity activity)
    {
		mainActivityWeakRef = new WeakReference<Activity>(activity);
    }

    public static void sendTweet(final String message)
    {
    	// With a null url, the built link gets no url parameter.
    	sendTweet(message, null);
    }
    
    public static void sendTweet(final String message, final String url)
    {
        final Activity activity = getActivity();
        if(activity == null) 
        {
            Log.e("sendTweet", "activity is NULL, set it");
        }
        else
        {
        	// intent to construct tweet
          
 	      	activity.runOnUiThread(new Runnable() {
 	      		@Override
 	      		public void run() {
 	              	// The message is appended to the query as given; for example, message "hi" and
 	              	// url "x" give "...?text=hi&url=x".
 	              	String tweetUrl = "https://twitter.com/intent/tweet?text=" + message;
 	              	if(url != null)
 	              	{
 	              		tweetUrl += "&url="+url;
 	              	}
 	              	Uri uri = Uri.parse(tweetUrl);
 	              	// ACTION_VIEW lets any app that handles the URL, such as a browser, open it.
 	              	activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));          	      				
 	      		}
 	      	});        	
        }
    }
    
    // send email
    public static void sendEmail(final String title, final String messageBody)
    {
    	final Activity activity = getActivity();
        if(activity == null) 
        {
            Log.e("sendEmail", "activity is NULL, set it");
        }
        else
        {
        	activity.runOnUiThread(new Runnable() {
	      		@Override
	      		public void run() 
	      		{
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that handle email
                    // messages.
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_SUBJECT, title);
                    i.putExtra(Intent.EXTRA_TEXT, messageBody);
                    try {
                        // The chooser lets the user pick an app each time; if no app can take the
                        // intent, the exception is swallowed and nothing happens.
                        activity.startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                    }
	      		}
        	});
        }
    }
}
