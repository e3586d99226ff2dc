/*
 * Plain holder pairing a drawable with a text string, both null until assigned.
 */
package jp.dradanor.batterybar;

import android.graphics.drawable.Drawable;

public class ApplicationListViewItem
{
	public ApplicationListViewItem(){
		
	}

	public Drawable	image	= null;
	public String	text	= null;
}
