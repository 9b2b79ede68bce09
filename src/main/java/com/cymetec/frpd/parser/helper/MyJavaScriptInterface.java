/*
 * Holds one method, processHTML, that takes a page's HTML as a string.
 */
package com.cymetec.frpd.parser.helper;

public class MyJavaScriptInterface {
	
	public void processHTML(String pHtml) {
	}

}
