/*
 * Name and URL pair; the empty constructor leaves both fields null.
 */
package net.dalmetia.mr2.datastore;

public class WebPageInfo {

	public WebPageInfo() { }

	public WebPageInfo(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String name;
	public String url;
}
