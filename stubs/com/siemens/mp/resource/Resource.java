/*
 * Stand-in for the Siemens phone's own API, which only the phone provides: the phone's built-in
 * images. The stand-in has none, so the centre key icon is a blank image.
 */
package com.siemens.mp.resource;

import javax.microedition.lcdui.Image;

public class Resource {

	public static Image getCenterKeyIcon(int kind) {
		return Image.createImage(8, 8);
	}
}
